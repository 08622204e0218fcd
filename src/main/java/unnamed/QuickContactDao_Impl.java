/*
 * Implements QuickContactDao on Room. Writes use one INSERT OR REPLACE adapter and one shared
 * DELETE statement. Every read goes through queryList, which maps columns by name into new
 * QuickContact objects and always closes the cursor and releases the query. replaceAll puts the
 * delete and the insert in one transaction, so a failed insert also undoes the delete.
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

import com.solrerel.voice.projector.entity.QuickContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room data access for the QuickContact table. Columns code, targetType and targetId hold the
 * fields keyCode, keyType and keyId.
 */
public final class QuickContactDao_Impl extends QuickContactDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<QuickContact> __insertionAdapterOfQuickContact;

  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * The statements are built once per DAO; a SharedSQLiteStatement reuses one compiled statement
   * while no one else holds it.
   */
  public QuickContactDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfQuickContact = new EntityInsertionAdapter<QuickContact>(__db) {
      @Override
      public String createQuery() {
        // A row that conflicts on a unique key is replaced rather than rejected.
        return "INSERT OR REPLACE INTO `QuickContact` (`code`,`targetType`,`targetId`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, QuickContact value) {
        // The bind positions must follow the column order in the INSERT above.
        stmt.bindLong(1, value.getKeyCode());
        stmt.bindLong(2, value.getKeyType());
        stmt.bindLong(3, value.getKeyId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM QuickContact";
      }
    };
  }

  /**
   * The synced list replaces the whole table in one transaction.
   */
  @Override
  public void replaceAll(final List<QuickContact> contacts) {
    // Room refuses this blocking call when it is made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls back
      // the delete, so the old contacts remain.
      _stmt.executeUpdateDelete();
      __insertionAdapterOfQuickContact.insert(contacts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released only after the transaction ends, so it returns to reuse in every
      // case.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * All quick contacts in the order of their codes.
   */
  @Override
  public List<QuickContact> getAll() {
    return queryList(RoomSQLiteQuery.acquire("SELECT * FROM QuickContact ORDER BY code", 0));
  }

  /**
   * The contact on the given code, or null.
   */
  @Override
  public QuickContact getByNumber(final int code) {
    // If several rows share a code, the first one read is returned.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM QuickContact WHERE code=?", 1);
    _statement.bindLong(1, code);
    final List<QuickContact> _list = queryList(_statement);
    return _list.isEmpty() ? null : _list.get(0);
  }

  private List<QuickContact> queryList(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    // No cursor copy and no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are resolved by name once per query and throw if a column is missing.
      final int _cursorIndexOfKeyCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfKeyType = CursorUtil.getColumnIndexOrThrow(_cursor, "targetType");
      final int _cursorIndexOfKeyId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
      final List<QuickContact> _result = new ArrayList<QuickContact>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final QuickContact _item = new QuickContact();
        _item.setKeyCode(_cursor.getInt(_cursorIndexOfKeyCode));
        _item.setKeyType(_cursor.getInt(_cursorIndexOfKeyType));
        _item.setKeyId(_cursor.getLong(_cursorIndexOfKeyId));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Runs even when mapping throws. The pooled query must be released exactly once, so callers
      // must not reuse the statement they passed in.
      _statement.release();
    }
  }

  /**
   * This DAO needs no type converters.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
