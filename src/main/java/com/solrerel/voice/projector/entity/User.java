/*
 * Room entity for one user row in table User, keyed by uid, with the stored fields of UserFriend
 * flattened into the same row. Two derived getters sit on top of the stored fields: getAvatar
 * reads the icon column as JSON and returns its URL, and getDisplayName prefers the friend alias
 * over the nickname. Online, Wi-Fi and dial states are held only in memory.
 */
package com.solrerel.voice.projector.entity;

import android.text.TextUtils;

import androidx.room.ColumnInfo;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import unnamed.JsonUtils;

@Entity(tableName = "User")
public class User {
    @PrimaryKey
    private long uid;           //万能ID
    private String nmId;          //NM号
    private String nickName;
    private String icon;
    private String signature;
    private String phoneNum;
    private int gender;
    private String letter;
    /**
     * Column is named userState; the embedded UserFriend stores its own state field as
     * friendState, so the two names stay distinct in the one table.
     */
    @ColumnInfo(name = "userState")
    private int state;
    /**
     * Room writes each persisted UserFriend field as a column of this User table, so those column
     * names must not repeat any of User's own.
     */
    @Embedded
    private UserFriend userFriend;
    @Ignore
    private int onlineState;      //在线
    @Ignore
    private int wifiState;
    @Ignore
    private int dialState;

    /**
     * Treats icon as JSON parsed into Image and returns its URL; a parse exception is printed and,
     * like a null parse result, yields an empty string.
     */
    public String getAvatar() {
        try {
            Image image = JsonUtils.fromJson(icon, Image.class);
            if (image != null) {
                return image.getUrl();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public int getDialState() {
        return dialState;
    }

    /**
     * A non-empty friend alias wins; otherwise nickName is returned as it is, which may itself be
     * null.
     */
    public String getDisplayName() {
        if (userFriend != null && !TextUtils.isEmpty(userFriend.getAliasName())) {
            return userFriend.getAliasName();
        }
        return nickName;
    }

    public int getGender() {
        return gender;
    }

    public String getIcon() {
        return icon;
    }

    public String getLetter() {
        return letter;
    }

    public String getNickName() {
        return nickName;
    }

    public String getNmId() {
        return nmId;
    }

    public int getOnlineState() {
        return onlineState;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public String getSignature() {
        return signature;
    }

    public int getState() {
        return state;
    }

    public long getUid() {
        return uid;
    }

    public UserFriend getUserFriend() {
        return userFriend;
    }

    public int getWifiState() {
        return wifiState;
    }

    public void setDialState(int dialState) {
        this.dialState = dialState;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setLetter(String letter) {
        this.letter = letter;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setNmId(String nmId) {
        this.nmId = nmId;
    }

    public void setOnlineState(int onlineState) {
        this.onlineState = onlineState;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public void setUserFriend(UserFriend userFriend) {
        this.userFriend = userFriend;
    }

    public void setWifiState(int wifiState) {
        this.wifiState = wifiState;
    }
}
