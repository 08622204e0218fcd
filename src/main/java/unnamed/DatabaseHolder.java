/*
 * Opens one Room database per user id and keeps it in static fields that all holders share.
 * getInstanceForUser compares the requested id with the one last opened. On a change it closes the
 * old database and builds a new holder, whose constructor opens that user's file. The DAO getters
 * all read the static database.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.solrerel.voice.projector.application.VFApplication;
import com.solrerel.voice.projector.database.db.MyDatabase;

/**
 * 按用户管理 Room 数据库实例，切换账号时关闭旧库并打开新库。
 */
public class DatabaseHolder {

    public static volatile DatabaseHolder instance = null;
    public static MyDatabase database;

    /**
     * Id of the user whose database was opened last; 0 before any open.
     */
    public static long currentUserId = 0;

    public DatabaseHolder() {


        this(AccountPrefs.getInstance().getUserId());
    }

    public static DatabaseHolder getInstance() {
        long userId = AccountPrefs.getInstance().getUserId();
        return getInstanceForUser(userId);
    }

    /**
     * 多账号切换时调用：判断是否是当前已有的账号
     * @param userId
     * @return
     */
    public static synchronized DatabaseHolder getInstanceForUser(long userId) {
        // 当前存在对象，并且id和存在的账号一致 直接返回
        if (currentUserId != userId) {
            // On a user change the old database is closed and the holder dropped, so a new one is
            // built below.
            if (database != null) {
                database.close(); //当前存在 不是老账号 就关闭
                database = null;
            }
            instance = null;
        }
        if (instance == null) {
            synchronized (DatabaseHolder.class) {
                if (instance == null) {
                    instance = new DatabaseHolder(userId);
                }
            }
        }
        return instance;
    }

/**
 * Adds groupState, default 1, to the GROUP table so a version 1 database opens at version 2 with
 * its rows kept.
 */
public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        database.execSQL(
                "ALTER TABLE `GROUP` ADD COLUMN groupState INTEGER NOT NULL DEFAULT 1"
        );

    }
};
    public DatabaseHolder(long userId) {
        // One file per user id; main-thread queries are allowed, so DAO calls may block the UI
        // thread.
        database = Room.databaseBuilder(VFApplication.Companion.getApplication(), MyDatabase.class, "solrerel_" + userId
                        + ".db")
                .allowMainThreadQueries()
                .addMigrations(MIGRATION_1_2)
                .build();

        currentUserId = userId;
    }



    public SupportSQLiteDatabase getWritableDatabase() {
        return database.getOpenHelper().getWritableDatabase();
    }

    public UserDao getUserDao() {
        return database.userDao();
    }
    public MessageDao getMessageDao() {
        return database.messageDao();
    }
    public EntityDao getRecentChatDao() {
        return database.recentChatDao();
    }
    public GroupDao2 getGroupDao() {
        return database.groupDao();
    }
    public GroupMemberDao getGroupMemberDao() {
        return database.groupMemberDao();
    }
    public QuickContactDao getQuickContactDao() {
        return database.quickContactDao();
    }



    /**
     * 关闭当前账号的数据库
     */
    public void closeDatabase() {
        if (database != null) {
            database.close();
            database = null;
        }
        // Dropping the holder makes the next getInstance open the database again, even for the
        // same user.
        instance = null;
    }
}
