/*
 * Friend-relationship fields that User embeds with @Embedded, so the persisted ones become extra
 * columns of the User table rather than a table of their own. The class has only getters and
 * setters, with no logic tying the fields together.
 */
package com.solrerel.voice.projector.entity;

import androidx.room.ColumnInfo;
import androidx.room.Ignore;

public class UserFriend {

    private String applyInfo;
    /**
     * Column renamed to friendState so it stays distinct from the User table's own state column in
     * the shared row.
     */
    @ColumnInfo(name = "friendState")
    private int state;
    private int applyType;
    @Ignore
    private long applyTime;
    @Ignore
    private long agreeTime;
    @Ignore
    private long delTime;
    @Ignore
    private long rejectTime;

    private boolean black2Friend;         //好友从已拉黑状态设置正常好友
    private boolean black2User;           //把2User设置为黑名单好友
    /**
     * When non-empty, User.getDisplayName shows this value instead of the nickname.
     */
    private String aliasName;              //备注
    private boolean msgTipSet;              //消息提醒设置
    private boolean topSet;                 //置顶设置

    public long getAgreeTime() {
        return agreeTime;
    }

    public String getAliasName() {
        return aliasName;
    }

    public String getApplyInfo() {
        return applyInfo;
    }

    public long getApplyTime() {
        return applyTime;
    }

    public int getApplyType() {
        return applyType;
    }

    public long getDelTime() {
        return delTime;
    }

    public long getRejectTime() {
        return rejectTime;
    }

    public int getState() {
        return state;
    }

    public boolean isBlack2Friend() {
        return black2Friend;
    }

    public boolean isBlack2User() {
        return black2User;
    }

    public boolean isMsgTipSet() {
        return msgTipSet;
    }

    public boolean isTopSet() {
        return topSet;
    }

    public void setAgreeTime(long agreeTime) {
        this.agreeTime = agreeTime;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public void setApplyInfo(String applyInfo) {
        this.applyInfo = applyInfo;
    }

    public void setApplyTime(long applyTime) {
        this.applyTime = applyTime;
    }

    public void setApplyType(int applyType) {
        this.applyType = applyType;
    }

    public void setBlack2Friend(boolean black2Friend) {
        this.black2Friend = black2Friend;
    }

    public void setBlack2User(boolean black2User) {
        this.black2User = black2User;
    }

    public void setDelTime(long delTime) {
        this.delTime = delTime;
    }

    public void setMsgTipSet(boolean msgTipSet) {
        this.msgTipSet = msgTipSet;
    }

    public void setRejectTime(long rejectTime) {
        this.rejectTime = rejectTime;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTopSet(boolean topSet) {
        this.topSet = topSet;
    }
}
