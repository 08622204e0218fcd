/*
 * Room access for RecentChat rows keyed by uid and type. save carries the stored unread counters
 * into the new row. getAll and query read newest first, and delete removes one chat. All reads go
 * through queryList, which maps each column by name.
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

import com.solrerel.voice.projector.entity.RecentChat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room data access for the RecentChat table, one row per chat partner (uid and type).
 */
public final class RecentChatDao_Impl extends EntityDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<RecentChat> __insertionAdapterOfRecentChat;

  public final SharedSQLiteStatement __preparedStmtOfDelete;

  public RecentChatDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRecentChat = new EntityInsertionAdapter<RecentChat>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE rewrites the whole row, which is why save reads the old counters
        // first.
        return "INSERT OR REPLACE INTO `RecentChat` (`uid`,`type`,`content`,`timestamp`,`unreadCount1`,`unreadCount2`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RecentChat value) {
        stmt.bindLong(1, value.getUid());
        stmt.bindLong(2, value.getType());
        // Content may be null and is bound as SQL NULL.
        if (value.getContent() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getContent());
        }
        stmt.bindLong(4, value.getTimestamp());
        stmt.bindLong(5, value.getUnreadCount1());
        stmt.bindLong(6, value.getUnreadCount2());
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM RecentChat WHERE uid=? AND type=?";
      }
    };
  }

  /**
   * Inserts or replaces the chat's row. The unread counts of an existing row are kept, and each
   * add flag counts one more.
   */
  @Override
  public void save(final RecentChat chat) {
    // Example: the stored row has counts 3 and 0, and chat has addUnreadCount1 true and
    // addUnreadCount2 false, so 4 and 0 are written. With no stored row, the counts already in
    // chat are the base.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT unreadCount1, unreadCount2 FROM RecentChat WHERE uid=? AND type=?", 2);
    _statement.bindLong(1, chat.getUid());
    _statement.bindLong(2, chat.getType());
    __db.assertNotSuspendingTransaction();
    // Reading the old counts and writing the new row happen inside one transaction.
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        // moveToFirst is false when the chat has no row yet, and chat then keeps its own counts.
        if (_cursor.moveToFirst()) {
          chat.setUnreadCount1(_cursor.getInt(0));
          chat.setUnreadCount2(_cursor.getInt(1));
        }
      } finally {
        _cursor.close();
        // The select is released right after the read, before the insert runs.
        _statement.release();
      }
      chat.setUnreadCount1(chat.getUnreadCount1() + (chat.isAddUnreadCount1() ? 1 : 0));
      chat.setUnreadCount2(chat.getUnreadCount2() + (chat.isAddUnreadCount2() ? 1 : 0));
      // Without the copied counts, the replace would overwrite the stored ones with whatever chat
      // held.
      __insertionAdapterOfRecentChat.insert(chat);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<RecentChat> getAll() {
    return queryList(RoomSQLiteQuery.acquire("SELECT * FROM RecentChat ORDER BY timestamp DESC", 0));
  }

  /**
   * A page of the chats, newest first.
   */
  @Override
  public List<RecentChat> query(final int offset, final int limit) {
    // LIMIT is bound first and OFFSET second, the reverse of the argument order. Example: offset
    // 20, limit 10 returns the 21st to 30th newest chats.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM RecentChat ORDER BY timestamp DESC LIMIT ? OFFSET ?", 2);
    _statement.bindLong(1, limit);
    _statement.bindLong(2, offset);
    return queryList(_statement);
  }

  @Override
  public void delete(final long uid, final int type) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    _stmt.bindLong(1, uid);
    _stmt.bindLong(2, type);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  /**
   * Reads every row of the query into a java.util.ArrayList (callers cast to it).
   */
  private List<RecentChat> queryList(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfUnreadCount1 = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadCount1");
      final int _cursorIndexOfUnreadCount2 = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadCount2");
      final ArrayList<RecentChat> _result = new ArrayList<RecentChat>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final RecentChat _item = new RecentChat();
        _item.setUid(_cursor.getLong(_cursorIndexOfUid));
        _item.setType(_cursor.getInt(_cursorIndexOfType));
        // A NULL content column is read back as null rather than as a string.
        _item.setContent(_cursor.isNull(_cursorIndexOfContent) ? null : _cursor.getString(_cursorIndexOfContent));
        _item.setTimestamp(_cursor.getLong(_cursorIndexOfTimestamp));
        _item.setUnreadCount1(_cursor.getInt(_cursorIndexOfUnreadCount1));
        _item.setUnreadCount2(_cursor.getInt(_cursorIndexOfUnreadCount2));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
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
