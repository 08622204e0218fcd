/*
 * Tests the per-user database through DatabaseHolder's DAOs. Each test sets user ME and closes the
 * database, so the next DAO call opens ME's file fresh, and closes it afterwards. The tests cover
 * message status and paging, recent chats, group members, quick contacts, friend and group states,
 * switching between users' files and migrating a version-1 file. message builds and inserts one
 * message row so the message tests can set up rows in one line each.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.solrerel.voice.projector.entity.Group;
import com.solrerel.voice.projector.entity.GroupMember;
import com.solrerel.voice.projector.entity.QuickContact;
import com.solrerel.voice.projector.entity.RecentChat;
import com.solrerel.voice.projector.entity.User;
import com.solrerel.voice.projector.entity.UserFriend;
import com.solrerel.voice.projector.entity.UserGroup;
import com.solrerel.voice.projector.entity.VFMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    /**
     * The current user's id; the file name is built from it, as solrerel_8.db for user 8 shows.
     */
    private static final long ME = 7;

    @Before
    public void openMyDatabase() {
        AccountPrefs.getInstance().setUserId(ME);
        // Closing after setting the id makes the next DAO call open ME's database, not one left
        // over from an earlier test.
        DatabaseHolder.getInstance().closeDatabase();
    }

    @After
    public void closeDatabase() {
        DatabaseHolder.getInstance().closeDatabase();
    }

    private static VFMessage message(String sessionId, boolean mySent, long targetId, int payloadType, int status, long time) {
        VFMessage m = new VFMessage();
        m.setSessionId(sessionId);
        m.setMySent(mySent);
        m.setSourceId(mySent ? ME : targetId);
        m.setTargetId(targetId);
        m.setTargetType(1);
        m.setPayloadType(payloadType);
        m.setMessageStatus(status);
        m.setTimestamp(time);
        DatabaseHolder.getInstance().getMessageDao().insert(m);
        return m;
    }

    // last received: newest voice (6 or 81) that I did not send
    @Test
    public void lastReceivedIsNewestReceivedVoice() {
        MessageDao dao = DatabaseHolder.getInstance().getMessageDao();
        // On an empty table the result is null rather than an exception.
        assertNull(dao.getLastReceived());
        message("old-voice", false, 2, 81, 20, 100);
        message("voice", false, 2, 6, 20, 200);
        message("text", false, 2, 4, 20, 300);
        message("mine", true, 2, 6, 11, 400);
        // Received voice rows are old-voice (81, time 100) and voice (6, 200). The text at 300 is
        // not voice and mine at 400 is sent by me, so "voice" is the newest that counts.
        assertEquals("voice", dao.getLastReceived().getSessionId());
    }

    // status update, pending (my sending rows since a time, oldest first), unread and markAsRead
    @Test
    public void statusPendingAndUnread() {
        MessageDao dao = DatabaseHolder.getInstance().getMessageDao();
        message("p2", true, 2, 4, 10, 500);
        message("p1", true, 2, 4, 10, 300);
        message("too-old", true, 2, 4, 10, 50);
        message("sent", true, 2, 4, 11, 400);
        message("arrived", true, 2, 4, 13, 410);
        message("other-chat", true, 3, 4, 11, 420);
        message("received", false, 2, 4, 20, 430);
        // Pending means my rows with status 10 and time at least 100, oldest first: p1 (300)
        // before p2 (500). too-old (50) is left out.
        assertEquals(Arrays.asList("p1", "p2"), dao.getPendingSessionIds(100));
        dao.updateMessageStatus("p1", 11);
        assertEquals(11, dao.getMessageStatus("p1"));
        // An unknown session id gives status 0, not null or an exception.
        assertEquals(0, dao.getMessageStatus("none"));
        assertEquals(Collections.singletonList("p2"), dao.getPendingSessionIds(100));
        // Unread here are my rows to target 2 with status 11 or 13: sent, arrived and now p1. p2
        // is still 10, other-chat has target 3 and received is not mine. The list is sorted
        // because the query's order is not what is checked.
        List<String> unread = dao.getUnreadSessionIds(ME, 2, 1);
        Collections.sort(unread);
        assertEquals(Arrays.asList("arrived", "p1", "sent"), unread);
        dao.markAsRead(ME, 2, 1);
        assertTrue(dao.getUnreadSessionIds(ME, 2, 1).isEmpty());
        // markAsRead moves those rows to 14 and leaves the other chat and received rows untouched.
        assertEquals(14, dao.getMessageStatus("arrived"));
        assertEquals(11, dao.getMessageStatus("other-chat"));
        assertEquals(20, dao.getMessageStatus("received"));
        assertEquals("p2", dao.findMessage(ME, "p2").getSessionId());
        // The first argument must match the row's owner: ME finds p2, while 2 (its target) finds
        // nothing.
        assertNull(dao.findMessage(2, "p2"));
    }

    // newest first, paging, unread counts kept across saves, delete by (uid, type)
    @Test
    public void recentChats() {
        EntityDao dao = DatabaseHolder.getInstance().getRecentChatDao();
        dao.save(new RecentChat(1, 1, "a", 100, true, false));
        dao.save(new RecentChat(2, 1, "b", 300, false, false));
        dao.save(new RecentChat(1, 2, "c", 200, false, false));
        // Same uid and type as the first save, so it replaces that row and the content becomes a2.
        dao.save(new RecentChat(1, 1, "a2", 150, true, false));
        List<RecentChat> all = dao.getAll();
        assertTrue(all instanceof ArrayList);
        // Order is newest first: b (300), c (200), a2 (150). getAll also returns an ArrayList.
        assertEquals(Arrays.asList("b", "c", "a2"), contents(all));
        // Both saves of (1, 1) passed true, and the count is 2, so the unread count adds up across
        // saves rather than being reset.
        assertEquals(2, all.get(2).getUnreadCount1());
        // query(1, 2) skips one row and returns the next two, giving c and a2.
        assertEquals(Arrays.asList("c", "a2"), contents(dao.query(1, 2)));
        // Only the row with uid 1 and type 2 goes; a2, with the same uid but type 1, stays.
        dao.delete(1, 2);
        assertEquals(Arrays.asList("b", "a2"), contents(dao.getAll()));
    }

    private static List<String> contents(List<RecentChat> chats) {
        List<String> list = new ArrayList<>();
        for (RecentChat chat : chats) list.add(chat.getContent());
        return list;
    }

    // members are keyed by (group, user): found and removed by that pair only, also in a table made
    // from the hand-written schema
    @Test
    public void groupMembersByGroupAndUser() {
        // The table is recreated from GroupMember.CREATE_TABLE so the pair key is checked on that
        // schema too.
        DatabaseHolder.getInstance().getWritableDatabase().execSQL("DROP TABLE `GroupMember`");
        DatabaseHolder.getInstance().getWritableDatabase().execSQL(GroupMember.CREATE_TABLE);
        GroupMemberDao dao = DatabaseHolder.getInstance().getGroupMemberDao();
        dao.save(member(100, 1));
        dao.save(member(100, 2));
        dao.save(member(200, 1));
        assertNotNull(dao.findMember(100, 2));
        // The arguments are group then user, so swapping them finds nothing.
        assertNull(dao.findMember(1, 100));
        dao.delete(100, 1);
        assertNull(dao.findMember(100, 1));
        assertNotNull(dao.findMember(100, 2));
        assertNotNull(dao.findMember(200, 1));
        // Removes every member of group 100 and leaves group 200's single member.
        dao.deleteByGroupId(100);
        assertTrue(dao.findByGroup(100, 10).isEmpty());
        assertEquals(1, dao.findByGroup(200, 10).size());
    }

    private static GroupMember member(long groupId, long userId) {
        GroupMember m = new GroupMember();
        m.setGroupId(groupId);
        m.setUserId(userId);
        return m;
    }

    // a quick contact is found by its number (the synced list replaces the old one)
    @Test
    public void quickContactByNumber() {
        QuickContactDao dao = DatabaseHolder.getInstance().getQuickContactDao();
        // replaceAll drops the earlier list, so key code 9 from the first call is gone afterwards.
        dao.replaceAll(Arrays.asList(contact(1, 1, 10002), contact(9, 2, 20001)));
        dao.replaceAll(Arrays.asList(contact(2, 1, 10004), contact(3, 2, 20001)));
        // The number looked up is the key code: code 3 was saved with type 2 and id 20001.
        QuickContact c = dao.getByNumber(3);
        assertEquals(2, c.getKeyType());
        assertEquals(20001, c.getKeyId());
        assertEquals(10004, dao.getByNumber(2).getKeyId());
        assertNull(dao.getByNumber(9));
    }

    /**
     * Arguments are key code, key type and key id, in that order.
     */
    private static QuickContact contact(int code, int type, long id) {
        QuickContact c = new QuickContact();
        c.setKeyCode(code);
        c.setKeyType(type);
        c.setKeyId(id);
        return c;
    }

    // deleted or blacklisted friends, left or muting groups are reported; unknown ids are not
    @Test
    public void friendAndGroupStates() {
        UserDao users = DatabaseHolder.getInstance().getUserDao();
        users.insertUsers(friend(2), friend(3), friend(4));
        // A friend has state 1 and no block flag, so it is neither deleted nor blocked.
        assertFalse(users.isNotFriendOrBlocked(2));
        users.markFriendDeleted(3);
        users.setBlack2User(4, true);
        assertTrue(users.isNotFriendOrBlocked(3));
        assertTrue(users.isNotFriendOrBlocked(4));
        assertFalse(users.isNotFriendOrBlocked(2));
        // A uid with no row is not reported as not-a-friend.
        assertFalse(users.isNotFriendOrBlocked(99));
        users.setBlack2User(4, false);
        // Clearing the block makes user 4 a plain friend again.
        assertFalse(users.isNotFriendOrBlocked(4));

        GroupDao2 groups = DatabaseHolder.getInstance().getGroupDao();
        groups.insertGroups(group(10, 0), group(11, 0), group(12, 1));
        assertFalse(groups.isGroupUnavailable(10));
        assertFalse(groups.isMuted(10));
        groups.markGroupLeft(11);
        assertTrue(groups.isGroupUnavailable(11));
        assertFalse(groups.isGroupUnavailable(10));
        assertTrue(groups.isMuted(12));
        // Group 12 was stored with user state 1, which makes it muted and also unavailable.
        assertTrue(groups.isGroupUnavailable(12));
        // An unknown gid is not reported as unavailable.
        assertFalse(groups.isGroupUnavailable(99));
    }

    private static User friend(long uid) {
        User user = new User();
        user.setUid(uid);
        UserFriend f = new UserFriend();
        // State 1 is the friend state every helper-made user starts in.
        f.setState(1);
        user.setUserFriend(f);
        return user;
    }

    private static Group group(long gid, int myState) {
        Group group = new Group();
        group.setGid(gid);
        // Both the group's state and my membership state are 1. myState goes to userState, the
        // value that marks a group muted in friendAndGroupStates.
        group.setState(1);
        UserGroup ug = new UserGroup();
        ug.setState(1);
        ug.setUserState(myState);
        group.setUserGroup(ug);
        return group;
    }

    // each user id has its own file; switching back finds the first user's rows again
    @Test
    public void switchingUserOpensThatUsersFile() {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHolder.getInstance().getUserDao().insertUsers(friend(2));
        // Setting another id switches files without an explicit close: user 8 gets an empty
        // solrerel_8.db.
        AccountPrefs.getInstance().setUserId(8);
        assertNull(DatabaseHolder.getInstance().getUserDao().getUser(2));
        assertTrue(app.getDatabasePath("solrerel_8.db").exists());
        AccountPrefs.getInstance().setUserId(ME);
        // Back on ME, the first file is opened again with user 2 still in it.
        assertNotNull(DatabaseHolder.getInstance().getUserDao().getUser(2));
    }

    // a version-1 file (Group without groupState) opens as version 2 with groupState 1
    @Test
    public void versionOneFileMigrates() {
        Application app = RuntimeEnvironment.getApplication();
        AccountPrefs.getInstance().setUserId(9);
        // Any DAO query makes the holder create user 9's file at the current version before it is
        // edited by hand.
        DatabaseHolder.getInstance().getGroupDao().existsGroup(1);
        DatabaseHolder.getInstance().closeDatabase();
        SQLiteDatabase v1 = SQLiteDatabase.openDatabase(app.getDatabasePath("solrerel_9.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Dropping groupState and setting version 1 makes the file look like a version-1 database.
        // The inserted group row has no state value.
        v1.execSQL("ALTER TABLE `Group` DROP COLUMN groupState");
        v1.execSQL("INSERT INTO `Group` (gid, adminUserId, type, createTime, userGroupState, userState) VALUES (5, 1, 1, 0, 1, 0)");
        v1.setVersion(1);
        v1.close();
        GroupDao2 groups = DatabaseHolder.getInstance().getGroupDao();
        // Reopening through the holder runs the upgrade, which gives the old row groupState 1, so
        // the group counts as available.
        assertEquals(1, groups.getGroup(5).getState());
        assertFalse(groups.isGroupUnavailable(5));
    }
}
