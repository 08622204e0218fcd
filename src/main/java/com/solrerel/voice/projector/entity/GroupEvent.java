/*
 * Describes one group event: a type code from the constants below, message text, the inviter's ID
 * and the invitees' IDs. Invitee IDs are stored as a list of strings but exposed as Longs. The
 * getter and setter convert them in each direction.
 */
package com.solrerel.voice.projector.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class GroupEvent {

    public static final int INVITE_JOIN = 1;//邀请加入
    public static final int SHIFT_OUT = 2;//被踢出群
    public static final int GROUP_MANAGER_TRANSFER = 3;//群主转让
    public static final int SET_FORBID_SPEAK = 4;//设置禁言
    public static final int QUIT_GROUP = 5;//退出群
    public static final int MODIFY_GROUP_NAME = 6;//修改群名
    public static final int RELIEVE_FORBID_SPEAK = 7;//解除禁言
    public static final int SCAN_QR_CODE_JOIN = 8;//扫描二维码加群
    public static final int GROUP_PASSWORD_JOIN = 9;//口令加群
    public static final int DISBAND_GROUP = 10;//解散群

    /**
     * Source-only marker annotation with no members, so it performs no check of its own.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    private int type;
    private String msgText;
    private long inviterId;
    private List<String> beInviterId;

    /**
     * Builds a new list on each call, so changing the result does not touch the stored IDs.
     * Example: stored "42" and "7" give [42, 7], and null gives an empty list. A non-numeric
     * string makes Long.valueOf throw NumberFormatException.
     */
    public List<Long> getBeInviterId() {
        List<Long> list = new ArrayList<>();
        if(beInviterId != null) {
            for(String s : beInviterId) {
                list.add(Long.valueOf(s));
            }
        }
        return list;
    }

    public long getInviterId() {
        return inviterId;
    }

    public String getMsgText() {
        return msgText;
    }

    public int getType() {
        return type;
    }

    /**
     * Converts each Long with String.valueOf into a fresh list. A null argument stores an empty
     * list, not null.
     */
    public void setBeInviterId(List<Long> beInviterId) {
        List<String> list = new ArrayList<>();
        if(beInviterId != null) {
            for(Long l : beInviterId) {
                list.add(String.valueOf(l));
            }
        }
        this.beInviterId = list;
    }

    public void setInviterId(long inviterId) {
        this.inviterId = inviterId;
    }

    public void setMsgText(String msgText) {
        this.msgText = msgText;
    }

    public void setType(int type) {
        this.type = type;
    }
}
