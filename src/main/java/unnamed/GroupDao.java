/*
 * Room data access for the group table: reads one group's flags, names or whole row by gid,
 * inserts or replaces whole rows, and updates single columns. Each read takes a pooled
 * RoomSQLiteQuery, runs it through DBUtil.query and, in a finally block, closes the cursor and
 * releases the query. Each write takes a compiled SharedSQLiteStatement built once in the
 * constructor and runs it inside a transaction. It then releases the statement so the next call
 * can reuse it. Each group row stores a Group's own fields, and the columns nickName through
 * joinTime also hold its optional UserGroup.
 */
package unnamed;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.solrerel.voice.projector.entity.Group;
import com.solrerel.voice.projector.entity.UserGroup;

import java.util.Collections;
import java.util.List;

public final class GroupDao extends GroupDao2 {

    /**
     * The database that every query and transaction runs on; the statement objects below are also
     * built against it.
     */
    public final RoomDatabase __db;

    /**
     * Writes whole Group rows; its bind order must match the column list in its INSERT text.
     */
    public final EntityInsertionAdapter<Group> __insertionAdapterOfGroup;

    /**
     * Each SharedSQLiteStatement compiles its SQL once and is borrowed with acquire and handed
     * back with release; with two placeholders, index 1 takes the new value and index 2 the gid.
     */
    public final SharedSQLiteStatement __preparedStmtOfUpdateName;

    public final SharedSQLiteStatement __preparedStmtOfUpdateInitialName;

    public final SharedSQLiteStatement __preparedStmtOfMarkAllGroupsLeft;

    public final SharedSQLiteStatement __preparedStmtOfMarkGroupLeft;

    public final SharedSQLiteStatement __preparedStmtOfUpdateUserGroupState;

    public final SharedSQLiteStatement __preparedStmtOfUpdateTopSetState;

    public final SharedSQLiteStatement __preparedStmtOfUpdateMsgTipState;

    /**
     * Builds all the statement holders up front; nothing here touches the database until a method
     * uses one.
     */
    public GroupDao(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfGroup = new EntityInsertionAdapter<Group>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE makes a row that clashes on a unique or primary key be deleted and
                // the new one inserted. SQLite matches table names case-insensitively, so `Group`
                // here is the same table as `group` in the other queries.
                return "INSERT OR REPLACE INTO `Group` (`gid`,`adminUserId`,`type`,`groupState`,`name`,`initialName`,`intro`,`createTime`,`nickName`,`topSetState`,`msgTipState`,`userGroupState`,`userState`,`addressBookState`,`joinTime`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Group value) {
                // Placeholders are numbered from 1 in the same order as the column list, so the
                // gid goes to 1 and joinTime to 15.
                stmt.bindLong(1, value.getGid());
                stmt.bindLong(2, value.getAdminUserId());
                stmt.bindLong(3, value.getType());
                // The Group's state goes to the groupState column; the UserGroup's state goes to
                // userGroupState at index 12.
                stmt.bindLong(4, value.getState());
                if (value.getName() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getName());
                }
                if (value.getInitialName() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getInitialName());
                }
                if (value.getIntro() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getIntro());
                }
                stmt.bindLong(8, value.getCreateTime());
                final UserGroup _userGroup = value.getUserGroup();
                // The seven UserGroup columns are written together: all from the object, or all
                // NULL when there is none.
                if (_userGroup != null) {
                    if (_userGroup.getNickName() == null) {
                        stmt.bindNull(9);
                    } else {
                        stmt.bindString(9, _userGroup.getNickName());
                    }
                    stmt.bindLong(10, _userGroup.getTopSetState());
                    stmt.bindLong(11, _userGroup.getMsgTipState());
                    stmt.bindLong(12, _userGroup.getState());
                    stmt.bindLong(13, _userGroup.getUserState());
                    stmt.bindLong(14, _userGroup.getAddressBookState());
                    stmt.bindLong(15, _userGroup.getJoinTime());
                } else {
                    // Writing all seven as NULL is what lets getGroup read this row back with a
                    // null UserGroup.
                    stmt.bindNull(9);
                    stmt.bindNull(10);
                    stmt.bindNull(11);
                    stmt.bindNull(12);
                    stmt.bindNull(13);
                    stmt.bindNull(14);
                    stmt.bindNull(15);
                }
            }
        };
        this.__preparedStmtOfUpdateName = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE `group` SET name=? WHERE gid=?";
                return _query;
            }
        };
        this.__preparedStmtOfUpdateInitialName = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE `group` SET initialName=? WHERE gid=?";
                return _query;
            }
        };
        this.__preparedStmtOfMarkAllGroupsLeft = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Sets userGroupState to 2 on every row, not one group. markGroupLeft does
                // the same for a single gid.
                final String _query = "UPDATE `group` SET userGroupState=2";
                return _query;
            }
        };
        // The same update as the all-rows version, limited to one gid. After it runs,
        // isGroupUnavailable reports true for that gid because userGroupState is no longer 1.
        this.__preparedStmtOfMarkGroupLeft = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE `group` SET userGroupState=2 WHERE gid=?";
                return _query;
            }
        };
        this.__preparedStmtOfUpdateUserGroupState = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE `group` SET userGroupState=? WHERE gid=?";
                return _query;
            }
        };
        this.__preparedStmtOfUpdateTopSetState = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE `group` SET topSetState=? WHERE gid=?";
                return _query;
            }
        };
        this.__preparedStmtOfUpdateMsgTipState = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE `group` SET msgTipState=? WHERE gid=?";
                return _query;
            }
        };
    }

    /**
     * No type converters are needed, since every column maps to a long, int or String.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public boolean isGroupUnavailable(final long gid) {
        // The expression is 1 when any of the three checks fails. For example, groupState 1,
        // userGroupState 2 and userState 0 yield 1, so the method returns true.
        final String _sql = "SELECT groupState!=1 OR userGroupState!=1 OR userState!=0 FROM `group` WHERE gid=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, gid);
        // Room's guard against making this blocking call while a suspending transaction is in
        // progress.
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            if (_cursor.moveToFirst()) {
                return _cursor.getInt(0) != 0;
            } else {
                // A gid with no row counts as available, so this returns false rather than true.
                return false;
            }
        } finally {
            // Closing the cursor and then releasing the pooled query runs whether the read returns
            // or throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void markAllGroupsLeft() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAllGroupsLeft.acquire();
        // If executeUpdateDelete throws, setTransactionSuccessful is skipped and endTransaction
        // rolls the update back.
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // The statement is released even on failure; without this it stays held and the next
            // caller cannot reuse it.
            __preparedStmtOfMarkAllGroupsLeft.release(_stmt);
        }
    }

    @Override
    public void markGroupLeft(final long gid) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkGroupLeft.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, gid);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfMarkGroupLeft.release(_stmt);
        }
    }

    @Override
    public Group getGroup(final long gid) {
        final String _sql = "SELECT * FROM `group` WHERE gid=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, gid);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Because the query is SELECT *, columns are found by name, and a missing column
            // throws instead of reading the wrong field.
            final int _cursorIndexOfGid = CursorUtil.getColumnIndexOrThrow(_cursor, "gid");
            final int _cursorIndexOfAdminUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "adminUserId");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfGroupState = CursorUtil.getColumnIndexOrThrow(_cursor, "groupState");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfInitialName = CursorUtil.getColumnIndexOrThrow(_cursor, "initialName");
            final int _cursorIndexOfIntro = CursorUtil.getColumnIndexOrThrow(_cursor, "intro");
            final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
            final int _cursorIndexOfNickName = CursorUtil.getColumnIndexOrThrow(_cursor, "nickName");
            final int _cursorIndexOfTopSetState = CursorUtil.getColumnIndexOrThrow(_cursor, "topSetState");
            final int _cursorIndexOfMsgTipState = CursorUtil.getColumnIndexOrThrow(_cursor, "msgTipState");
            final int _cursorIndexOfUserGroupState = CursorUtil.getColumnIndexOrThrow(_cursor, "userGroupState");
            final int _cursorIndexOfUserState = CursorUtil.getColumnIndexOrThrow(_cursor, "userState");
            final int _cursorIndexOfAddressBookState = CursorUtil.getColumnIndexOrThrow(_cursor, "addressBookState");
            final int _cursorIndexOfJoinTime = CursorUtil.getColumnIndexOrThrow(_cursor, "joinTime");
            final Group _result;
            // Only the first row is read; a gid with no row gives null.
            if (_cursor.moveToFirst()) {
                final UserGroup _tmpUserGroup;
                // A UserGroup is built unless all seven of its columns are NULL, which mirrors the
                // all-NULL write in bind. If at least one of them is set, the object is created
                // and every field is filled in.
                if (!(_cursor.isNull(_cursorIndexOfNickName) && _cursor.isNull(_cursorIndexOfTopSetState) && _cursor.isNull(_cursorIndexOfMsgTipState) && _cursor.isNull(_cursorIndexOfUserGroupState) && _cursor.isNull(_cursorIndexOfUserState) && _cursor.isNull(_cursorIndexOfAddressBookState) && _cursor.isNull(_cursorIndexOfJoinTime))) {
                    _tmpUserGroup = new UserGroup();
                    if (_cursor.isNull(_cursorIndexOfNickName)) {
                        _tmpUserGroup.setNickName(null);
                    } else {
                        _tmpUserGroup.setNickName(_cursor.getString(_cursorIndexOfNickName));
                    }
                    _tmpUserGroup.setTopSetState(_cursor.getInt(_cursorIndexOfTopSetState));
                    _tmpUserGroup.setMsgTipState(_cursor.getInt(_cursorIndexOfMsgTipState));
                    _tmpUserGroup.setState(_cursor.getInt(_cursorIndexOfUserGroupState));
                    _tmpUserGroup.setUserState(_cursor.getInt(_cursorIndexOfUserState));
                    _tmpUserGroup.setAddressBookState(_cursor.getInt(_cursorIndexOfAddressBookState));
                    _tmpUserGroup.setJoinTime(_cursor.getLong(_cursorIndexOfJoinTime));
                } else {
                    _tmpUserGroup = null;
                }
                _result = new Group();
                _result.setGid(_cursor.getLong(_cursorIndexOfGid));
                _result.setAdminUserId(_cursor.getLong(_cursorIndexOfAdminUserId));
                _result.setType(_cursor.getInt(_cursorIndexOfType));
                _result.setState(_cursor.getInt(_cursorIndexOfGroupState));
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _result.setName(null);
                } else {
                    _result.setName(_cursor.getString(_cursorIndexOfName));
                }
                if (_cursor.isNull(_cursorIndexOfInitialName)) {
                    _result.setInitialName(null);
                } else {
                    _result.setInitialName(_cursor.getString(_cursorIndexOfInitialName));
                }
                if (_cursor.isNull(_cursorIndexOfIntro)) {
                    _result.setIntro(null);
                } else {
                    _result.setIntro(_cursor.getString(_cursorIndexOfIntro));
                }
                _result.setCreateTime(_cursor.getLong(_cursorIndexOfCreateTime));
                // The nested object is attached last, so the Group carries either a filled
                // UserGroup or null.
                _result.setUserGroup(_tmpUserGroup);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public String getInitialName(final long gid) {
        final String _sql = "SELECT initialName FROM `group` WHERE gid=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, gid);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final String _result;
            if (_cursor.moveToFirst()) {
                // The result is null both for a NULL initialName and for a missing row, so callers
                // cannot tell the two apart.
                if (_cursor.isNull(0)) {
                    _result = null;
                } else {
                    _result = _cursor.getString(0);
                }
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public boolean existsGroup(final long gid) {
        final String _sql = "SELECT COUNT(*) FROM `group` WHERE gid=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, gid);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            // COUNT(*) always returns one row, so this reads the match count; any count other than
            // 0 means the group exists.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result != 0;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void insertGroups(final Group... groups) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // All the varargs rows are written in one transaction, so a failure on any of them
            // rolls back the whole batch.
            __insertionAdapterOfGroup.insert(groups);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public boolean isMuted(final long gid) {
        // True when userState is not 0, and false for a missing row. Whenever this is true,
        // isGroupUnavailable is also true for the same gid.
        final String _sql = "SELECT userState!=0 FROM `group` WHERE gid=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, gid);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            if (_cursor.moveToFirst()) {
                return _cursor.getInt(0) != 0;
            } else {
                return false;
            }
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void updateInitialName(final long gid, final String initialName) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateInitialName.acquire();
        int _argIndex = 1;
        // Passing null stores SQL NULL, which getInitialName then returns as null.
        if (initialName == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, initialName);
        }
        // The gid fills the WHERE placeholder, which is the second one in the UPDATE text.
        _argIndex = 2;
        _stmt.bindLong(_argIndex, gid);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdateInitialName.release(_stmt);
        }
    }
}
