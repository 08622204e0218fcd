/*
 * Abstract GroupMember operations keyed by group id and user id; GroupMemberDao_Impl implements
 * them with Room.
 */
package unnamed;

import com.solrerel.voice.projector.entity.GroupMember;

import java.util.List;

/**
 * Data access for the GroupMember table; GroupMemberDao_Impl holds the SQL.
 */
public abstract class GroupMemberDao {
    public abstract void save(GroupMember member);

    public abstract GroupMember findMember(long groupId, long userId);

    public abstract List<GroupMember> findByGroup(long groupId, int limit);

    public abstract void deleteByGroupId(long groupId);

    public abstract void delete(long groupId, long userId);
}
