/*
 * Abstract access to stored users: fetch one by uid, insert from varargs or a list, check whether
 * a uid is neither friend nor blocked, and update the deleted flag (for one uid or all friends)
 * and the setBlack2User state.
 */
package unnamed;

import com.solrerel.voice.projector.entity.User;

import java.util.List;

/**
 * Data access for the User table; UserDao_Impl holds the SQL.
 */
public abstract class UserDao {
    public abstract User getUser(long uid);

    public abstract void insertUsers(User... users);

    public abstract void insertUserList(List<User> users);

    public abstract boolean isNotFriendOrBlocked(long uid);

    public abstract void markFriendDeleted(long uid);

    public abstract void markAllFriendsDeleted();

    public abstract void setBlack2User(long uid, boolean state);
}
