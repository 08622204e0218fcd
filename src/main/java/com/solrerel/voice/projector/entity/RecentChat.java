/*
 * Room entity for one entry in the RecentChat table, keyed by the pair of uid and type, so a uid
 * can have one row per type. It stores the latest content and timestamp plus two persisted unread
 * counters. The two boolean add flags are @Ignore, so they exist only on the in-memory object and
 * are false on any loaded row.
 */
package com.solrerel.voice.projector.entity;

import androidx.room.Entity;
import androidx.room.Ignore;

@Entity(primaryKeys = {"uid", "type"}, tableName = "RecentChat")
public class RecentChat {

    private long uid;
    /*
     * 会话类型
     */
    private int type;

    private String content;

    private long timestamp;

    // Persisted counters. In this class only their setters change them; the add flags never alter
    // them.
    private int unreadCount1;
    private int unreadCount2;

    @Ignore
    private boolean addUnreadCount1;

    @Ignore
    private boolean addUnreadCount2;

    public void setAddUnreadCount1(boolean addUnreadCount1) {
        this.addUnreadCount1 = addUnreadCount1;
    }

    public void setAddUnreadCount2(boolean addUnreadCount2) {
        this.addUnreadCount2 = addUnreadCount2;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public void setUnreadCount1(int unreadCount1) {
        this.unreadCount1 = unreadCount1;
    }

    public void setUnreadCount2(int unreadCount2) {
        this.unreadCount2 = unreadCount2;
    }

    public String getContent() {
        return content;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    public long getUid() {
        return uid;
    }

    public int getUnreadCount1() {
        return unreadCount1;
    }

    public int getUnreadCount2() {
        return unreadCount2;
    }

    public boolean isAddUnreadCount1() {
        return addUnreadCount1;
    }

    public boolean isAddUnreadCount2() {
        return addUnreadCount2;
    }

    // Marked @Ignore so Room builds loaded rows with the no-argument constructor and the setters.
    // This constructor sets both flags but leaves both unread counts at 0.
    @Ignore
    public RecentChat(long uid, int type, String content, long timestamp, boolean addUnreadCount1, boolean addUnreadCount2) {
        this.uid = uid;
        this.type = type;
        this.content = content;
        this.timestamp = timestamp;
        this.addUnreadCount1 = addUnreadCount1;
        this.addUnreadCount2 = addUnreadCount2;
    }

    public RecentChat() {
    }

}
