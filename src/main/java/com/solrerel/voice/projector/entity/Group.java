/*
 * Room entity for the Group table. It holds a group's ID, name, intro, state, type, admin ID and
 * creation time, with a UserGroup embedded in the same row. The @Ignore fields (online count,
 * member list, command name) exist only in memory and must be set by callers after a load.
 * getDisplayGroupName is the one method with logic. It falls back from the group name to a stored
 * initial name, and finally to a name built from the members, which it saves through the group
 * DAO.
 */
package com.solrerel.voice.projector.entity;

import android.text.TextUtils;

import androidx.room.ColumnInfo;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.List;

import unnamed.DatabaseHolder;

@Entity(tableName = "Group")
public class Group {

    @PrimaryKey
    private long gid;

    private String name;

    private String intro;

    /**
     * Persisted in column groupState, so queries must use that column name rather than state.
     */
    @ColumnInfo(name = "groupState")
    private int state;

    private int type;

    private long adminUserId;
    private long createTime;
    @Ignore
    private int onlineNum;
    /**
     * initialName is persisted, and getDisplayGroupName also overwrites it with the value read
     * from the DAO.
     */
    private String initialName;
    @Ignore
    private List<GroupMember> groupMembers;

    @Embedded
    private UserGroup userGroup;
    @Ignore
    private String commandName;

    public void setAdminUserId(long adminUserId) {
        this.adminUserId = adminUserId;
    }

    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public void setGroupMembers(List<GroupMember> groupMembers) {
        this.groupMembers = groupMembers;
    }

    public void setInitialName(String initialName) {
        this.initialName = initialName;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOnlineNum(int onlineNum) {
        this.onlineNum = onlineNum;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUserGroup(UserGroup userGroup) {
        this.userGroup = userGroup;
    }

    public long getAdminUserId() {
        return adminUserId;
    }

    public String getCommandName() {
        return commandName;
    }

    public long getCreateTime() {
        return createTime;
    }

    /**
     * Order of preference: name, then initialName read fresh from the DAO, then the members'
     * display names joined with 、. Example: with no name, no stored initial name and members shown
     * as A and B, the result is A、B. That value is also written back, so later calls get it from
     * the DAO. If members is null, nothing is saved and the empty string is returned.
     */
    public String getDisplayGroupName(List<GroupMember> members) {
        if(TextUtils.isEmpty(name)){
            // Replaces the in-memory initialName with the stored value, even when the stored value
            // is empty.
            initialName = DatabaseHolder.getInstance().getGroupDao().getInitialName(gid);
            if(TextUtils.isEmpty(initialName)){
                // Without a stored name, the member names joined together are shown and saved
                String displayName = "";
                if(members != null) {
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < members.size(); i++) {
                        if (i > 0) {
                            builder.append("、");
                        }
                        builder.append(members.get(i).getDisplayName());
                    }
                    displayName = builder.toString();
                    DatabaseHolder.getInstance().getGroupDao().updateInitialName(gid, displayName);
                }
                return displayName;
            }
            return initialName;
        }
        return name;
    }

    public long getGid() {
        return gid;
    }

    public List<GroupMember> getGroupMembers() {
        return groupMembers;
    }

    public String getInitialName() {
        return initialName;
    }

    public String getIntro() {
        return intro;
    }

    public String getName() {
        return name;
    }

    public int getOnlineNum() {
        return onlineNum;
    }

    public int getState() {
        return state;
    }

    public int getType() {
        return type;
    }

    public UserGroup getUserGroup() {
        return userGroup;
    }

}
