/*
 * Holds one link: a type code (SIGN_IN 0 or LOCATION 1), a title and the link content. Values are
 * set through the three-argument constructor or the setters.
 */
package com.solrerel.voice.projector.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class HypertextLink {

    public static final int SIGN_IN = 0;
    public static final int LOCATION = 1;

    /**
     * Marker annotation kept only in source. It has no members and enforces nothing.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LinkType {
    }

    private int linkType;//链接类型
    private String linkTitle;//链接标题
    private String link;//超链接内容

    /**
     * Leaves linkType at 0, which equals SIGN_IN, and leaves both strings null.
     */
    public HypertextLink() {
    }

    public HypertextLink(int linkType, String linkTitle, String link) {
        this.linkType = linkType;
        this.linkTitle = linkTitle;
        this.link = link;
    }

    public String getLink() {
        return link;
    }

    public String getLinkTitle() {
        return linkTitle;
    }

    public int getLinkType() {
        return linkType;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setLinkTitle(String linkTitle) {
        this.linkTitle = linkTitle;
    }

    public void setLinkType(int linkType) {
        this.linkType = linkType;
    }
}
