/*
 * Public-field description of this device: its UUID, type code, OS name and version, software
 * version, extension text, push provider and push token, and language. toString renders all nine
 * fields in declaration order.
 */
package com.solrerel.voice.projector.entity;

public class Device {

    public String devUUID;
    /**
     * devType starts at 201 and os starts at "Android". The other fields start null and appear as
     * null in toString.
     */
    public int devType = 201;
    //系统名称
    public String os = "Android";
    //系统版本
    public String osVer;
    //软件版本号
    public String fwVer;
    //扩展信息
    public String ext;
    //推送厂商名称及其push token
    public String pushManufacturer;
    public String pushToken;
    //设备语言
    public String devLanguage;

    @Override
    public String toString() {
        return "Device{" +
                "devUUID='" + devUUID + '\'' +
                ", devType=" + devType +
                ", os='" + os + '\'' +
                ", osVer='" + osVer + '\'' +
                ", fwVer='" + fwVer + '\'' +
                ", ext='" + ext + '\'' +
                ", pushManufacturer='" + pushManufacturer + '\'' +
                ", pushToken='" + pushToken + '\'' +
                ", devLanguage='" + devLanguage + '\'' +
                '}';
    }
}
