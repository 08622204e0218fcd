/*
 * Room entity for one user's membership in one group, keyed by the pair of user ID and group ID,
 * so a user has at most one row per group. It stores group and user nicknames, an alias, raw icon
 * JSON, the join time and several int states. onlineState exists in memory only. Two getters
 * derive values: getDisplayName prefers the alias over the group nickname, and getAvatar parses
 * the icon JSON down to its URL, while getIcon returns the raw text.
 */
package com.solrerel.voice.projector.entity;

import android.text.TextUtils;

import androidx.room.Entity;
import androidx.room.Ignore;

import unnamed.JsonUtils;

@Entity(primaryKeys = {"userId", "groupId"}, tableName = "GroupMember")
public class GroupMember {

    // Mirrors the persisted columns and the composite key by hand. Adding, renaming or retyping a
    // persisted field therefore means editing this string too. onlineState is absent here because
    // it is @Ignore.
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS `GroupMember`(`userId` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `nickName` TEXT, `aliasName` TEXT, `userNickName` TEXT, `icon` TEXT, `letter` TEXT, `gender` INTEGER NOT NULL, `joinTime` INTEGER NOT NULL, `state` INTEGER NOT NULL, `userState` INTEGER NOT NULL, `userManagerState` INTEGER NOT NULL, PRIMARY KEY(`userId`, `groupId`))";
    private long userId;

    private long groupId;
    private int state;
    /*群昵称*/
    private String nickName;

    private String userNickName;

    private String icon;
    private long joinTime;

    private int userState;
    private String aliasName;
    private String letter;
    private int gender;
    private int userManagerState;

    // Not stored in the table, so a loaded row has 0 here until setOnlineState is called.
    @Ignore
    private int onlineState;

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setJoinTime(long joinTime) {
        this.joinTime = joinTime;
    }

    public void setLetter(String letter) {
        this.letter = letter;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setOnlineState(int onlineState) {
        this.onlineState = onlineState;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setUserManagerState(int userManagerState) {
        this.userManagerState = userManagerState;
    }

    public void setUserNickName(String userNickName) {
        this.userNickName = userNickName;
    }

    public void setUserState(int userState) {
        this.userState = userState;
    }

    public String getAliasName() {
        return aliasName;
    }

    // Parses icon as an Image and returns its URL. A null parse or any exception gives the empty
    // string.
    public String getAvatar() {
        String url = "";
        try {
            Image image = JsonUtils.fromJson(this.icon, Image.class);
            if (image != null) {
                url = image.getUrl();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    // Example: aliasName X gives X. A null or empty aliasName gives nickName, which may itself be
    // null. Group.getDisplayGroupName joins these values.
    public String getDisplayName() {
        if(!TextUtils.isEmpty(aliasName)) {
            return aliasName;
        } else {
            return nickName;
        }
    }

    public int getGender() {
        return gender;
    }

    public long getGroupId() {
        return groupId;
    }

    public String getIcon() {
        return icon;
    }

    public long getJoinTime() {
        return joinTime;
    }

    public String getLetter() {
        return letter;
    }

    public String getNickName() {
        return nickName;
    }

    public int getOnlineState() {
        return onlineState;
    }

    public int getState() {
        return state;
    }

    public long getUserId() {
        return userId;
    }

    public int getUserManagerState() {
        return userManagerState;
    }

    public String getUserNickName() {
        return userNickName;
    }

    public int getUserState() {
        return userState;
    }

}
