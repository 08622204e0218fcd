/*
 * Implements MessageDao with Room. insert writes a whole VFMessage through an insertion adapter.
 * Status updates, deletes and markAsRead run as reusable prepared statements, each in its own
 * transaction that is marked successful only after the statement returns. Reads either take the
 * first row through queryMessage or collect session ids from column 0 through querySessionIds.
 * markAsRead and getUnreadSessionIds filter on the same sender, target, type and status values.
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

import com.solrerel.voice.projector.entity.VFMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room data access for the Message table (VFMessage rows). Status values are those of VFMessage:
 * 10 sending, 11 sent, 13 arrived, 14 listened.
 */
public final class MessageDaoImpl extends MessageDao {
  /**
   * The Room database on which every statement and transaction here runs.
   */
  public final RoomDatabase __db;

  /**
   * Binds the twelve columns of one message in the order of the INSERT column list.
   */
  public final EntityInsertionAdapter<VFMessage> __insertionAdapterOfVFMessage;

  /**
   * Reusable compiled statements. Each method acquires one, binds it, runs it in a transaction and
   * releases it in finally.
   */
  public final SharedSQLiteStatement __preparedStmtOfUpdateMessageStatus;

  public final SharedSQLiteStatement __preparedStmtOfDeleteBySessionId;

  public final SharedSQLiteStatement __preparedStmtOfMarkAsRead;

  public MessageDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVFMessage = new EntityInsertionAdapter<VFMessage>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE: a row with the same four key columns is overwritten.
        return "INSERT OR REPLACE INTO `Message` (`sessionId`,`mySent`,`targetId`,`sourceId`,`targetType`,`payloadType`,`messageStatus`,`content`,`duration`,`timestamp`,`offline`,`complete`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VFMessage value) {
        // sessionId is bound with bindString without a null check, so inserting a message with a
        // null session id throws.
        stmt.bindString(1, value.getSessionId());
        // Booleans are stored as 1 or 0, and queryMessage reads any nonzero value back as true.
        stmt.bindLong(2, value.isMySent() ? 1 : 0);
        stmt.bindLong(3, value.getTargetId());
        stmt.bindLong(4, value.getSourceId());
        stmt.bindLong(5, value.getTargetType());
        stmt.bindLong(6, value.getPayloadType());
        stmt.bindLong(7, value.getMessageStatus());
        // content is the only nullable text column; null is stored as SQL NULL.
        if (value.getContent() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getContent());
        }
        stmt.bindLong(9, value.getDuration());
        stmt.bindLong(10, value.getTimestamp());
        stmt.bindLong(11, value.isOffline() ? 1 : 0);
        stmt.bindLong(12, value.isComplete() ? 1 : 0);
      }
    };
    this.__preparedStmtOfUpdateMessageStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE Message SET messageStatus=? WHERE sessionId=?";
      }
    };
    this.__preparedStmtOfDeleteBySessionId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM Message WHERE sessionId=?";
      }
    };
    this.__preparedStmtOfMarkAsRead = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sent (11) and arrived (13) rows of my own in this chat become listened (14).
        return "UPDATE Message SET messageStatus=14 WHERE sourceId=? AND targetId=? AND targetType=? AND messageStatus IN (11,13)";
      }
    };
  }

  @Override
  public void insert(final VFMessage message) {
    // Fails fast if a suspending Room transaction is active, because this blocking call could not
    // join it.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfVFMessage.insert(message);
      // If insert throws, this line is skipped and endTransaction rolls the write back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateMessageStatus(final String sessionId, final int status) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateMessageStatus.acquire();
    // Status goes to the first placeholder and session id to the second, matching the SET then
    // WHERE order of the SQL.
    _stmt.bindLong(1, status);
    _stmt.bindString(2, sessionId);
    __db.beginTransaction();
    try {
      // Every row with this session id gets the new status. An unknown id changes nothing and does
      // not fail.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateMessageStatus.release(_stmt);
    }
  }

  @Override
  public int getMessageStatus(final String sessionId) {
    final String _sql = "SELECT messageStatus FROM Message WHERE sessionId=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, sessionId);
    __db.assertNotSuspendingTransaction();
    // If several rows share the session id, only the status of the first row is read.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // No row for this session gives 0.
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteBySessionId(final String sessionId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBySessionId.acquire();
    _stmt.bindString(1, sessionId);
    __db.beginTransaction();
    try {
      // Removes all rows with this session id, whether sent or received.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBySessionId.release(_stmt);
    }
  }

  @Override
  public VFMessage findMessage(final long sourceId, final String sessionId) {
    // LIMIT 1 without ORDER BY: when more than one row matches, the row returned is not fixed.
    final String _sql = "SELECT * FROM Message WHERE sourceId=? AND sessionId=? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, sourceId);
    _statement.bindString(2, sessionId);
    return queryMessage(_statement);
  }

  /**
   * My sent rows still sending (10) since the given time, oldest first.
   */
  @Override
  public List<String> getPendingSessionIds(final long sinceTime) {
    // Uses a strict greater-than. With sinceTime 1000, a row stamped 1000 is skipped and rows from
    // 1001 on come back earliest first.
    final String _sql = "SELECT sessionId FROM Message WHERE mySent=1 AND messageStatus=10 AND timestamp>? ORDER BY timestamp";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, sinceTime);
    return querySessionIds(_statement);
  }

  /**
   * Session ids of the rows markAsRead changes.
   */
  @Override
  public List<String> getUnreadSessionIds(final long myUid, final long targetId, final int type) {
    // Must keep the same WHERE clause as the markAsRead statement, so the ids match exactly the
    // rows it changes. Call this before markAsRead, because afterwards those rows are at status 14
    // and no longer match.
    final String _sql = "SELECT sessionId FROM Message WHERE sourceId=? AND targetId=? AND targetType=? AND messageStatus IN (11,13)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    _statement.bindLong(1, myUid);
    _statement.bindLong(2, targetId);
    _statement.bindLong(3, type);
    return querySessionIds(_statement);
  }

  @Override
  public void markAsRead(final long myUid, final long targetId, final int type) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAsRead.acquire();
    // myUid binds to sourceId, then targetId, then type binds to targetType, in SQL order.
    _stmt.bindLong(1, myUid);
    _stmt.bindLong(2, targetId);
    _stmt.bindLong(3, type);
    __db.beginTransaction();
    try {
      // Rows already at 14 or still at 10 are left alone, so a repeated call changes nothing more.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkAsRead.release(_stmt);
    }
  }

  /**
   * The newest received voice message (payload type 6 or 81), or null.
   */
  @Override
  public VFMessage getLastReceived() {
    // With no placeholders, acquire gets 0 arguments. Rows with equal timestamps leave the choice
    // among them open.
    final String _sql = "SELECT * FROM Message WHERE mySent=0 AND payloadType IN (6,81) ORDER BY timestamp DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return queryMessage(_statement);
  }

  private List<String> querySessionIds(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Reads column 0, the only selected column. An empty result gives an empty list, never null.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(_cursor.getString(0));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reads the first row of the query, or null when there is none.
   */
  private VFMessage queryMessage(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // An empty result returns null, and finally still closes the cursor and releases the
      // statement.
      if (!_cursor.moveToFirst()) {
        return null;
      }
      final VFMessage _result = new VFMessage();
      // Each column index is looked up by name for this single row; a missing column throws
      // IllegalArgumentException.
      _result.setSessionId(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId")));
      // Integer flags become booleans by comparing with 0.
      _result.setMySent(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "mySent")) != 0);
      _result.setTargetId(_cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "targetId")));
      _result.setSourceId(_cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId")));
      _result.setTargetType(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "targetType")));
      _result.setPayloadType(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "payloadType")));
      _result.setMessageStatus(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "messageStatus")));
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      _result.setContent(_cursor.isNull(_cursorIndexOfContent) ? null : _cursor.getString(_cursorIndexOfContent));
      _result.setDuration(_cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "duration")));
      _result.setTimestamp(_cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp")));
      _result.setOffline(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "offline")) != 0);
      _result.setComplete(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "complete")) != 0);
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * No type converters are needed, because all columns are primitives or String.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
