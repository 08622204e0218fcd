/*
 * Lists the Group table operations a subclass implements, all keyed by group id. They cover
 * lookup, bulk insert, the left, muted and unavailable checks, and a stored initial name.
 */
package unnamed;

import com.solrerel.voice.projector.entity.Group;

/**
 * Data access for the Group table; GroupDao holds the SQL.
 */
public abstract class GroupDao2 {
    public abstract Group getGroup(long gid);

    public abstract void insertGroups(Group... groups);

    public abstract boolean isGroupUnavailable(long gid);

    public abstract boolean isMuted(long gid);

    public abstract void markGroupLeft(long gid);

    public abstract void markAllGroupsLeft();

    public abstract boolean existsGroup(long gid);

    public abstract String getInitialName(long gid);

    public abstract void updateInitialName(long gid, String initialName);
}
