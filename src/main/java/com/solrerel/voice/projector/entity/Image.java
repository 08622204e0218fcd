/*
 * Holds the url string of one server-sent image.
 */
package com.solrerel.voice.projector.entity;

/**
 * An image as the server sends it in an icon field, e.g. {"url":"..."}.
 */
public class Image {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
