/*
 * Runs NetWorkerService end to end under Robolectric. The device boots and links to the local chat
 * server, and PeerClient instances log in as other uids to send texts, notices, voice and
 * receipts. The tests then wait with st.await() for the effects in the database, notifications,
 * broadcasts, the TTS server and the audio track. RealTimeTrack makes playback take real time, so
 * stopping it mid-message can be observed. micFrames counts microphone frames across talk() calls,
 * and the tests change the shared seed to alter what the servers answer.
 */
package com.solrerel.voice.projector.service;

import static com.solrerel.voice.network.Payload.NewmineMsg.PayloadType.ArriveFlag;
import static com.solrerel.voice.network.Payload.NewmineMsg.PayloadType.Audio;
import static com.solrerel.voice.network.Payload.NewmineMsg.PayloadType.KickByAnotherLogin;
import static com.solrerel.voice.network.Payload.NewmineMsg.PayloadType.Listened;
import static com.solrerel.voice.network.Payload.NewmineMsg.PayloadType.Notice;
import static com.solrerel.voice.network.Payload.NewmineMsg.PayloadType.ServerReply;
import static com.solrerel.voice.network.Payload.NewmineMsg.PayloadType.Text;
import static com.solrerel.voice.network.Payload.NewmineMsg.TargetType.ToGroup;
import static com.solrerel.voice.network.Payload.NewmineMsg.TargetType.ToUser;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solrerel.voice.network.MessageAssembler;
import com.solrerel.voice.network.Payload.NewmineMsg;
import com.solrerel.voice.projector.StandIns;
import com.solrerel.voice.projector.entity.RecentChat;
import com.solrerel.voice.projector.entity.VFMessage;
import com.solrerel.voice.projector.tv.R;
import com.solrerel.voice.projector.ui.QRCodeLoginActivity;
import com.solrerel.voice.stubs.PeerClient;
import com.solrerel.voice.stubs.ShadowRealSleep;
import com.solrerel.voice.stubs.StandInData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.AccountPrefs;
import unnamed.CryptoUtil;
import unnamed.DatabaseHolder;
import unnamed.EventBus;
import unnamed.FileUtil;
import unnamed.FloatingVoicePopup;
import unnamed.MessageSender;
import unnamed.PttController;
import unnamed.SettingsPrefs;
import unnamed.TestRig;

/** Job tests of NetWorkerService: the device boots (SystemReceiver), the stand-ins are the servers and the peer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRealSleep.class, NetWorkerServiceJobTest.RealTimeTrack.class})
public class NetWorkerServiceJobTest {
    // The group id the tests send group messages to and look up in the group, member and
    // recent-chat tables.
    static final long GROUP = 20001;

    /** An AudioTrack whose writes last as long as their samples, as on a device; the samples go to PcmTrack.written. */
    @Implements(AudioTrack.class)
    public static class RealTimeTrack extends TestRig.PcmTrack {
        @Override
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            try {
                // size / 16 ms is the time the samples last at 16 000 a second: a 320-sample frame
                // sleeps 20 ms.
                Thread.sleep(size / 16);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the playing thread can still see it after the
                // write returns.
                Thread.currentThread().interrupt();
            }
            return super.native_write_short(data, offset, size, format, blocking);
        }
    }

    private JSONObject seed;
    private StandIns st;
    private long me;
    private long friend;
    // Every peer made by peer() is closed in tearDown, before the servers stop.
    private final List<PeerClient> peers = new ArrayList<>();
    // Shared by the microphone source and talk(), so frame counts run on across several talks in
    // one test.
    private final AtomicInteger micFrames = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        seed = StandIns.seed();
        st = new StandIns(seed);
        // Granted before boot so the services find both permissions already held.
        shadowOf(st.app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        me = st.data.accountUid;
        friend = st.data.peerUid;
    }

    @After
    public void tearDown() throws Exception {
        for (PeerClient peer : peers) peer.close();
        st.close();
    }

    private PeerClient peer(long uid) throws IOException {
        // Each peer gets its own session from the IM server, with device id "phone-" plus its uid.
        PeerClient peer = new PeerClient(st.im.loginUser(uid, "phone-" + uid));
        peers.add(peer);
        return peer;
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static VFMessage message(long sourceId, String sessionId) {
        return DatabaseHolder.getInstance().getMessageDao().findMessage(sourceId, sessionId);
    }

    static int status(String sessionId) {
        return DatabaseHolder.getInstance().getMessageDao().getMessageStatus(sessionId);
    }

    static RecentChat recent(long uid, int type) {
        for (RecentChat chat : DatabaseHolder.getInstance().getRecentChatDao().getAll()) {
            if (chat.getUid() == uid && chat.getType() == type) return chat;
        }
        return null;
    }

    /** What the peer got of this session: the message itself, or a receipt that names it. */
    static NewmineMsg received(PeerClient peer, NewmineMsg.PayloadType type, String sessionId) {
        for (NewmineMsg msg : peer.received) {
            // A message matches by its session id; a receipt matches when its text payload is the
            // session id.
            if (msg.getPayloadType() == type
                    && (sessionId.equals(MessageAssembler.sessionIdOf(msg)) || sessionId.equals(PeerClient.text(msg)))) {
                return msg;
            }
        }
        return null;
    }

    /** Samples written to the audio track so far (one pass over the list, which playback may be adding to). */
    static int samples() {
        int n = 0;
        for (short[] written : TestRig.PcmTrack.written) n += written.length;
        return n;
    }

    private Notification notification(int id) {
        // The tests use the sender's uid as a chat notification's id and -1 for the friend-request
        // notification.
        return shadowOf(st.app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private List<Boolean> linkStatuses() {
        List<Boolean> statuses = new ArrayList<>();
        for (Intent intent : shadowOf(st.app).getBroadcastIntents()) {
            // Only the link's connect-status broadcasts are kept, in the order they were sent; a
            // missing extra counts as false.
            if ("com.solrerel.voice.ACTION_TCP_CONNECTED_STATUS_CHANGE".equals(intent.getAction())) {
                statuses.add(intent.getBooleanExtra("key_tcp_connect_status", false));
            }
        }
        return statuses;
    }

    /** Holds the TIMETELLER key while the microphone gives at least this many 20 ms frames; returns the recorded message. */
    private VFMessage talk(int frames) throws Exception {
        // Each read blocks 20 ms, as a real 16 kHz microphone would for 320 samples, and hands out
        // the next tone frame by index.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                android.os.SystemClock.sleep(20);
                System.arraycopy(TestRig.toneFrame(micFrames.getAndIncrement()), 0, data, offset, size);
                return size;
            }
        });
        st.app.sendBroadcast(new Intent("com.TIMETELLER.DOWN"));
        st.await("recording", () -> EventBus.getInstance().isRecording());
        // Taken while recording is still on, before the key-up broadcast ends it.
        VFMessage message = EventBus.getInstance().recordingMessage;
        st.await("the microphone's frames", () -> micFrames.get() >= frames);
        st.app.sendBroadcast(new Intent("com.TIMETELLER.UP"));
        st.await("the end of recording", () -> !EventBus.getInstance().isRecording());
        return message;
    }

    @Test
    public void chatLinkSignsInFetchesOfflineMessagesAndReconnects() throws Exception {
        // Sent before boot, so the chat server has to keep it until the TV signs in.
        String offline = peer(friend).sendText(me, "你不在的时候发的");
        st.await("the text kept for the TV", () -> st.chat.keptSessions(me) == 1);
        st.boot();
        assertTrue(st.chat.isOnline(me));
        st.await("the offline text", () -> message(friend, offline) != null);
        assertTrue(message(friend, offline).isOffline());

        st.chat.stop();
        st.chat.start(0); // the chat server moves to another port on the same host
        // The IM server now hands out the new port, which the app must fetch again to reconnect.
        st.im.chatPort = st.chat.getPort();
        // boot() already waited for two sync replies, so four means the link signed in once more.
        st.await("a new sign-in", () -> st.chat.syncReplies(me) >= 4);
        assertTrue(st.chat.isOnline(me));
        assertEquals(String.valueOf(st.chat.getPort()), AccountPrefs.getInstance().getChatServerPort());
        assertEquals(List.of(true, false, false, true), linkStatuses()); // the old port refuses once
    }

    @Test
    public void incomingTextAndNoticesAreStoredNotifiedOrEndTheSession() throws Exception {
        st.boot();
        PeerClient peer = peer(friend);
        // 20 copies of a 14-character sentence: 280 characters, 840 bytes in UTF-8.
        String text = String.join("", Collections.nCopies(20, "这是一条分几段发来的长消息。"));
        String sid = peer.sendText(me, text);
        st.await("the text stored, acked and notified", () -> message(friend, sid) != null
                && received(peer, ArriveFlag, sid) != null && st.chat.keptSessions(me) == 0 && notification((int) friend) != null);
        assertEquals(text, message(friend, sid).getContent());
        assertEquals(text, recent(friend, 1).getContent());
        // The notification's title is the sender's name from the seed, not the uid.
        assertEquals("小明", notification((int) friend).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, notification((int) friend).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        assertFalse(SettingsPrefs.getInstance().getBoolean("key_notice_have_request_add_friend"));
        // Uid 10003 sends a notice with payload "0", which the assertions below tie to the
        // friend-request flag and notification -1.
        peer(10003).send(ToUser, me, Notice, utf8("0"));
        st.await("the friend request's dot and notification", () -> notification(-1) != null
                && SettingsPrefs.getInstance().getBoolean("key_notice_have_request_add_friend"));

        // the chat server's own client (uid 0) tells the TV that its account logged in elsewhere
        StandInData.Session server = st.data.issueSession(0, "chat-server");
        // The login the IM server would return is built by hand, as uid 0 is logged in here
        // through issueSession.
        PeerClient chatServer = new PeerClient(new JSONObject().fluentPut("uid", 0).fluentPut("devid", server.devid)
                .fluentPut("token", server.token).fluentPut("tcpUrl", "127.0.0.1").fluentPut("tcpPort", st.chat.getPort()));
        peers.add(chatServer);
        chatServer.send(ToUser, me, KickByAnotherLogin, utf8("{\"deviceName\":\"另一台电视\",\"loginTime\":\"12:00\"}"));
        st.await("the login screen", () -> st.find(QRCodeLoginActivity.class) != null);
        // The kick stops NetWorkerService and clears the token before the login screen appears.
        assertNull(st.find(NetWorkerService.class));
        assertTrue(TextUtils.isEmpty(AccountPrefs.getInstance().getToken()));
        assertEquals(st.app.getString(R.string.token_expired), ShadowToast.getTextOfLatestToast());
        st.await("the link closed", () -> !st.chat.isOnline(me));
    }

    @Test
    public void groupEventsFetchTheGroupAndItsMembers() throws Exception {
        st.boot();
        PeerClient peer = peer(friend);
        peer.send(ToGroup, GROUP, Text, utf8("大家好"));
        // The first group message from an unknown group makes the app fetch the group once and
        // store its three members.
        st.await("the members, fetched through VFReceiver", () -> DatabaseHolder.getInstance().getGroupMemberDao().findByGroup(GROUP, 9).size() == 3);
        assertEquals(1, Collections.frequency(st.im.calls, "/app/userGroup/v1/getGroup"));

        // Changes the seed object the servers were built from, so the next getGroup returns the
        // new name.
        seed.getJSONArray("groups").getJSONObject(0).put("name", "我们一家"); // renamed on the server
        // A type 6 group notice; the app turns it into the rename event text and fetches the group
        // again.
        peer.send(ToGroup, GROUP, Notice, utf8("{\"type\":6,\"inviterId\":" + friend + ",\"msgText\":\"我们一家\"}"));
        String event = st.app.getString(R.string.str_modify_group_name_event_txt, "我们一家");
        st.await("the event in recent chats", () -> recent(GROUP, 2) != null && event.equals(recent(GROUP, 2).getContent()));
        assertEquals("我们一家", DatabaseHolder.getInstance().getGroupDao().getGroup(GROUP).getName());
        assertEquals(3, DatabaseHolder.getInstance().getGroupMemberDao().findByGroup(GROUP, 9).size());
        // The notice caused exactly one more getGroup call, and the member count stayed at three.
        assertEquals(2, Collections.frequency(st.im.calls, "/app/userGroup/v1/getGroup"));
    }

    @Test
    public void incomingVoiceIsPlayedShownStoredAndAcked() throws Exception {
        // Lets the app draw its overlay, so the floating voice popup can show.
        ShadowSettings.setCanDrawOverlays(true);
        st.boot();
        PeerClient peer = peer(friend);
        String sid = peer.sendVoice(me, 1200);
        List<String> shown = new ArrayList<>();
        // The popup is sampled on every round because it may already be hidden when the condition
        // finally holds.
        st.await("the voice played, saved and acked", () -> {
            FloatingVoicePopup popup = FloatingVoicePopup.getInstance();
            if (popup.isShowing() && popup.popupView != null) {
                shown.add(((TextView) popup.popupView.findViewById(R.id.tv_group_name)).getText().toString());
            }
            return status(sid) == 22 && received(peer, Listened, sid) != null && st.chat.keptSessions(me) == 0;
        });
        assertTrue(shown.contains("小明"));
        String announcement = st.app.getString(R.string.from_sender_name_broadcast, "小明");
        // Only the announcement was spoken; the voice itself is played from the received file.
        assertEquals(List.of(announcement), st.tts.texts);
        // the announcement, then the voice, decoded in turn by the player's thread
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        played.write(Files.readAllBytes(Paths.get(FileUtil.getCachePath(CryptoUtil.hash(announcement)))));
        byte[] voice = Files.readAllBytes(Paths.get(message(friend, sid).getContent()));
        // The stored voice file holds 60 packets of 40 bytes each.
        assertEquals(60 * 40, voice.length);
        played.write(voice);
        // The track must have received exactly the announcement's audio followed by the voice,
        // decoded by a codec state that starts fresh.
        assertArrayEquals(TestRig.decodeFresh(played.toByteArray()), TestRig.PcmTrack.all());
    }

    @Test
    public void broadcastTalkSendsTheMicrophoneAndACallDropsTheLink() throws Exception {
        st.boot();
        PeerClient peer = peer(friend);
        peer.sendText(me, "在吗");
        st.await("the peer in recent chats", () -> recent(friend, 1) != null);
        VFMessage sent = talk(60);
        st.await("the voice at the peer", () -> received(peer, Audio, sent.getSessionId()) != null
                && message(me, sent.getSessionId()) != null);
        byte[] file = Files.readAllBytes(Paths.get(sent.getContent()));
        // Every frame the microphone handed out was encoded into a 40-byte packet of the file,
        // none dropped or added.
        assertEquals(micFrames.get() * 40, file.length);
        // The peer received the same bytes that were stored for the message.
        assertArrayEquals(file, received(peer, Audio, sent.getSessionId()).getPayloadBytes().toByteArray());

        peer.sendVoice(me, 3000);
        st.await("the peer's voice playing", () -> samples() > 0);
        // A ringing call broadcast must stop playback and drop the chat link.
        st.app.sendBroadcast(new Intent("sasincomm.intent.action.CALL").putExtra("Call_State", "Ringing"));
        st.await("playback stopped and the link dropped", () -> !PttController.getInstance().isPlaying() && !st.chat.isOnline(me));
        // Playback was cut short: fewer than 150 frames of 320 samples reached the track.
        assertTrue(samples() < 150 * 320);
        assertFalse(st.find(NetWorkerService.class).isConnected());
    }

    @Test
    public void sentVoiceGoesThroughTheDeliveryStatesAndIsResentWithoutAReply() throws Exception {
        st.boot();
        PeerClient peer = peer(friend);
        peer.send(ToGroup, GROUP, Text, utf8("开会了"));
        st.await("the group in recent chats", () -> recent(GROUP, 2) != null);
        // out of the group on the server: the chat stand-in drops the TV's group message without a reply
        JSONArray members = seed.getJSONArray("groups").getJSONObject(0).getJSONArray("members");
        // Removes by value: Integer.valueOf selects remove(Object), where an int would remove by
        // index.
        members.remove(Integer.valueOf((int) me));
        // An array so the lambda can record the callback's result.
        Boolean[] textSent = new Boolean[1];
        // The text goes out while the TV is out of the group, so its first send gets no reply
        // either.
        MessageSender.sendPayload("开会", GROUP, true, Text, (sessionId, success) -> textSent[0] = success);
        String sid = talk(60).getSessionId();
        // Status 10 once the recorded voice is stored, before any reply.
        st.await("the voice stored", () -> status(sid) == 10);
        long end = System.currentTimeMillis() + 1000;
        // One second of real time for the voice's parts to go out and be dropped.
        st.await("the parts sent", () -> System.currentTimeMillis() > end);
        assertNull(received(peer, Audio, sid));

        // Back in the group, the next resend gets through.
        members.add((int) me);
        // Advances the main looper one second at a time, up to 40 s, with 50 ms of real time
        // between steps for the network threads, and stops as soon as the peer has the voice.
        for (int i = 0; i < 40 && received(peer, Audio, sid) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        assertNotNull("sent again 20 s after", received(peer, Audio, sid));
        // The chat server's reply to the resent voice moves its status to 11.
        st.await("11 on the server's reply", () -> status(sid) == 11);
        st.await("the text's callback, also after its resend", () -> Boolean.TRUE.equals(textSent[0]));
        // The receipt's payload is the session id, which is how the app and received() match it.
        peer.send(ToGroup, GROUP, ArriveFlag, utf8(sid));
        st.await("13 on the arrive receipt", () -> status(sid) == 13);
        peer.send(ToGroup, GROUP, Listened, utf8(sid));
        st.await("14 on the listened receipt", () -> status(sid) == 14);
    }

    @Test
    public void callNoticeSpeaksTheFriendsNameWhileTheRingIsOn() throws Exception {
        st.boot();
        AudioManager audio = st.app.getSystemService(AudioManager.class);
        // With the ring volume at 0, a call notice must be handled without anything being spoken.
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        PeerClient laoWang = peer(10004);
        // Payload "102" is the call notice; the chat server's reply to it marks it handled.
        String muted = laoWang.send(ToUser, me, Notice, utf8("102"));
        // keptSessions 0 shows the TV answered the muted notice.
        st.await("the muted notice handled", () -> received(laoWang, ServerReply, muted) != null && st.chat.keptSessions(me) == 0);

        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Now the ring is on, so the friend's call notice is spoken.
        peer(friend).send(ToUser, me, Notice, utf8("102"));
        String prompt = "小明" + st.app.getString(R.string.common_call);
        // the prompt's speech is padded to a second: 50 frames
        st.await("the prompt played", () -> samples() >= 50 * 320);
        assertEquals(List.of(prompt), st.tts.texts);
        // Exactly 50 frames, 16 000 samples, and nothing more, so the muted notice played nothing.
        assertEquals(50 * 320, samples());
    }
}
