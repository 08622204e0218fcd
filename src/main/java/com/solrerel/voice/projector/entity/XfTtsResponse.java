/*
 * Plain response holder with a code, message, sid and nested data; it has only getters and
 * setters, so nothing checks the values it carries.
 */
package com.solrerel.voice.projector.entity;

public class XfTtsResponse {
    private int code;
    private String message;
    private String sid;
    private DataDTO data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getSid() {
        return sid;
    }

    public DataDTO getData() {
        return data;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setData(DataDTO data) {
        this.data = data;
    }

    /**
     * Nested data object with audio, ced and status; being static, it can be created without an
     * outer XfTtsResponse instance.
     */
    public static class DataDTO {
        private String audio;
        private String ced;
        private int status;

        public String getAudio() {
            return audio;
        }

        public String getCed() {
            return ced;
        }

        public int getStatus() {
            return status;
        }

        public void setAudio(String audio) {
            this.audio = audio;
        }

        public void setCed(String ced) {
            this.ced = ced;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }
}
