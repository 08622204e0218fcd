/*
 * Plain holder of an ID, image text and a name, with getters and setters. idStr holds a long,
 * while imageStr and nameStr hold strings.
 */
package com.solrerel.voice.projector.entity;

public class NameCard {

    private long idStr;
    private String imageStr;
    private String nameStr;

    public long getIdStr() {
        return idStr;
    }

    public String getImageStr() {
        return imageStr;
    }

    public String getNameStr() {
        return nameStr;
    }

    public void setIdStr(long idStr) {
        this.idStr = idStr;
    }

    public void setImageStr(String imageStr) {
        this.imageStr = imageStr;
    }

    public void setNameStr(String nameStr) {
        this.nameStr = nameStr;
    }
}
