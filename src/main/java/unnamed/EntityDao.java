/*
 * Declares the save, list, page and delete operations for RecentChat rows, which a generated
 * subclass implements.
 */
package unnamed;

import com.solrerel.voice.projector.entity.RecentChat;

import java.util.List;

/**
 * Data access for the RecentChat table; RecentChatDao_Impl holds the SQL.
 */
public abstract class EntityDao {
    public abstract void save(RecentChat chat);

    /**
     * Newest first; the list is a java.util.ArrayList.
     */
    public abstract List<RecentChat> getAll();

    public abstract List<RecentChat> query(int offset, int limit);

    public abstract void delete(long uid, int type);
}
