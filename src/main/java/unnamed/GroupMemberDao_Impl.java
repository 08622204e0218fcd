/*
 * Implements GroupMemberDao over Room. save goes through a shared insertion adapter, and the two
 * deletes use reusable prepared statements; each write runs in its own transaction. Both reads
 * bind a RoomSQLiteQuery and hand it to queryList, which maps every cursor row to a new
 * GroupMember. Every public method first asserts it is not inside a suspending Room transaction.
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

import com.solrerel.voice.projector.entity.GroupMember;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room data access for the GroupMember table, one row per user per group.
 */
public final class GroupMemberDao_Impl extends GroupMemberDao {
  /**
   * The Room database on which every statement and transaction here runs.
   */
  public final RoomDatabase __db;

  /**
   * Holds the INSERT OR REPLACE statement and binds the twelve columns of one member. A row that
   * clashes with an existing unique key is replaced, not duplicated.
   */
  public final EntityInsertionAdapter<GroupMember> __insertionAdapterOfGroupMember;

  /**
   * SharedSQLiteStatement hands out one compiled statement at a time, so every acquire below is
   * paired with a release in finally.
   */
  public final SharedSQLiteStatement __preparedStmtOfDeleteByGroupId;

  public final SharedSQLiteStatement __preparedStmtOfDelete;

  public GroupMemberDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGroupMember = new EntityInsertionAdapter<GroupMember>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `GroupMember` (`userId`,`groupId`,`nickName`,`aliasName`,`userNickName`,`icon`,`letter`,`gender`,`joinTime`,`state`,`userState`,`userManagerState`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GroupMember value) {
        // Bind indexes 1 to 12 follow the column list in createQuery. Reordering one without the
        // other would store values in the wrong columns.
        stmt.bindLong(1, value.getUserId());
        stmt.bindLong(2, value.getGroupId());
        // Text columns go through bindText because bindString rejects null.
        bindText(stmt, 3, value.getNickName());
        bindText(stmt, 4, value.getAliasName());
        bindText(stmt, 5, value.getUserNickName());
        // The raw icon JSON is stored; getAvatar reads the URL out of it.
        bindText(stmt, 6, value.getIcon());
        bindText(stmt, 7, value.getLetter());
        // The int values gender, state, userState and userManagerState widen to long for bindLong.
        stmt.bindLong(8, value.getGender());
        stmt.bindLong(9, value.getJoinTime());
        stmt.bindLong(10, value.getState());
        stmt.bindLong(11, value.getUserState());
        stmt.bindLong(12, value.getUserManagerState());
      }
    };
    this.__preparedStmtOfDeleteByGroupId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM GroupMember WHERE groupId=?";
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM GroupMember WHERE groupId=? AND userId=?";
      }
    };
  }

  /**
   * Binds SQL NULL for a null string and the text otherwise. queryList maps NULL back to null with
   * isNull.
   */
  private static void bindText(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  @Override
  public void save(final GroupMember member) {
    // Fails fast if a suspending Room transaction is active, because this blocking call could not
    // take part in it.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfGroupMember.insert(member);
      // Only a transaction marked successful is committed by endTransaction. If insert throws,
      // this line is skipped and the write is rolled back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public GroupMember findMember(final long groupId, final long userId) {
    // The argument count passed to acquire must equal the number of placeholders, here 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM GroupMember WHERE groupId=? AND userId=?", 2);
    _statement.bindLong(1, groupId);
    _statement.bindLong(2, userId);
    final List<GroupMember> _list = queryList(_statement);
    // Returns null when the pair is not stored. If several rows matched, the first in cursor order
    // would be returned.
    return _list.isEmpty() ? null : _list.get(0);
  }

  /**
   * At most limit members of the group, in the order they joined.
   */
  @Override
  public List<GroupMember> findByGroup(final long groupId, final int limit) {
    // LIMIT is a bound parameter. For example, limit 3 on a group of five gives the three smallest
    // joinTime values. In SQLite a negative limit removes the cap. Rows with equal joinTime have
    // no fixed order.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM GroupMember WHERE groupId=? ORDER BY joinTime LIMIT ?", 2);
    _statement.bindLong(1, groupId);
    _statement.bindLong(2, limit);
    return queryList(_statement);
  }

  @Override
  public void deleteByGroupId(final long groupId) {
    __db.assertNotSuspendingTransaction();
    // The statement is bound before the transaction opens and released only in finally, so it
    // returns to the pool even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByGroupId.acquire();
    _stmt.bindLong(1, groupId);
    __db.beginTransaction();
    try {
      // A group with no rows deletes nothing, and that is not an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByGroupId.release(_stmt);
    }
  }

  @Override
  public void delete(final long groupId, final long userId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    _stmt.bindLong(1, groupId);
    // Group id goes first and user id second, matching the WHERE clause.
    _stmt.bindLong(2, userId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  private List<GroupMember> queryList(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before the loop. A missing column throws
      // IllegalArgumentException, so the table and the entity must agree.
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
      final int _cursorIndexOfNickName = CursorUtil.getColumnIndexOrThrow(_cursor, "nickName");
      final int _cursorIndexOfAliasName = CursorUtil.getColumnIndexOrThrow(_cursor, "aliasName");
      final int _cursorIndexOfUserNickName = CursorUtil.getColumnIndexOrThrow(_cursor, "userNickName");
      final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
      final int _cursorIndexOfLetter = CursorUtil.getColumnIndexOrThrow(_cursor, "letter");
      final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
      final int _cursorIndexOfJoinTime = CursorUtil.getColumnIndexOrThrow(_cursor, "joinTime");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfUserState = CursorUtil.getColumnIndexOrThrow(_cursor, "userState");
      final int _cursorIndexOfUserManagerState = CursorUtil.getColumnIndexOrThrow(_cursor, "userManagerState");
      // The list is sized to the row count. An empty result gives an empty list, never null.
      final List<GroupMember> _result = new ArrayList<GroupMember>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final GroupMember _item = new GroupMember();
        _item.setUserId(_cursor.getLong(_cursorIndexOfUserId));
        _item.setGroupId(_cursor.getLong(_cursorIndexOfGroupId));
        // Nullable text columns are checked with isNull so that NULL reads back as null. The
        // numeric columns use getLong or getInt directly.
        _item.setNickName(_cursor.isNull(_cursorIndexOfNickName) ? null : _cursor.getString(_cursorIndexOfNickName));
        _item.setAliasName(_cursor.isNull(_cursorIndexOfAliasName) ? null : _cursor.getString(_cursorIndexOfAliasName));
        _item.setUserNickName(_cursor.isNull(_cursorIndexOfUserNickName) ? null : _cursor.getString(_cursorIndexOfUserNickName));
        _item.setIcon(_cursor.isNull(_cursorIndexOfIcon) ? null : _cursor.getString(_cursorIndexOfIcon));
        _item.setLetter(_cursor.isNull(_cursorIndexOfLetter) ? null : _cursor.getString(_cursorIndexOfLetter));
        _item.setGender(_cursor.getInt(_cursorIndexOfGender));
        _item.setJoinTime(_cursor.getLong(_cursorIndexOfJoinTime));
        _item.setState(_cursor.getInt(_cursorIndexOfState));
        _item.setUserState(_cursor.getInt(_cursorIndexOfUserState));
        _item.setUserManagerState(_cursor.getInt(_cursorIndexOfUserManagerState));
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cursor and query are both released in finally, so neither stays open if mapping a row
      // throws. The statement must not be used after this.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * No type converters are needed, because every column maps to a primitive or a String.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
