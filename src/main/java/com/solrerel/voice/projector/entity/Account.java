/*
 * Mutable holder for an account. It keeps a session token, a TCP address and port, device and user
 * IDs, profile fields and five int settings. Each field has a plain getter and setter except icon:
 * its getter parses the stored JSON text and returns only the image URL, so a setIcon followed by
 * getIcon does not give back the stored text.
 */
package com.solrerel.voice.projector.entity;

import unnamed.JsonUtils;

public class Account {

    private String token;
    private String tcpUrl;
    /**
     * The port is kept as a String, not as a number.
     */
    private String tcpPort;

    private long devid;
    private long uid;
    private String nmId;
    private String nickName;
    private String icon;
    private int gender;
    private String signature;
    private String phoneNum;

    /**
     * The five settings start at 1, 1, 1, 0 and 1 until a setter overwrites them. These initial
     * values are the only thing this class fixes about them.
     */
    private int friendSet = 1;
    private int seachSet = 1;
    private int onlineSet = 1;
    private int disturbState = 0;
    private int dialState = 1;

    //letter 用户昵称首字母
    private String letter;

    public void setDevid(long devid) {
        this.devid = devid;
    }

    public void setDialState(int dialState) {
        this.dialState = dialState;
    }

    public void setDisturbState(int disturbState) {
        this.disturbState = disturbState;
    }

    public void setFriendSet(int friendSet) {
        this.friendSet = friendSet;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    /**
     * Stores the raw icon text. getIcon expects that text to be JSON that parses as an Image.
     */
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

    public void setOnlineSet(int onlineSet) {
        this.onlineSet = onlineSet;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setSeachSet(int seachSet) {
        this.seachSet = seachSet;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setTcpPort(String tcpPort) {
        this.tcpPort = tcpPort;
    }

    public void setTcpUrl(String tcpUrl) {
        this.tcpUrl = tcpUrl;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getDevid() {
        return devid;
    }

    public int getDialState() {
        return dialState;
    }

    public int getDisturbState() {
        return disturbState;
    }

    public int getFriendSet() {
        return friendSet;
    }

    public int getGender() {
        return gender;
    }

    /**
     * Returns the URL of the Image parsed from icon, not the stored text. If parsing yields null,
     * the result is the empty string. Any exception is printed and also yields the empty string,
     * so callers get no exception from this method.
     */
    public String getIcon() {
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

    public String getLetter() {
        return letter;
    }

    public String getNickName() {
        return nickName;
    }

    public String getNmId() {
        return nmId;
    }

    public int getOnlineSet() {
        return onlineSet;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public int getSeachSet() {
        return seachSet;
    }

    public String getSignature() {
        return signature;
    }

    public String getTcpPort() {
        return tcpPort;
    }

    public String getTcpUrl() {
        return tcpUrl;
    }

    public String getToken() {
        return token;
    }

    public long getUid() {
        return uid;
    }



}
