/*
 * Builds the server endpoint URLs for the IM client and holds each one as a public static string
 * derived from one saved host. Static initializers and field initializers run in textual order.
 * The first block reads the host from AccountPrefs and derives baseUrl and websocketUrl. Later
 * blocks and field initializers append fixed paths to that baseUrl. A final block reads the saved
 * host again and rebuilds part of the list. setHost stores a new host and rebuilds every URL
 * field, so each endpoint field has to be listed there to follow a host change.
 */
package unnamed;

public class ApiConfig {
    /**
     * Starting value only: the first static block replaces it with the host from AccountPrefs
     * before any URL is built, so no URL is ever built from this literal.
     */
    public static String host = "im-server.example";

    public static String baseUrl;

    //- IM 服务
    public static String websocketUrl;
    /**
     * Left unset here and filled in the next static block. An initializer on this line would run
     * before baseUrl is assigned and produce a string starting with "null".
     */
    public static String websocketRandomUrl;


    static {
        // Takes the host from AccountPrefs, the same setting setHost writes to, replacing the
        // literal above.
        host = AccountPrefs.getInstance().getApiServerHost();
        baseUrl = "http://" + host + ":8978";
        websocketUrl = "ws://" + host + ":8978/websocket";
    }

    /**
     * Declared without values; the static block below fills them, and that block must stay below
     * the one that sets baseUrl.
     */
    public static String checkTokenUrl;
    public static String getVCodeUrl;
    public static String regUrl;
    public static String loginUrl;
    public static String checkPhoneUrl;
    public static String findPasswordUrl;
    public static String getRandomUrl;




    public static String getUsersToFriendUrl;
    public static String logoutUrl;
    public static String getUserUrl;
    public static String setAliasNameUrl;
    public static String getUsersToApplyUrl;
    public static String agreeFriendApplyUrl;
    public static String rejectFriendApplyUrl;
    public static String addBlackUrl;
    public static String rmBlackUrl;
    public static String delFriendUrl;
    public static String applyAddFriendUrl;
    public static String getUsersNotFriendUrl;

    public static String getAccountUrl;



     static {
        // Runs after baseUrl is set, so each field becomes baseUrl plus a fixed path; for example
        // loginUrl is baseUrl + "/app/account/v1/login".
        websocketRandomUrl = baseUrl + "/app/common/v1/getWebsocketRandom";
        checkTokenUrl = baseUrl + "/app/account/v1/checkToken";
        getVCodeUrl = baseUrl + "/app/account/v1/getVCode";
        regUrl = baseUrl + "/app/account/v1/reg";
        loginUrl = baseUrl + "/app/account/v1/login";
        checkPhoneUrl = baseUrl + "/app/account/v1/checkPhone";
        findPasswordUrl = baseUrl + "/app/account/v1/findPassword";
        getRandomUrl = baseUrl + "/app/common/v1/getRandom";

        getUsersToFriendUrl = baseUrl + "/app/user/v1/getUsers2Friend";
        logoutUrl = baseUrl + "/app/account/v1/logout";
        getUserUrl = baseUrl + "/app/user/v1/getUser";
        setAliasNameUrl = baseUrl + "/app/user/v1/setAliasName2Friend";
        getUsersToApplyUrl = baseUrl + "/app/user/v1/getUsers2Apply";
        // 同意好友申请
        agreeFriendApplyUrl = baseUrl + "/app/user/v1/agree2FriendApply";
        // 拒绝好友申请
        rejectFriendApplyUrl = baseUrl + "/app/user/v1/reject2FriendApply";
        addBlackUrl = baseUrl + "/app/user/v1/addBlack2Friend";
        rmBlackUrl = baseUrl + "/app/user/v1/rmBlack2Friend";
        delFriendUrl = baseUrl + "/app/user/v1/delFriend";
        applyAddFriendUrl = baseUrl + "/app/user/v1/apply2AddFriend";
        getUsersNotFriendUrl = baseUrl + "/app/user/v1/getUsers2NotFriend";
        getAccountUrl = baseUrl + "/app/account/v1/getAccount";
    }



    /**
     * Field initializers from here down run after the two static blocks above, so they see the
     * baseUrl computed from the saved host. Moving one above the first static block would yield a
     * string starting with "null".
     */
    public static String updateNickNameUrl = baseUrl + "/app/account/v1/update2NickName";
    public static String updateGenderUrl = baseUrl + "/app/account/v1/update2Gender";
    public static String updateSignatureUrl = baseUrl + "/app/account/v1/update2Signature";
    public static String updateUserStatusSetUrl = baseUrl + "/app/account/v1/update2UserStatusSet";
    public static String updateFriendSetUrl = baseUrl + "/app/account/v1/update2FriendSet";
    public static String updateSearchSetUrl = baseUrl + "/app/account/v1/update2SeachSet";
    public static String updateDialStateSetUrl = baseUrl + "/app/account/v1/update2DialStateSet";
    public static String updateDisturbStateSetUrl = baseUrl + "/app/account/v1/update2DisturbStateSet";
    public static String getQiniuTokenUrl = baseUrl + "/app/file/v1/getQINIUToken";
    public static String updateIconUrl = baseUrl + "/app/account/v1/update2Icon";

    //--- 群聊
    //获取群列表
    public static String getGroupListUrl = baseUrl + "/app/userGroup/v1/getList";
    public static String getGroupUrl = baseUrl + "/app/userGroup/v1/getGroup";
    public static String addGroupUrl = baseUrl + "/app/userGroup/v1/addGroup";
    public static String joinQrcodeUrl = baseUrl + "/app/userGroup/v1/join2Qrcode";
    //增加群成员  /app/userGroup/v1/addUsers
    public static String addGroupUsersUrl = baseUrl + "/app/userGroup/v1/addUsers";
    public static String delGroupUsersUrl = baseUrl + "/app/userGroup/v1/delUsers";
    public static String setTopToUserUrl = baseUrl + "/app/user/v1/setTop2User";
    public static String setMsgTipUrl = baseUrl + "/app/user/v1/setMsgTip";
    public static String setGroupTopSetUrl = baseUrl + "/app/userGroup/v1/setTopSet";
    public static String setGroupMsgTipUrl = baseUrl + "/app/userGroup/v1/setMsgTip";
    public static String setGroupAddressBookUrl = baseUrl + "/app/userGroup/v1/setAddressBook";
    public static String updateGroupNameUrl = baseUrl + "/app/userGroup/v1/update2GroupName";
    public static String updateGroupIntroUrl = baseUrl + "/app/userGroup/v1/update2GroupIntro";
    public static String setGroupNicknameUrl = baseUrl + "/app/userGroup/v1/setNickname";
    public static String updateGroupAdminUrl = baseUrl + "/app/userGroup/v1/update2GroupAdminUserId";
    public static String setGroupAdministratorsUrl = baseUrl + "/app/userGroup/v1/setGroupAdministrators";
    public static String setPrivilegeMembersUrl = baseUrl + "/app/userGroup/v1/setPrivilegeMembers";
    public static String quitGroupUrl = baseUrl + "/app/userGroup/v1/quitGroup";
    public static String disbandGroupUrl = baseUrl + "/app/userGroup/v1/disbandGroup";

    //--- 键盘联动
    // 获取配置
    public static String getUserKeyboardUrl;
    // 设置
    public static String setUserKeyboardUrl = baseUrl + "/app/user/v1/setUserKeyboard";

    public static String blackListToFriendUrl = baseUrl + "/app/user/v1/blackList2Friend";

    public static String getUserPhoneUrl = baseUrl + "/app/common/v1/getUserPhone";

    public static String phoneLoginUrl = baseUrl + "/app/account/v1/phoneLogin";  //手机号 登录

    public static String getSimOperatorNumberUrl = baseUrl + "/app/common/v1/getSimOperatorNumber"; //sim 卡 运营商账号 接口
    static {
        getUserKeyboardUrl = baseUrl + "/app/user/v1/getUserKeyboard";
    }

    static {
        //-- IM 服务地址：使用已保存的服务器地址重新生成可变的地址
        host = AccountPrefs.getInstance().getApiServerHost();
        // Rebuilds only the URLs listed in this block from the freshly read host. Fields not
        // listed keep the values from the initializers above, which used the host read at the
        // start of initialization.
        baseUrl = "http://" + host + ":8978";
        websocketUrl = "ws://" + host + ":8978/websocket";
        websocketRandomUrl = baseUrl + "/app/common/v1/getWebsocketRandom";
        checkTokenUrl = baseUrl + "/app/account/v1/checkToken";
        getUsersToFriendUrl = baseUrl + "/app/user/v1/getUsers2Friend";
        logoutUrl = baseUrl + "/app/account/v1/logout";
        getUserUrl = baseUrl + "/app/user/v1/getUser";
        getUsersToApplyUrl = baseUrl + "/app/user/v1/getUsers2Apply";
        agreeFriendApplyUrl = baseUrl + "/app/user/v1/agree2FriendApply";
        rejectFriendApplyUrl = baseUrl + "/app/user/v1/reject2FriendApply";
        getAccountUrl = baseUrl + "/app/account/v1/getAccount";
        getGroupListUrl = baseUrl + "/app/userGroup/v1/getList";
        getGroupUrl = baseUrl + "/app/userGroup/v1/getGroup";
        getUserKeyboardUrl = baseUrl + "/app/user/v1/getUserKeyboard";
    }

    /**
     * 设置服务器地址
     */
    public static void setHost(String host) {
        // Stores the host where the static initializers read it from before updating the in-memory
        // fields.
        AccountPrefs.getInstance().setApiServerHost(host);
        ApiConfig.host = host;
        // Each URL is its own String computed once, so changing host alone leaves them untouched.
        // Every field below is rebuilt from the new baseUrl, and a new endpoint field must be
        // added here as well, or it keeps the old host.
        ApiConfig.baseUrl = "http://" + ApiConfig.host + ":8978";
        ApiConfig.websocketUrl = "ws://" + ApiConfig.host + ":8978/websocket";
        websocketRandomUrl = baseUrl + "/app/common/v1/getWebsocketRandom";
        checkTokenUrl = baseUrl + "/app/account/v1/checkToken";

        getUsersToFriendUrl = baseUrl + "/app/user/v1/getUsers2Friend";
        logoutUrl = baseUrl + "/app/account/v1/logout";
        getUserUrl = baseUrl + "/app/user/v1/getUser";
        getUsersToApplyUrl = baseUrl + "/app/user/v1/getUsers2Apply";
        // 同意好友申请
        agreeFriendApplyUrl = baseUrl + "/app/user/v1/agree2FriendApply";
        // 拒绝好友申请
        rejectFriendApplyUrl = baseUrl + "/app/user/v1/reject2FriendApply";
        getAccountUrl = baseUrl + "/app/account/v1/getAccount";

        //--- 群聊
        //获取群列表
        getGroupListUrl = baseUrl + "/app/userGroup/v1/getList";
        getGroupUrl = baseUrl + "/app/userGroup/v1/getGroup";

        //--- 键盘联动
        // 获取配置
        getUserKeyboardUrl = baseUrl + "/app/user/v1/getUserKeyboard";

        // 其余地址同样跟随新的服务器地址
        getVCodeUrl = baseUrl + "/app/account/v1/getVCode";
        regUrl = baseUrl + "/app/account/v1/reg";
        loginUrl = baseUrl + "/app/account/v1/login";
        checkPhoneUrl = baseUrl + "/app/account/v1/checkPhone";
        findPasswordUrl = baseUrl + "/app/account/v1/findPassword";
        getRandomUrl = baseUrl + "/app/common/v1/getRandom";
        setAliasNameUrl = baseUrl + "/app/user/v1/setAliasName2Friend";
        addBlackUrl = baseUrl + "/app/user/v1/addBlack2Friend";
        rmBlackUrl = baseUrl + "/app/user/v1/rmBlack2Friend";
        delFriendUrl = baseUrl + "/app/user/v1/delFriend";
        applyAddFriendUrl = baseUrl + "/app/user/v1/apply2AddFriend";
        getUsersNotFriendUrl = baseUrl + "/app/user/v1/getUsers2NotFriend";
        updateNickNameUrl = baseUrl + "/app/account/v1/update2NickName";
        updateGenderUrl = baseUrl + "/app/account/v1/update2Gender";
        updateSignatureUrl = baseUrl + "/app/account/v1/update2Signature";
        updateUserStatusSetUrl = baseUrl + "/app/account/v1/update2UserStatusSet";
        updateFriendSetUrl = baseUrl + "/app/account/v1/update2FriendSet";
        updateSearchSetUrl = baseUrl + "/app/account/v1/update2SeachSet";
        updateDialStateSetUrl = baseUrl + "/app/account/v1/update2DialStateSet";
        updateDisturbStateSetUrl = baseUrl + "/app/account/v1/update2DisturbStateSet";
        getQiniuTokenUrl = baseUrl + "/app/file/v1/getQINIUToken";
        updateIconUrl = baseUrl + "/app/account/v1/update2Icon";
        addGroupUrl = baseUrl + "/app/userGroup/v1/addGroup";
        joinQrcodeUrl = baseUrl + "/app/userGroup/v1/join2Qrcode";
        addGroupUsersUrl = baseUrl + "/app/userGroup/v1/addUsers";
        delGroupUsersUrl = baseUrl + "/app/userGroup/v1/delUsers";
        setTopToUserUrl = baseUrl + "/app/user/v1/setTop2User";
        setMsgTipUrl = baseUrl + "/app/user/v1/setMsgTip";
        setGroupTopSetUrl = baseUrl + "/app/userGroup/v1/setTopSet";
        setGroupMsgTipUrl = baseUrl + "/app/userGroup/v1/setMsgTip";
        setGroupAddressBookUrl = baseUrl + "/app/userGroup/v1/setAddressBook";
        updateGroupNameUrl = baseUrl + "/app/userGroup/v1/update2GroupName";
        updateGroupIntroUrl = baseUrl + "/app/userGroup/v1/update2GroupIntro";
        setGroupNicknameUrl = baseUrl + "/app/userGroup/v1/setNickname";
        updateGroupAdminUrl = baseUrl + "/app/userGroup/v1/update2GroupAdminUserId";
        setGroupAdministratorsUrl = baseUrl + "/app/userGroup/v1/setGroupAdministrators";
        setPrivilegeMembersUrl = baseUrl + "/app/userGroup/v1/setPrivilegeMembers";
        quitGroupUrl = baseUrl + "/app/userGroup/v1/quitGroup";
        disbandGroupUrl = baseUrl + "/app/userGroup/v1/disbandGroup";
        setUserKeyboardUrl = baseUrl + "/app/user/v1/setUserKeyboard";
        blackListToFriendUrl = baseUrl + "/app/user/v1/blackList2Friend";
        getUserPhoneUrl = baseUrl + "/app/common/v1/getUserPhone";
        phoneLoginUrl = baseUrl + "/app/account/v1/phoneLogin";
        getSimOperatorNumberUrl = baseUrl + "/app/common/v1/getSimOperatorNumber";
    }
}
