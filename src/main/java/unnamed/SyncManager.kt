/*
 * Each public method makes one API request through fetch. On success, its save step runs on the
 * shared executor, away from the callback thread. Only onSuccess is handled, so a failed request
 * saves nothing. Account, friends and groups broadcast an update action after storing.
 */
package unnamed

import com.solrerel.voice.projector.entity.Account
import com.solrerel.voice.projector.entity.Group
import com.solrerel.voice.projector.entity.QuickContact
import com.solrerel.voice.projector.entity.User

/**
 * Fetches account, friends, groups and settings from the API server when the chat server asks
 * for a sync, and stores them in AccountPrefs and the database.
 */
class SyncManager {
    companion object {
        /**
         * Kotlin's default lazy is synchronized, so one instance is built even under concurrent
         * first calls.
         */
        private val syncManager by lazy { SyncManager() }

        fun getInstance(): SyncManager = syncManager
    }

    fun syncAccount() = fetch(ApiConfig.getAccountUrl) { text ->
        AccountPrefs.getInstance().setAccountJson(text)
        BroadcastSender.send("com.solrerel.voice.ACTION_UPDATE_ACCOUNT_INFO")
    }

    fun syncFriends() = fetch(ApiConfig.getUsersToFriendUrl) { text ->
        val dao = DatabaseHolder.getInstance().userDao
        // All friends are marked deleted before the response list is inserted, so friends missing
        // from the response keep that mark.
        dao.markAllFriendsDeleted()
        dao.insertUserList(JsonUtils.fromJsonList(text, User::class.java))
        BroadcastSender.send("com.solrerel.voice.ACTION_UPDATE_CONTACTS_LIST")
    }

    fun syncGroups() = fetch(ApiConfig.getGroupListUrl) { text ->
        val dao = DatabaseHolder.getInstance().groupDao
        dao.markAllGroupsLeft()
        // The list becomes an array and is spread into the vararg insert.
        dao.insertGroups(*JsonUtils.fromJsonList(text, Group::class.java).toTypedArray())
        // Group changes announce the recent-chat list action.
        BroadcastSender.send("com.solrerel.voice.ACTION_UPDATE_RECENT_CHAT_LIST")
    }

    // 键盘联动配置（快捷联系人）
    fun syncSettings() = fetch(ApiConfig.getUserKeyboardUrl) { text ->
        DatabaseHolder.getInstance().quickContactDao.replaceAll(JsonUtils.fromJsonList(text, QuickContact::class.java))
    }

    /**
     * 连接聊天服务器失败：重新获取帐号，聊天服务器地址或端口变了就换用新地址（下次重连生效）
     */
    fun onConnectFailed(host: String, port: Int) = fetch(ApiConfig.getAccountUrl) { text ->
        AccountPrefs.getInstance().setAccountJson(text)
        val account = JsonUtils.fromJson(text, Account::class.java)
        // Nothing changes when tcpUrl is null or empty. The port is compared as a string: with the
        // same URL and tcpPort "9001" against port 9000, both address and port are saved.
        if (!account.tcpUrl.isNullOrEmpty() && (account.tcpUrl != host || account.tcpPort != port.toString())) {
            AccountPrefs.getInstance().setChatServerAddress(account.tcpUrl)
            AccountPrefs.getInstance().setChatServerPort(account.tcpPort)
        }
    }

    private fun fetch(url: String, save: (String) -> Unit) {
        WebSocketClient.getInstance().url(url).execute(object : ApiCallback() {
            override fun onSuccess(text: String) {
                ExecutorProvider.getInstance().executor.execute { save(text) }
            }
        })
    }
}
