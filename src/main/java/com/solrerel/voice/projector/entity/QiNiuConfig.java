/*
 * Holds three strings, a token and two base URLs (a CDN URL and a link URL). They are read and
 * written only through plain getters and setters, with no checks or defaults.
 */
package com.solrerel.voice.projector.entity;

public class QiNiuConfig {

    private String token;
    private String qiniuCDNUrl;
    private String qiniuLinkUrl;

    public String getQiniuCDNUrl() {
        return qiniuCDNUrl;
    }

    public String getQiniuLinkUrl() {
        return qiniuLinkUrl;
    }

    public String getToken() {
        return token;
    }

    public void setQiniuCDNUrl(String qiniuCDNUrl) {
        this.qiniuCDNUrl = qiniuCDNUrl;
    }

    public void setQiniuLinkUrl(String qiniuLinkUrl) {
        this.qiniuLinkUrl = qiniuLinkUrl;
    }

    public void setToken(String token) {
        this.token = token;
    }

}
