/*
 * Checks how MainFragment's two lists bind their rows once data arrives by the app's own paths.
 * The recent-chat test seeds users, groups and chats in the database, sets a reply target and
 * sends the list-update broadcast. The new-friend test pushes parsed users into the shared
 * MainViewModel. Both then idle the main looper so the posted updates reach the adapters. Each
 * test then creates and binds holders by hand and reads their views, so no layout pass is needed.
 */
package com.solrerel.voice.projector.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.solrerel.voice.projector.entity.Group;
import com.solrerel.voice.projector.entity.RecentChat;
import com.solrerel.voice.projector.entity.User;
import com.solrerel.voice.projector.tv.R;
import com.solrerel.voice.projector.utils.BaseViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import unnamed.AccountPrefs;
import unnamed.BroadcastSender;
import unnamed.DatabaseHolder;
import unnamed.JsonUtils;
import unnamed.MessageSender;
import unnamed.TestRig;

/** Rows of MainFragment's lists as its adapters bind them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class MainFragmentRowsTest {
    /**
     * Rebuilt for each test after the shared state is reset, so lists start empty.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        // Reset first, so database and preferences from an earlier test do not leak into the
        // lists.
        TestRig.reset();
        // A user id is set before the activity starts, because the database the fragment reads
        // belongs to that user.
        AccountPrefs.getInstance().setUserId(1001);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @SuppressWarnings("unchecked")
    private RecyclerView.Adapter<BaseViewHolder> adapterOf(int listId) {
        // The unchecked cast holds because both lists bind BaseViewHolder rows; a missing view or
        // adapter fails here with an exception rather than an assertion.
        return (RecyclerView.Adapter<BaseViewHolder>) ((RecyclerView) activity.findViewById(listId)).getAdapter();
    }

    private static String text(BaseViewHolder holder, int id) {
        // Fails with a ClassCastException if the id names a view that is not a TextView.
        return ((TextView) holder.getView(id)).getText().toString();
    }

    @Test
    public void recentChatRowsShowUserAndGroupNamesAndTheReplyTarget() {
        // One known user and two groups, one of them without a name, so the row must fall back to
        // the placeholder the test expects.
        User user = new User();
        user.setUid(2001);
        user.setNickName("小明");
        DatabaseHolder.getInstance().getUserDao().insertUsers(user);
        Group named = new Group();
        named.setGid(3001);
        named.setName("一家人");
        Group unnamed = new Group();
        unnamed.setGid(3002);
        DatabaseHolder.getInstance().getGroupDao().insertGroups(named, unnamed);
        // Ids 2001 and 3001/3002 match the user and groups above, and the second argument is 1 for
        // the user and 2 for the groups. The times 3000, 2000, 1000 give the row order the
        // assertions expect: newest first.
        DatabaseHolder.getInstance().getRecentChatDao().save(new RecentChat(2001, 1, "你好", 3000, false, false));
        DatabaseHolder.getInstance().getRecentChatDao().save(new RecentChat(3001, 2, "[语音]", 2000, false, false));
        DatabaseHolder.getInstance().getRecentChatDao().save(new RecentChat(3002, 2, "[语音]", 1000, false, false));
        // Only the chat with type 2 and id 3001 is the reply target, so only its row shows the
        // mic.
        MessageSender.setReplyTarget(2, 3001);
        // The broadcast makes the list reload, and idling the main looper lets that posted work
        // run before the adapter is read.
        BroadcastSender.send("com.solrerel.voice.ACTION_UPDATE_RECENT_CHAT_LIST");
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.rv_recent_chats);
        RecyclerView.Adapter<BaseViewHolder> adapter = adapterOf(R.id.rv_recent_chats);
        assertEquals(3, adapter.getItemCount());
        String[] names = {"小明", "一家人", "未命名群组"};
        int[] mic = {View.GONE, View.VISIBLE, View.GONE};
        for (int i = 0; i < 3; i++) {
            // A fresh holder per row, so each row's visibility comes from its own bind alone.
            BaseViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            assertEquals(names[i], text(holder, R.id.tv_nickname));
            // Row 0 has the same id space as no reply target, and row 2 is a group but not the
            // chosen one, so both must hide the mic.
            assertEquals("mic of row " + i, mic[i], holder.getView(R.id.iv_mic).getVisibility());
        }
    }

    @Test
    public void newFriendRowsShowEachStateInItsColour() {
        // Four applications: states 0, 0, 1 and 2, the first two told apart only by applyType 2
        // and 1. The last two have empty apply info, which must show as empty text.
        String json = "[{\"uid\":4001,\"nickName\":\"小红\",\"userFriend\":{\"state\":0,\"applyType\":2,\"applyInfo\":\"加个好友吧\"}},"
                + "{\"uid\":4002,\"nickName\":\"老王\",\"userFriend\":{\"state\":0,\"applyType\":1,\"applyInfo\":\"我是老王\"}},"
                + "{\"uid\":4003,\"nickName\":\"小李\",\"userFriend\":{\"state\":1,\"applyType\":2,\"applyInfo\":\"\"}},"
                + "{\"uid\":4004,\"nickName\":\"小张\",\"userFriend\":{\"state\":2,\"applyType\":2,\"applyInfo\":\"\"}}]";
        MainViewModel model = new ViewModelProvider(activity).get(MainViewModel.class);
        // The value is set on the activity's shared view model, the one the fragment observes; a
        // copy in a new ArrayList is posted. Idling then delivers it.
        model.getUsersLiveData().setValue(new ArrayList<>(JsonUtils.fromJsonList(json, User.class)));
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.rv_new_friend);
        RecyclerView.Adapter<BaseViewHolder> adapter = adapterOf(R.id.rv_new_friend);
        assertEquals(4, adapter.getItemCount());
        int grey = ContextCompat.getColor(activity, androidx.appcompat.R.color.material_grey_600);
        int highlight = ContextCompat.getColor(activity, R.color.colorPrimaryVariant);
        String[] names = {"小红", "老王", "小李", "小张"};
        String[] infos = {"加个好友吧", "我是老王", "", ""};
        int[] states = {R.string.new_friend_untreated, R.string.new_friend_wait_validation,
                R.string.new_friend_has_added, R.string.new_friend_has_refused};
        // Only the untreated application (state 0, applyType 2) is highlighted; the other three
        // use grey.
        int[] colours = {highlight, grey, grey, grey};
        // one holder for all rows, as a recycled one is bound again
        BaseViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(0));
        for (int i = 0; i < 4; i++) {
            adapter.bindViewHolder(holder, i);
            assertEquals(names[i], text(holder, R.id.tv_nickname));
            assertEquals(infos[i], text(holder, R.id.tv_apply_info));
            assertEquals(activity.getString(states[i]), text(holder, R.id.tv_apply_state));
            // Because the same holder is rebound, row 1 reading grey proves the bind sets the
            // colour every time rather than keeping row 0's highlight.
            assertEquals("colour of row " + i, colours[i], ((TextView) holder.getView(R.id.tv_apply_state)).getCurrentTextColor());
        }
    }
}
