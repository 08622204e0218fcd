/*
 * Tests MainActivity under Robolectric with native graphics on a 960 by 540 landscape screen,
 * reaching it as users do: through QRCodeLoginActivity with a stored login. setUp adds user 10005
 * and an apply from it to the seed, then grants phone, audio and notification permissions and
 * overlay drawing. It waits until MainActivity is found, the chat server has answered two syncs,
 * and group 20001 and the peer are in the database. Tests click views by id, find list rows by
 * nickname and check the IM server's data, the chat link, prefs and dialogs.
 * StandIns.ViewModelFactoryPerApp is installed as a shadow, with androidx.lifecycle instrumented.
 */
package com.solrerel.voice.projector.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solrerel.voice.network.Payload.NewmineMsg;
import com.solrerel.voice.projector.StandIns;
import com.solrerel.voice.projector.database.db.MyDatabase;
import com.solrerel.voice.projector.service.NetWorkerService;
import com.solrerel.voice.projector.tv.R;
import com.solrerel.voice.stubs.ImStandIn;
import com.solrerel.voice.stubs.PeerClient;
import com.solrerel.voice.stubs.StandInData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import unnamed.AccountPrefs;
import unnamed.DatabaseHolder;
import unnamed.MessageSender;
import unnamed.UpdateManager;

/** The main screen, reached as the program reaches it: the login screen with a stored account. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = StandIns.ViewModelFactoryPerApp.class, instrumentedPackages = "androidx.lifecycle")
public class MainActivityTest {
    private StandIns st;
    private MainActivity main;
    private long uid;

    @Before
    public void openMain() throws Exception {
        JSONObject seed = StandIns.seed();
        seed.getJSONArray("users").add(JSON.parseObject("{\"uid\":10005,\"nmId\":\"880010005\",\"nickName\":\"小刚\",\"gender\":1}"));
        seed.getJSONArray("applies").add(JSON.parseObject("{\"from\":10005,\"to\":10001,\"applyInfo\":\"我是小刚\"}"));
        st = new StandIns(seed);
        uid = st.data.accountUid;
        shadowOf(st.app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
        ShadowSettings.setCanDrawOverlays(true);
        st.logIn();
        st.launch(new Intent(st.app, QRCodeLoginActivity.class));
        st.await("the main screen, signed in and synced", () -> (main = st.find(MainActivity.class)) != null
                && st.chat.syncReplies(uid) >= 2 && DatabaseHolder.getInstance().getGroupDao().existsGroup(20001)
                && DatabaseHolder.getInstance().getUserDao().getUser(st.data.peerUid) != null);
    }

    @After
    public void tearDown() throws Exception {
        st.close();
    }

    private String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    /**
     * Scans only the RecyclerView's attached child views, not every adapter item, and returns null
     * when no row with that nickname is shown; callers treat null as not yet shown.
     */
    private View row(int list, String name) {
        RecyclerView rv = main.findViewById(list);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (name.equals(text(rv.getChildAt(i), R.id.tv_nickname))) return rv.getChildAt(i);
        }
        return null;
    }

    private String applyState(String name) {
        View row = row(R.id.rv_new_friend, name);
        return row == null ? null : text(row, R.id.tv_apply_state);
    }

    /**
     * Reads the state of the friend record for applicant under uid in the IM server's data, not in
     * the app's database.
     */
    private int friendState(long applicant) {
        return st.data.user(uid, applicant).getJSONObject("userFriend").getIntValue("state");
    }

    private boolean drawerOpen(DrawerLayout drawer) {
        drawer.computeScroll(); // as drawing a frame does: Robolectric draws none
        return drawer.isDrawerOpen(Gravity.END);
    }

    /**
     * Assumes the named row is shown, since it dereferences the row directly.
     */
    private boolean micShown(String name) {
        return row(R.id.rv_recent_chats, name).findViewById(R.id.iv_mic).getVisibility() == View.VISIBLE;
    }

    @Test
    public void showsAccountQrCodeAndRecentChatsAndClickSetsReplyTarget() throws Exception {
        View toolbar = main.findViewById(R.id.fl_toolbar);
        assertEquals("客厅电视", text(toolbar, R.id.tv_nickname));
        assertEquals("ID: 880010001", text(main.findViewById(R.id.main_content), R.id.tv_id));
        assertEquals("v1.0.0", text(main.findViewById(R.id.main_content), R.id.tv_version));
        String[] qr = new String[1];
        // Retried until StandIns.qrText gets text from the image view, since the code may be drawn
        // after the screen opens.
        st.await("the own QR code", () -> (qr[0] = StandIns.qrText(main.findViewById(R.id.iv_qr_code))) != null);
        assertEquals("1", JSON.parseObject(qr[0]).getString("type"));
        assertEquals(String.valueOf(uid), JSON.parseObject(qr[0]).getString("uid"));

        try (PeerClient peer = new PeerClient(st.im.loginUser(st.data.peerUid, "peer-phone"))) {
            peer.sendText(uid, "你好");
            peer.send(NewmineMsg.TargetType.ToGroup, 20001, NewmineMsg.PayloadType.Text, "大家好".getBytes(StandardCharsets.UTF_8));
            st.await("the user and the group in recent chats",
                    () -> row(R.id.rv_recent_chats, "小明") != null && row(R.id.rv_recent_chats, "一家人") != null);
        }
        // The click sets the reply target at once: type 2 and the group's id, checked without a
        // wait.
        row(R.id.rv_recent_chats, "一家人").performClick();
        assertEquals(2, MessageSender.replyTarget.targetType);
        assertEquals(20001, MessageSender.replyTarget.targetId);
        st.await("the mic icon on the group only", () -> micShown("一家人") && !micShown("小明"));
    }

    @Test
    public void newFriendsDrawerListsApplicantsAndAgreeOrRefuseAnswersThem() throws Exception {
        PeerClient applicant = new PeerClient(st.im.loginUser(10003, "phone-3"));
        applicant.send(NewmineMsg.TargetType.ToUser, uid, NewmineMsg.PayloadType.Notice, "0".getBytes(StandardCharsets.UTF_8));
        // A notice with text 0 from applicant 10003 makes the new-friend dot show.
        st.await("the notice dot", () -> main.findViewById(R.id.iv_new_friend_dot).getVisibility() == View.VISIBLE);
        RecyclerView chats = main.findViewById(R.id.rv_recent_chats);
        // Baseline count of recent chats; agreeing must add exactly one.
        int chatCount = chats.getAdapter().getItemCount();

        main.findViewById(R.id.iv_new_friend).performClick();
        // Opening the drawer hides the dot at once.
        assertEquals(View.GONE, main.findViewById(R.id.iv_new_friend_dot).getVisibility());
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        st.await("the applicants in the open drawer", () -> drawerOpen(drawer)
                && "未处理".equals(applyState("小红")) && "未处理".equals(applyState("小刚")));

        row(R.id.rv_new_friend, "小红").performClick();
        AlertDialog agree = (AlertDialog) ShadowDialog.getLatestDialog();
        agree.findViewById(R.id.btn_agree).performClick();
        st.await("the agreed row", () -> "已添加".equals(applyState("小红")) && !agree.isShowing());
        // The IM server stores state 1 for the agreed applicant, and the applicant gets a notice
        // with text 1 from this account.
        assertEquals(1, friendState(10003));
        st.await("notice 1 at the applicant", () -> applicant.received.stream().anyMatch(m -> m.getSourceId() == uid
                && m.getPayloadType() == NewmineMsg.PayloadType.Notice && PeerClient.text(m).equals("1")));
        applicant.close();
        assertEquals(chatCount + 1, chats.getAdapter().getItemCount());

        row(R.id.rv_new_friend, "小刚").performClick();
        AlertDialog refuse = (AlertDialog) ShadowDialog.getLatestDialog();
        refuse.findViewById(R.id.btn_refuse).performClick();
        st.await("the refused row", () -> "已拒绝".equals(applyState("小刚")) && !refuse.isShowing());
        // Refusing stores state 2 for 10005.
        assertEquals(2, friendState(10005));
    }

    // the list reloaded with fewer rows before the answer comes: the stale position is skipped
    @Test
    public void answerForAStalePositionIsSkipped() throws Exception {
        MainViewModel model = new ViewModelProvider(main).get(MainViewModel.class);
        Boolean[] answered = new Boolean[1];
        // Position 1 no longer exists in the empty list set next, yet the answer still arrives as
        // true and the IM server stores state 1.
        model.agreeFriendRequest(10005, 1).observe(main, ok -> answered[0] = ok);
        model.getUsersLiveData().setValue(new ArrayList<>());
        st.await("the answer", () -> answered[0] != null);
        assertTrue(answered[0]);
        assertEquals(1, friendState(10005));
    }

    @Test
    public void logoutEndsSessionStopsServiceAndOpensLogin() throws Exception {
        // The token and database are read before the click, because logout clears the token and
        // closes the database.
        String token = AccountPrefs.getInstance().getToken();
        MyDatabase database = DatabaseHolder.database;
        main.findViewById(R.id.btn_logout).performClick();
        st.await("the login screen", () -> st.find(QRCodeLoginActivity.class) != null);
        assertTrue(st.im.calls.contains("/app/account/v1/logout"));
        assertNull(st.data.session(token));
        assertNull(st.find(NetWorkerService.class));
        assertFalse(database.isOpen());
        assertEquals("", AccountPrefs.getInstance().getToken());
        assertNull(AccountPrefs.getInstance().getAccount());
        st.await("the chat link closed", () -> !st.chat.isOnline(uid));
    }

    @Test
    public void updateCheckNamesNewerVersionOrToastsCurrentOne() throws Exception {
        // The startup check shows a dialog naming the IM server's newest version.
        st.await("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(String.valueOf(message.getText()), message.getText().toString().contains(st.data.newestVersion));

        // A second ImStandIn on the same chat port reports newest version 1.0.0, equal to the
        // shown v1.0.0; with tips on, the check ends in the already-current toast, and the finally
        // block stops that server even if the wait fails.
        st.im.stop();
        JSONObject seed = StandIns.seed();
        seed.put("newestVersion", "1.0.0");
        ImStandIn current = new ImStandIn(new StandInData(seed), st.chat.getPort());
        current.start();
        try {
            UpdateManager.getInstance().setShowTips(true);
            UpdateManager.getInstance().withContext(main).checkUpdate();
            st.await("the current-version toast", () -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            current.stop();
        }
    }
}
