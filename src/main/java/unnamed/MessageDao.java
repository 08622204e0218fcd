/*
 * Abstract message operations: insert, status read and update by session id, delete, single
 * lookup, lists of pending or unread session ids, mark as read, and the latest received message.
 * MessageDaoImpl supplies the Room queries.
 */
package unnamed;

import com.solrerel.voice.projector.entity.VFMessage;

import java.util.List;

/**
 * Data access for the Message table (VFMessage rows); MessageDaoImpl holds the SQL.
 */
public abstract class MessageDao {
    public abstract void insert(VFMessage message);

    public abstract void updateMessageStatus(String sessionId, int status);

    public abstract int getMessageStatus(String sessionId);

    public abstract void deleteBySessionId(String sessionId);

    public abstract VFMessage findMessage(long sourceId, String sessionId);

    public abstract List<String> getPendingSessionIds(long sinceTime);

    public abstract List<String> getUnreadSessionIds(long myUid, long targetId, int type);

    public abstract void markAsRead(long myUid, long targetId, int type);

    public abstract VFMessage getLastReceived();
}
