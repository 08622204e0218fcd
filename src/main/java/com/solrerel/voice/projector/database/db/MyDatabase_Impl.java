/*
 * Defines the app's SQLite store through Room, with six tables: User, Message, RecentChat, Group,
 * GroupMember and QuickContact. createOpenHelper supplies a RoomOpenHelper delegate that Room
 * calls as the database file is opened. It creates the tables on a fresh file, drops them on a
 * destructive reset, and compares the live tables with the expected layout after migrations. Its
 * onOpen runs last and binds the connection to this instance. The DAO getters cache one
 * implementation per DAO type, each built with this instance as its database. The invalidation
 * tracker observes the same six table names that clearAllTables empties.
 */
package com.solrerel.voice.projector.database.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.EntityDao;
import unnamed.GroupDao;
import unnamed.GroupDao2;
import unnamed.GroupMemberDao;
import unnamed.GroupMemberDao_Impl;
import unnamed.MessageDao;
import unnamed.MessageDaoImpl;
import unnamed.QuickContactDao;
import unnamed.QuickContactDao_Impl;
import unnamed.RecentChatDao_Impl;
import unnamed.UserDao;
import unnamed.UserDao_Impl;

/**
 * Implements the abstract DAO getters of MyDatabase and the schema hooks that RoomDatabase
 * requires; the class is final, so every override here is the one Room actually calls.
 */
public final class MyDatabase_Impl extends MyDatabase {
    /**
     * Each DAO field is volatile so that the unlocked null check in its getter sees a fully
     * constructed object published by another thread; without volatile the double-checked locking
     * below could hand out a half-initialised DAO.
     */
    public volatile QuickContactDao quickContactDao;
    public volatile MessageDao messageDao;
    public volatile GroupMemberDao groupMemberDao;
    public volatile UserDao userDao;
    public volatile EntityDao entityDao;
    public volatile GroupDao2 groupDao2;

    @Override // androidx.room.RoomDatabase
    public void clearAllTables() {
        // Throws when called on the main thread, because the deletes, checkpoint and VACUUM that
        // follow can block for as long as the tables are large.
        super.assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = super.getOpenHelper().getWritableDatabase();
        try {
            // Wrapping the six deletes in one transaction makes them commit together; if any
            // DELETE throws, setTransactionSuccessful is skipped and endTransaction rolls all of
            // them back.
            super.beginTransaction();
            // The order of the deletes does not matter here, since onValidateSchema expects every
            // table to have an empty set of foreign keys, so no row depends on another table's
            // rows.
            writableDatabase.execSQL("DELETE FROM `User`");
            writableDatabase.execSQL("DELETE FROM `Message`");
            writableDatabase.execSQL("DELETE FROM `RecentChat`");
            // Group is an SQL keyword (as in GROUP BY), so the backticks are required for the
            // statement to parse; every statement in this file quotes it the same way.
            writableDatabase.execSQL("DELETE FROM `Group`");
            writableDatabase.execSQL("DELETE FROM `GroupMember`");
            writableDatabase.execSQL("DELETE FROM `QuickContact`");
            super.setTransactionSuccessful();
        } finally {
            // Runs whether or not the deletes succeeded, so the checkpoint and the VACUUM check
            // below also run after a failed, rolled-back clear.
            super.endTransaction();
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction; if the caller had already opened an
            // outer transaction, endTransaction above only closed the inner one, so the database
            // is still in a transaction and the VACUUM is skipped.
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }

    @Override // androidx.room.RoomDatabase
    public InvalidationTracker createInvalidationTracker() {
        // The first empty map means no table has shadow tables to track, and the second empty map
        // means no views need mapping to underlying tables, so observers are notified only on
        // direct writes to the six names below.
        HashMap hashMap = new HashMap(0);
        HashMap hashMap2 = new HashMap(0);
        // These names must match the CREATE TABLE names exactly, since the tracker installs its
        // change triggers on them by name.
        return new InvalidationTracker(this, hashMap, hashMap2, "User", "Message", "RecentChat", "Group", "GroupMember", "QuickContact");
    }

    @Override // androidx.room.RoomDatabase
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // The 2 passed to Delegate is the schema version; opening a file recorded at a different
        // version sends Room down its migration path before the schema is validated.
        RoomOpenHelper roomOpenHelper = new RoomOpenHelper(databaseConfiguration, new RoomOpenHelper.Delegate(2) {
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void createAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // IF NOT EXISTS lets this run on a file that already holds some of the tables
                // without failing; nullable INTEGER columns such as friendState are the ones
                // onValidateSchema expects with notNull false.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `User` (`uid` INTEGER NOT NULL, `nmId` TEXT, `phoneNum` TEXT, `nickName` TEXT, `signature` TEXT, `icon` TEXT, `letter` TEXT, `gender` INTEGER NOT NULL, `userState` INTEGER NOT NULL, `aliasName` TEXT, `applyInfo` TEXT, `friendState` INTEGER, `applyType` INTEGER, `black2Friend` INTEGER, `black2User` INTEGER, `topSet` INTEGER, `msgTipSet` INTEGER, PRIMARY KEY(`uid`))");
                // Message rows are keyed by the four columns together, so the same sessionId may
                // appear many times as long as targetId, sourceId or targetType differ.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `Message` (`sessionId` TEXT NOT NULL, `mySent` INTEGER NOT NULL, `targetId` INTEGER NOT NULL, `sourceId` INTEGER NOT NULL, `targetType` INTEGER NOT NULL, `payloadType` INTEGER NOT NULL, `messageStatus` INTEGER NOT NULL, `content` TEXT, `duration` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `offline` INTEGER NOT NULL, `complete` INTEGER NOT NULL, PRIMARY KEY(`sessionId`, `targetId`, `sourceId`, `targetType`))");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `RecentChat` (`uid` INTEGER NOT NULL, `type` INTEGER NOT NULL, `content` TEXT, `timestamp` INTEGER NOT NULL, `unreadCount1` INTEGER NOT NULL, `unreadCount2` INTEGER NOT NULL, PRIMARY KEY(`uid`, `type`))");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `Group` (`gid` INTEGER NOT NULL, `adminUserId` INTEGER NOT NULL, `type` INTEGER NOT NULL, `groupState` INTEGER NOT NULL, `name` TEXT, `initialName` TEXT, `intro` TEXT, `createTime` INTEGER NOT NULL, `nickName` TEXT, `topSetState` INTEGER, `msgTipState` INTEGER, `userGroupState` INTEGER, `userState` INTEGER, `addressBookState` INTEGER, `joinTime` INTEGER, PRIMARY KEY(`gid`))");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `GroupMember` (`userId` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `nickName` TEXT, `aliasName` TEXT, `userNickName` TEXT, `icon` TEXT, `letter` TEXT, `gender` INTEGER NOT NULL, `joinTime` INTEGER NOT NULL, `state` INTEGER NOT NULL, `userState` INTEGER NOT NULL, `userManagerState` INTEGER NOT NULL, PRIMARY KEY(`userId`, `groupId`))");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `QuickContact` (`code` INTEGER NOT NULL, `targetType` INTEGER NOT NULL, `targetId` INTEGER NOT NULL, PRIMARY KEY(`code`))");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE on a fixed id keeps exactly one row however often table
                // creation runs.
                supportSQLiteDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a668fc96241d586e51e3f36dab9c1bdf')");
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void dropAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Drops all six tables without checking their contents; a destructive reset after
                // this recreates them empty through createAllTables.
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `User`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `Message`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `RecentChat`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `Group`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `GroupMember`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `QuickContact`");
                // mCallbacks is null when no callback was registered on the builder; callbacks are
                // notified only after every table has been dropped, in registration order.
                if (MyDatabase_Impl.this.mCallbacks != null) {
                    int size = MyDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        MyDatabase_Impl.this.mCallbacks.get(i).onDestructiveMigration(supportSQLiteDatabase);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onCreate(SupportSQLiteDatabase supportSQLiteDatabase) {
                // By the time this runs the tables already exist, so registered callbacks may seed
                // rows in them.
                if (MyDatabase_Impl.this.mCallbacks != null) {
                    int size = MyDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        MyDatabase_Impl.this.mCallbacks.get(i).onCreate(supportSQLiteDatabase);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onOpen(SupportSQLiteDatabase supportSQLiteDatabase) {
                // mDatabase must be set before the tracker is initialised and before the callbacks
                // run, because both issue statements through this connection.
                MyDatabase_Impl.this.mDatabase = supportSQLiteDatabase;
                // Sets up the tracker's bookkeeping on this connection; observers of the six
                // tables receive no change notifications until this has run.
                MyDatabase_Impl.this.internalInitInvalidationTracker(supportSQLiteDatabase);
                if (MyDatabase_Impl.this.mCallbacks != null) {
                    int size = MyDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        MyDatabase_Impl.this.mCallbacks.get(i).onOpen(supportSQLiteDatabase);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPreMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Clears any FTS sync triggers before migrations run; the expected schema here
                // declares no FTS tables, so this normally finds nothing to drop.
                DBUtil.dropFtsSyncTriggers(supportSQLiteDatabase);
            }

            // Nothing needs to run after migrations, because this schema has no FTS triggers or
            // views to rebuild.
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPostMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Each Column takes the name, declared type, a notNull flag, the position within
                // the primary key (0 when the column is not part of it), a default value (none
                // here) and a final argument that is 1 for every column; the map capacity, 17,
                // equals the number of columns put into it.
                HashMap hashMap = new HashMap(17);
                hashMap.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, 1));
                hashMap.put("nmId", new TableInfo.Column("nmId", "TEXT", false, 0, null, 1));
                hashMap.put("phoneNum", new TableInfo.Column("phoneNum", "TEXT", false, 0, null, 1));
                hashMap.put("nickName", new TableInfo.Column("nickName", "TEXT", false, 0, null, 1));
                hashMap.put("signature", new TableInfo.Column("signature", "TEXT", false, 0, null, 1));
                hashMap.put("icon", new TableInfo.Column("icon", "TEXT", false, 0, null, 1));
                hashMap.put("letter", new TableInfo.Column("letter", "TEXT", false, 0, null, 1));
                hashMap.put("gender", new TableInfo.Column("gender", "INTEGER", true, 0, null, 1));
                hashMap.put("userState", new TableInfo.Column("userState", "INTEGER", true, 0, null, 1));
                hashMap.put("aliasName", new TableInfo.Column("aliasName", "TEXT", false, 0, null, 1));
                hashMap.put("applyInfo", new TableInfo.Column("applyInfo", "TEXT", false, 0, null, 1));
                hashMap.put("friendState", new TableInfo.Column("friendState", "INTEGER", false, 0, null, 1));
                hashMap.put("applyType", new TableInfo.Column("applyType", "INTEGER", false, 0, null, 1));
                hashMap.put("black2Friend", new TableInfo.Column("black2Friend", "INTEGER", false, 0, null, 1));
                hashMap.put("black2User", new TableInfo.Column("black2User", "INTEGER", false, 0, null, 1));
                hashMap.put("topSet", new TableInfo.Column("topSet", "INTEGER", false, 0, null, 1));
                hashMap.put("msgTipSet", new TableInfo.Column("msgTipSet", "INTEGER", false, 0, null, 1));
                // The two empty sets stand for no foreign keys and no indices, so a live User
                // table carrying either would fail the comparison.
                HashSet hashSet = new HashSet(0);
                HashSet hashSet2 = new HashSet(0);
                TableInfo tableInfo = new TableInfo("User", hashMap, hashSet, hashSet2);
                // Reads the table as it actually exists in the file; equals then compares columns,
                // foreign keys and indices with the expected TableInfo.
                TableInfo read = TableInfo.read(supportSQLiteDatabase, "User");
                if (!tableInfo.equals(read)) {
                    // Validation stops at the first mismatching table and reports it alone, with
                    // the expected and found layouts; the tables after it are not checked in that
                    // call.
                    return new RoomOpenHelper.ValidationResult(false, "User(com.solrerel.voice.projector.entity.User).\n Expected:\n" + tableInfo + "\n Found:\n" + read);
                }
                HashMap hashMap2 = new HashMap(12);
                hashMap2.put("sessionId", new TableInfo.Column("sessionId", "TEXT", true, 1, null, 1));
                hashMap2.put("mySent", new TableInfo.Column("mySent", "INTEGER", true, 0, null, 1));
                hashMap2.put("targetId", new TableInfo.Column("targetId", "INTEGER", true, 2, null, 1));
                hashMap2.put("sourceId", new TableInfo.Column("sourceId", "INTEGER", true, 3, null, 1));
                hashMap2.put("targetType", new TableInfo.Column("targetType", "INTEGER", true, 4, null, 1));
                hashMap2.put("payloadType", new TableInfo.Column("payloadType", "INTEGER", true, 0, null, 1));
                hashMap2.put("messageStatus", new TableInfo.Column("messageStatus", "INTEGER", true, 0, null, 1));
                hashMap2.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, 1));
                hashMap2.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
                hashMap2.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                hashMap2.put("offline", new TableInfo.Column("offline", "INTEGER", true, 0, null, 1));
                hashMap2.put("complete", new TableInfo.Column("complete", "INTEGER", true, 0, null, 1));
                HashSet hashSet3 = new HashSet(0);
                HashSet hashSet4 = new HashSet(0);
                TableInfo tableInfo2 = new TableInfo("Message", hashMap2, hashSet3, hashSet4);
                TableInfo read2 = TableInfo.read(supportSQLiteDatabase, "Message");
                if (!tableInfo2.equals(read2)) {
                    return new RoomOpenHelper.ValidationResult(false, "Message(com.solrerel.voice.projector.entity.VFMessage).\n Expected:\n" + tableInfo2 + "\n Found:\n" + read2);
                }
                HashMap hashMap3 = new HashMap(6);
                hashMap3.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, 1));
                // RecentChat's key is uid at position 1 and type at position 2, matching PRIMARY
                // KEY(`uid`, `type`) in createAllTables.
                hashMap3.put("type", new TableInfo.Column("type", "INTEGER", true, 2, null, 1));
                hashMap3.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, 1));
                hashMap3.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                hashMap3.put("unreadCount1", new TableInfo.Column("unreadCount1", "INTEGER", true, 0, null, 1));
                hashMap3.put("unreadCount2", new TableInfo.Column("unreadCount2", "INTEGER", true, 0, null, 1));
                HashSet hashSet5 = new HashSet(0);
                HashSet hashSet6 = new HashSet(0);
                TableInfo tableInfo3 = new TableInfo("RecentChat", hashMap3, hashSet5, hashSet6);
                TableInfo read3 = TableInfo.read(supportSQLiteDatabase, "RecentChat");
                if (!tableInfo3.equals(read3)) {
                    return new RoomOpenHelper.ValidationResult(false, "RecentChat(com.solrerel.voice.projector.entity.RecentChat).\n Expected:\n" + tableInfo3 + "\n Found:\n" + read3);
                }
                HashMap hashMap4 = new HashMap(15);
                hashMap4.put("gid", new TableInfo.Column("gid", "INTEGER", true, 1, null, 1));
                hashMap4.put("adminUserId", new TableInfo.Column("adminUserId", "INTEGER", true, 0, null, 1));
                hashMap4.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
                hashMap4.put("groupState", new TableInfo.Column("groupState", "INTEGER", true, 0, null, 1));
                hashMap4.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                hashMap4.put("initialName", new TableInfo.Column("initialName", "TEXT", false, 0, null, 1));
                hashMap4.put("intro", new TableInfo.Column("intro", "TEXT", false, 0, null, 1));
                hashMap4.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0, null, 1));
                hashMap4.put("nickName", new TableInfo.Column("nickName", "TEXT", false, 0, null, 1));
                hashMap4.put("topSetState", new TableInfo.Column("topSetState", "INTEGER", false, 0, null, 1));
                hashMap4.put("msgTipState", new TableInfo.Column("msgTipState", "INTEGER", false, 0, null, 1));
                hashMap4.put("userGroupState", new TableInfo.Column("userGroupState", "INTEGER", false, 0, null, 1));
                // userState is nullable here but NOT NULL in User and GroupMember; each table is
                // compared separately, so a column's nullability must match its own CREATE
                // statement, not the column of the same name elsewhere.
                hashMap4.put("userState", new TableInfo.Column("userState", "INTEGER", false, 0, null, 1));
                hashMap4.put("addressBookState", new TableInfo.Column("addressBookState", "INTEGER", false, 0, null, 1));
                hashMap4.put("joinTime", new TableInfo.Column("joinTime", "INTEGER", false, 0, null, 1));
                HashSet hashSet7 = new HashSet(0);
                HashSet hashSet8 = new HashSet(0);
                TableInfo tableInfo4 = new TableInfo("Group", hashMap4, hashSet7, hashSet8);
                TableInfo read4 = TableInfo.read(supportSQLiteDatabase, "Group");
                if (!tableInfo4.equals(read4)) {
                    return new RoomOpenHelper.ValidationResult(false, "Group(com.solrerel.voice.projector.entity.Group).\n Expected:\n" + tableInfo4 + "\n Found:\n" + read4);
                }
                HashMap hashMap5 = new HashMap(12);
                hashMap5.put("userId", new TableInfo.Column("userId", "INTEGER", true, 1, null, 1));
                // groupId has key position 2, so one user can appear once per group: the pair
                // (userId, groupId) must be unique, not userId alone.
                hashMap5.put("groupId", new TableInfo.Column("groupId", "INTEGER", true, 2, null, 1));
                hashMap5.put("nickName", new TableInfo.Column("nickName", "TEXT", false, 0, null, 1));
                hashMap5.put("aliasName", new TableInfo.Column("aliasName", "TEXT", false, 0, null, 1));
                hashMap5.put("userNickName", new TableInfo.Column("userNickName", "TEXT", false, 0, null, 1));
                hashMap5.put("icon", new TableInfo.Column("icon", "TEXT", false, 0, null, 1));
                hashMap5.put("letter", new TableInfo.Column("letter", "TEXT", false, 0, null, 1));
                hashMap5.put("gender", new TableInfo.Column("gender", "INTEGER", true, 0, null, 1));
                hashMap5.put("joinTime", new TableInfo.Column("joinTime", "INTEGER", true, 0, null, 1));
                hashMap5.put("state", new TableInfo.Column("state", "INTEGER", true, 0, null, 1));
                hashMap5.put("userState", new TableInfo.Column("userState", "INTEGER", true, 0, null, 1));
                hashMap5.put("userManagerState", new TableInfo.Column("userManagerState", "INTEGER", true, 0, null, 1));
                HashSet hashSet9 = new HashSet(0);
                HashSet hashSet10 = new HashSet(0);
                TableInfo tableInfo5 = new TableInfo("GroupMember", hashMap5, hashSet9, hashSet10);
                TableInfo read5 = TableInfo.read(supportSQLiteDatabase, "GroupMember");
                if (!tableInfo5.equals(read5)) {
                    return new RoomOpenHelper.ValidationResult(false, "GroupMember(com.solrerel.voice.projector.entity.GroupMember).\n Expected:\n" + tableInfo5 + "\n Found:\n" + read5);
                }
                HashMap hashMap6 = new HashMap(3);
                // code alone is the QuickContact key, so inserting a second row with the same code
                // conflicts with the existing one.
                hashMap6.put("code", new TableInfo.Column("code", "INTEGER", true, 1, null, 1));
                hashMap6.put("targetType", new TableInfo.Column("targetType", "INTEGER", true, 0, null, 1));
                hashMap6.put("targetId", new TableInfo.Column("targetId", "INTEGER", true, 0, null, 1));
                HashSet hashSet11 = new HashSet(0);
                HashSet hashSet12 = new HashSet(0);
                TableInfo tableInfo6 = new TableInfo("QuickContact", hashMap6, hashSet11, hashSet12);
                TableInfo read6 = TableInfo.read(supportSQLiteDatabase, "QuickContact");
                if (!tableInfo6.equals(read6)) {
                    return new RoomOpenHelper.ValidationResult(false, "QuickContact(com.solrerel.voice.projector.entity.QuickContact).\n Expected:\n" + tableInfo6 + "\n Found:\n" + read6);
                }
                // Reached only when all six tables matched; the null message signals success.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "a668fc96241d586e51e3f36dab9c1bdf", "476cbf8fb6a90b4a0c8f2a984f010782");
        // Builds the low-level helper configuration from the context and database name in the Room
        // configuration, with roomOpenHelper as the callback that drives creation, migration,
        // validation and opening.
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(databaseConfiguration.context);
        builder.name(databaseConfiguration.name).callback(roomOpenHelper);
        // Uses whatever factory the Room configuration carries, so the SQLite implementation is
        // chosen at build time rather than in this class.
        return databaseConfiguration.sqliteOpenHelperFactory.create(builder.build());
    }

    @Override // com.solrerel.voice.projector.database.db.MyDatabase
    public EntityDao recentChatDao() {
        EntityDao entityDao;
        // Fast path: once the field is set, callers read it without taking the lock.
        if (this.entityDao != null) {
            return this.entityDao;
        }
        synchronized (this) {
            // Checked again under the lock, because two threads can both see null above; only the
            // first to enter builds the DAO, and the second reuses it.
            if (this.entityDao == null) {
                this.entityDao = new RecentChatDao_Impl(this);
            }
            // Copies the field into a local inside the lock so the value returned is the one this
            // thread saw while holding it.
            entityDao = this.entityDao;
        }
        return entityDao;
    }

    @Override // com.solrerel.voice.projector.database.db.MyDatabase
    public MessageDao messageDao() {
        MessageDao messageDao;
        if (this.messageDao != null) {
            return this.messageDao;
        }
        synchronized (this) {
            if (this.messageDao == null) {
                this.messageDao = new MessageDaoImpl(this);
            }
            messageDao = this.messageDao;
        }
        return messageDao;
    }

    @Override // com.solrerel.voice.projector.database.db.MyDatabase
    public GroupDao2 groupDao() {
        GroupDao2 groupDao2;
        if (this.groupDao2 != null) {
            return this.groupDao2;
        }
        synchronized (this) {
            if (this.groupDao2 == null) {
                this.groupDao2 = new GroupDao(this);
            }
            groupDao2 = this.groupDao2;
        }
        return groupDao2;
    }

    @Override // com.solrerel.voice.projector.database.db.MyDatabase
    public GroupMemberDao groupMemberDao() {
        GroupMemberDao groupMemberDao;
        if (this.groupMemberDao != null) {
            return this.groupMemberDao;
        }
        synchronized (this) {
            if (this.groupMemberDao == null) {
                this.groupMemberDao = new GroupMemberDao_Impl(this);
            }
            groupMemberDao = this.groupMemberDao;
        }
        return groupMemberDao;
    }

    @Override // com.solrerel.voice.projector.database.db.MyDatabase
    public UserDao userDao() {
        UserDao userDao;
        if (this.userDao != null) {
            return this.userDao;
        }
        synchronized (this) {
            if (this.userDao == null) {
                this.userDao = new UserDao_Impl(this);
            }
            userDao = this.userDao;
        }
        return userDao;
    }

    @Override // com.solrerel.voice.projector.database.db.MyDatabase
    public QuickContactDao quickContactDao() {
        QuickContactDao quickContactDao;
        if (this.quickContactDao != null) {
            return this.quickContactDao;
        }
        synchronized (this) {
            if (this.quickContactDao == null) {
                this.quickContactDao = new QuickContactDao_Impl(this);
            }
            quickContactDao = this.quickContactDao;
        }
        return quickContactDao;
    }

    @Override // androidx.room.RoomDatabase
    public List<Migration> getAutoMigrations(@NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> map) {
        // The list is empty and the spec map is not consulted, so any schema change between
        // versions depends on migrations supplied through the builder or on a destructive reset.
        return Arrays.asList(new Migration[0]);
    }

    @Override // androidx.room.RoomDatabase
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // The set is empty, so the builder does not have to supply any auto-migration spec
        // instances.
        return new HashSet();
    }

    @Override // androidx.room.RoomDatabase
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Maps each DAO type to the converter classes its implementation reports; Room checks this
        // against the converters added on the builder, and the six entries cover each DAO getter
        // above.
        HashMap hashMap = new HashMap();
        hashMap.put(QuickContactDao.class, QuickContactDao_Impl.getRequiredConverters());
        hashMap.put(MessageDao.class, MessageDaoImpl.getRequiredConverters());
        hashMap.put(GroupMemberDao.class, GroupMemberDao_Impl.getRequiredConverters());
        hashMap.put(UserDao.class, UserDao_Impl.getRequiredConverters());
        hashMap.put(EntityDao.class, RecentChatDao_Impl.getRequiredConverters());
        hashMap.put(GroupDao2.class, GroupDao.getRequiredConverters());
        return hashMap;
    }
}
