/*
 * Per-member group settings: membership state, address-book, notification and top-placement
 * states, join time and group nickname. It has no @Entity, so Room maps its fields only as part of
 * another class, and userManagerState is @Ignore and never stored.
 */
package com.solrerel.voice.projector.entity;

import androidx.room.ColumnInfo;
import androidx.room.Ignore;

public class UserGroup {
    /**
     * Renamed column. The userState field below keeps the default column name userState, the same
     * name User gives its state column, so embedding both in one row would need a prefix.
     */
    @ColumnInfo(name = "userGroupState")
    private int state;
    private int addressBookState;       //通讯录状态
    private long joinTime;
    private int userState;
    private int msgTipState;
    private int topSetState;
    private String nickName;         //群昵称
    @Ignore
    private int userManagerState;       //群管理状态

    public int getAddressBookState() {
        return addressBookState;
    }

    public long getJoinTime() {
        return joinTime;
    }

    public int getMsgTipState() {
        return msgTipState;
    }

    public String getNickName() {
        return nickName;
    }

    public int getState() {
        return state;
    }

    public int getTopSetState() {
        return topSetState;
    }

    public int getUserManagerState() {
        return userManagerState;
    }

    public int getUserState() {
        return userState;
    }

    public void setAddressBookState(int addressBookState) {
        this.addressBookState = addressBookState;
    }

    public void setJoinTime(long joinTime) {
        this.joinTime = joinTime;
    }

    public void setMsgTipState(int msgTipState) {
        this.msgTipState = msgTipState;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTopSetState(int topSetState) {
        this.topSetState = topSetState;
    }

    public void setUserManagerState(int userManagerState) {
        this.userManagerState = userManagerState;
    }

    public void setUserState(int userState) {
        this.userState = userState;
    }
}
