/*
 * Declares the Room database that holds six entity tables and exposes six DAO accessors.
 */
package com.solrerel.voice.projector.database.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.solrerel.voice.projector.entity.Group;
import com.solrerel.voice.projector.entity.GroupMember;
import com.solrerel.voice.projector.entity.QuickContact;
import com.solrerel.voice.projector.entity.RecentChat;
import com.solrerel.voice.projector.entity.User;
import com.solrerel.voice.projector.entity.VFMessage;

import unnamed.EntityDao;
import unnamed.GroupDao2;
import unnamed.GroupMemberDao;
import unnamed.MessageDao;
import unnamed.QuickContactDao;
import unnamed.UserDao;

/**
 * Room checks this version against the stored schema; changing the entity list or their fields
 * without raising it makes Room throw when the database is opened.
 */
@Database(version = 2,entities = {User.class, VFMessage.class, RecentChat.class, Group.class, GroupMember.class, QuickContact.class})
public abstract class MyDatabase extends RoomDatabase {
    // Room generates the implementations of these abstract accessors.
    public abstract UserDao userDao();
    public abstract MessageDao messageDao();
    public abstract EntityDao recentChatDao();
    public abstract GroupDao2 groupDao();
    public abstract GroupMemberDao groupMemberDao();
    public abstract QuickContactDao quickContactDao();
}
