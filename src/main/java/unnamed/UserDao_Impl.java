/*
 * Stores and reads User rows in a Room database, flattening each user's optional UserFriend into
 * eight extra columns of the same table. Writes go through one INSERT OR REPLACE adapter or
 * through reusable single-statement UPDATEs, each run inside its own transaction and handed back
 * for reuse afterwards. Reads build a pooled query per call, map the first cursor row back to a
 * User, and rebuild the UserFriend only when some friend column holds a value. The null-to-NULL
 * rules in the insert binding and the all-NULL check in getUser must stay in step.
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

import com.solrerel.voice.projector.entity.User;
import com.solrerel.voice.projector.entity.UserFriend;

import java.util.Collections;
import java.util.List;

public final class UserDao_Impl extends UserDao {
  /**
   * Database all statements run against; each write method below wraps its statement in its own
   * transaction.
   */
  public final RoomDatabase __db;

  /**
   * Holds the 17-column insert; its insert methods bind and execute it once per user.
   */
  public final EntityInsertionAdapter<User> __insertionAdapterOfUser;

  /**
   * Each shared statement hands out one compiled UPDATE for reuse, so every method that acquires
   * one must release it afterwards.
   */
  public final SharedSQLiteStatement __preparedStmtOfMarkAllFriendsDeleted;

  public final SharedSQLiteStatement __preparedStmtOfMarkFriendDeleted;

  /**
   * From here on, each UPDATE takes the new value as its first argument and the uid as its second.
   */
  public final SharedSQLiteStatement __preparedStmtOfUpdateAliasName;

  public final SharedSQLiteStatement __preparedStmtOfUpdateBlack2Friend;

  public final SharedSQLiteStatement __preparedStmtOfUpdateBlack2User;

  public final SharedSQLiteStatement __preparedStmtOfUpdateFriendState;

  public final SharedSQLiteStatement __preparedStmtOfUpdateTopSet;

  public final SharedSQLiteStatement __preparedStmtOfUpdateMsgTipSet;

  /**
   * Only creates the statement objects; the SQL text of each is compiled when a method first
   * acquires it.
   */
  public UserDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUser = new EntityInsertionAdapter<User>(__db) {
      @Override
      public String createQuery() {
        // A row that conflicts on a unique key is deleted and replaced, so re-inserting a user
        // overwrites all 17 columns, including setting the friend columns to NULL when userFriend
        // is null.
        return "INSERT OR REPLACE INTO `User` (`uid`,`nmId`,`phoneNum`,`nickName`,`signature`,`icon`,`letter`,`gender`,`userState`,`aliasName`,`applyInfo`,`friendState`,`applyType`,`black2Friend`,`black2User`,`topSet`,`msgTipSet`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        // Placeholder indexes are 1-based and follow the column list above, e.g. index 9 takes
        // getState into userState; nullable strings are bound as NULL rather than skipped.
        stmt.bindLong(1, value.getUid());
        if (value.getNmId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getNmId());
        }
        if (value.getPhoneNum() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPhoneNum());
        }
        if (value.getNickName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getNickName());
        }
        if (value.getSignature() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSignature());
        }
        if (value.getIcon() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getIcon());
        }
        if (value.getLetter() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getLetter());
        }
        stmt.bindLong(8, value.getGender());
        stmt.bindLong(9, value.getState());
        // The friend fields live in the same row, so a user without a UserFriend still fills
        // columns 10 to 17.
        final UserFriend _tmpUserFriend = value.getUserFriend();
        if (_tmpUserFriend != null) {
          if (_tmpUserFriend.getAliasName() == null) {
            stmt.bindNull(10);
          } else {
            stmt.bindString(10, _tmpUserFriend.getAliasName());
          }
          if (_tmpUserFriend.getApplyInfo() == null) {
            stmt.bindNull(11);
          } else {
            stmt.bindString(11, _tmpUserFriend.getApplyInfo());
          }
          stmt.bindLong(12, _tmpUserFriend.getState());
          stmt.bindLong(13, _tmpUserFriend.getApplyType());
          final int _tmp;
          // Booleans are stored as 1 for true and 0 for false; getUser reverses this by treating
          // any non-zero value as true.
          _tmp = _tmpUserFriend.isBlack2Friend() ? 1 : 0;
          stmt.bindLong(14, _tmp);
          final int _tmp_1;
          _tmp_1 = _tmpUserFriend.isBlack2User() ? 1 : 0;
          stmt.bindLong(15, _tmp_1);
          final int _tmp_2;
          _tmp_2 = _tmpUserFriend.isTopSet() ? 1 : 0;
          stmt.bindLong(16, _tmp_2);
          final int _tmp_3;
          _tmp_3 = _tmpUserFriend.isMsgTipSet() ? 1 : 0;
          stmt.bindLong(17, _tmp_3);
        } else {
          // All eight friend columns become NULL, which is the exact case where getUser returns a
          // null userFriend.
          stmt.bindNull(10);
          stmt.bindNull(11);
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
          stmt.bindNull(15);
          stmt.bindNull(16);
          stmt.bindNull(17);
        }
      }
    };
    // No WHERE clause, so every row gets friendState 3, including rows that never held friend
    // data.
    this.__preparedStmtOfMarkAllFriendsDeleted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE User SET friendState=3";
        return _query;
      }
    };
    this.__preparedStmtOfMarkFriendDeleted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Same value as markAllFriendsDeleted, limited to one uid.
        final String _query = "UPDATE User SET friendState=3 WHERE uid=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateAliasName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE User SET aliasName=? WHERE uid=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateBlack2Friend = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE User SET black2Friend=? WHERE uid=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateBlack2User = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE User SET black2User=? WHERE uid=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateFriendState = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE User SET friendState=? WHERE uid=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateTopSet = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE User SET topSet=? WHERE uid=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateMsgTipSet = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE User SET msgTipSet=? WHERE uid=?";
        return _query;
      }
    };
  }

  @Override
  public boolean isNotFriendOrBlocked(final long uid) {
    // SQLite evaluates the expression to 1 or 0: friendState 1 with black2User 0 gives 0 (false),
    // friendState 2 gives 1, and friendState 1 with black2User 1 gives 1.
    final String _sql = "SELECT friendState!=1 OR black2User FROM User WHERE uid=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, uid);
    // Room's check that this blocking call is not made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // false skips copying the cursor into memory, and null means the query has no cancellation
    // signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      if (_cursor.moveToFirst()) {
        final boolean _result;
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
        return _result;
      } else {
        // An unknown uid also yields false, the same answer as for a friend who is not blocked.
        return false;
      }
    } finally {
      // Closing and releasing in finally returns the pooled query even when reading the row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void markAllFriendsDeleted() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction starts; endTransaction commits only if
    // setTransactionSuccessful was reached, so a failed update is rolled back.
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAllFriendsDeleted.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after the transaction ends so the shared statement can be handed out again.
      __preparedStmtOfMarkAllFriendsDeleted.release(_stmt);
    }
  }

  @Override
  public void markFriendDeleted(final long uid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkFriendDeleted.acquire();
    int _argIndex = 1;
    // The uid fills the sole placeholder; a uid with no row changes nothing and raises no error.
    _stmt.bindLong(_argIndex, uid);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkFriendDeleted.release(_stmt);
    }
  }

  @Override
  public User getUser(final long uid) {
    final String _sql = "SELECT * FROM User WHERE uid=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, uid);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so the order of SELECT * does not matter; a missing column
      // throws instead of returning -1.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfNmId = CursorUtil.getColumnIndexOrThrow(_cursor, "nmId");
      final int _cursorIndexOfPhoneNum = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneNum");
      final int _cursorIndexOfNickName = CursorUtil.getColumnIndexOrThrow(_cursor, "nickName");
      final int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "signature");
      final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
      final int _cursorIndexOfLetter = CursorUtil.getColumnIndexOrThrow(_cursor, "letter");
      final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
      final int _cursorIndexOfUserState = CursorUtil.getColumnIndexOrThrow(_cursor, "userState");
      final int _cursorIndexOfAliasName = CursorUtil.getColumnIndexOrThrow(_cursor, "aliasName");
      final int _cursorIndexOfApplyInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "applyInfo");
      final int _cursorIndexOfFriendState = CursorUtil.getColumnIndexOrThrow(_cursor, "friendState");
      final int _cursorIndexOfApplyType = CursorUtil.getColumnIndexOrThrow(_cursor, "applyType");
      final int _cursorIndexOfBlack2Friend = CursorUtil.getColumnIndexOrThrow(_cursor, "black2Friend");
      final int _cursorIndexOfBlack2User = CursorUtil.getColumnIndexOrThrow(_cursor, "black2User");
      final int _cursorIndexOfTopSet = CursorUtil.getColumnIndexOrThrow(_cursor, "topSet");
      final int _cursorIndexOfMsgTipSet = CursorUtil.getColumnIndexOrThrow(_cursor, "msgTipSet");
      final User _result;
      // Only the first row is read; with no matching uid the method returns null.
      if(_cursor.moveToFirst()) {
        final UserFriend _tmpUserFriend;
        // A UserFriend is built when at least one of its eight columns is non-NULL; when all are
        // NULL, as insert writes for a null userFriend, the user gets null.
        if (! (_cursor.isNull(_cursorIndexOfAliasName) && _cursor.isNull(_cursorIndexOfApplyInfo) && _cursor.isNull(_cursorIndexOfFriendState) && _cursor.isNull(_cursorIndexOfApplyType) && _cursor.isNull(_cursorIndexOfBlack2Friend) && _cursor.isNull(_cursorIndexOfBlack2User) && _cursor.isNull(_cursorIndexOfTopSet) && _cursor.isNull(_cursorIndexOfMsgTipSet))) {
          _tmpUserFriend = new UserFriend();
          if (_cursor.isNull(_cursorIndexOfAliasName)) {
            _tmpUserFriend.setAliasName(null);
          } else {
            _tmpUserFriend.setAliasName(_cursor.getString(_cursorIndexOfAliasName));
          }
          if (_cursor.isNull(_cursorIndexOfApplyInfo)) {
            _tmpUserFriend.setApplyInfo(null);
          } else {
            _tmpUserFriend.setApplyInfo(_cursor.getString(_cursorIndexOfApplyInfo));
          }
          // The two integer fields are copied straight from the cursor, while the string fields
          // above map NULL to null.
          _tmpUserFriend.setState(_cursor.getInt(_cursorIndexOfFriendState));
          _tmpUserFriend.setApplyType(_cursor.getInt(_cursorIndexOfApplyType));
          final boolean _tmp;
          final int _tmp_1;
          // Each flag column turns back into a boolean as non-zero means true, so 1 gives true and
          // 0 gives false.
          _tmp_1 = _cursor.getInt(_cursorIndexOfBlack2Friend);
          _tmp = _tmp_1 != 0;
          _tmpUserFriend.setBlack2Friend(_tmp);
          final boolean _tmp_2;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfBlack2User);
          _tmp_2 = _tmp_3 != 0;
          _tmpUserFriend.setBlack2User(_tmp_2);
          final boolean _tmp_4;
          final int _tmp_5;
          _tmp_5 = _cursor.getInt(_cursorIndexOfTopSet);
          _tmp_4 = _tmp_5 != 0;
          _tmpUserFriend.setTopSet(_tmp_4);
          final boolean _tmp_6;
          final int _tmp_7;
          _tmp_7 = _cursor.getInt(_cursorIndexOfMsgTipSet);
          _tmp_6 = _tmp_7 != 0;
          _tmpUserFriend.setMsgTipSet(_tmp_6);
        }  else  {
          _tmpUserFriend = null;
        }
        // The uid, gender and userState are copied without NULL checks; the six string columns map
        // NULL to null.
        _result = new User();
        _result.setUid(_cursor.getLong(_cursorIndexOfUid));
        if (_cursor.isNull(_cursorIndexOfNmId)) {
          _result.setNmId(null);
        } else {
          _result.setNmId(_cursor.getString(_cursorIndexOfNmId));
        }
        if (_cursor.isNull(_cursorIndexOfPhoneNum)) {
          _result.setPhoneNum(null);
        } else {
          _result.setPhoneNum(_cursor.getString(_cursorIndexOfPhoneNum));
        }
        if (_cursor.isNull(_cursorIndexOfNickName)) {
          _result.setNickName(null);
        } else {
          _result.setNickName(_cursor.getString(_cursorIndexOfNickName));
        }
        if (_cursor.isNull(_cursorIndexOfSignature)) {
          _result.setSignature(null);
        } else {
          _result.setSignature(_cursor.getString(_cursorIndexOfSignature));
        }
        if (_cursor.isNull(_cursorIndexOfIcon)) {
          _result.setIcon(null);
        } else {
          _result.setIcon(_cursor.getString(_cursorIndexOfIcon));
        }
        if (_cursor.isNull(_cursorIndexOfLetter)) {
          _result.setLetter(null);
        } else {
          _result.setLetter(_cursor.getString(_cursorIndexOfLetter));
        }
        _result.setGender(_cursor.getInt(_cursorIndexOfGender));
        _result.setState(_cursor.getInt(_cursorIndexOfUserState));
        _result.setUserFriend(_tmpUserFriend);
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
  public void insertUserList(final List<User> users) {
    __db.assertNotSuspendingTransaction();
    // One transaction wraps the whole list, so if any insert throws, none of the users are kept;
    // an empty list commits an empty transaction.
    __db.beginTransaction();
    try {
      __insertionAdapterOfUser.insert(users);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertUsers(final User... users) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same transaction handling as insertUserList, taking the users as varargs instead of a
      // list.
      __insertionAdapterOfUser.insert(users);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void setBlack2User(final long uid, final boolean state) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBlack2User.acquire();
    int _argIndex = 1;
    final int _tmp;
    // true binds 1 and false binds 0 to the first placeholder, the black2User value.
    _tmp = state ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    // The uid goes to the second placeholder; e.g. setBlack2User(7, true) runs UPDATE User SET
    // black2User=1 WHERE uid=7.
    _argIndex = 2;
    _stmt.bindLong(_argIndex, uid);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateBlack2User.release(_stmt);
    }
  }

  /**
   * Returns an empty list because every column is bound and read here with plain long, string or
   * 0/1 mappings, so no type converters are needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
