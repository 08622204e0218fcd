/*
 * Drives NetWorkerService under Robolectric against local ChatStandIn and ImStandIn servers. setUp
 * starts the chat server with port 0, hands its port to the IM server and points ApiConfig at
 * 127.0.0.1. It then saves the account from the IM server's login reply and closes the database
 * before it creates the service. Last, it waits until the chat server has answered at least two
 * sync requests for that account. Tests then call service and MessageSender entry points directly
 * and check the database, the IM server's recorded calls and the chat server's captured messages.
 * Every wait goes through await, which also advances the main looper so that callbacks posted from
 * worker threads run.
 */
package com.solrerel.voice.projector.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solrerel.voice.network.MessageAssembler;
import com.solrerel.voice.network.Payload.NewmineMsg;
import com.solrerel.voice.projector.entity.Account;
import com.solrerel.voice.projector.entity.VFMessage;
import com.solrerel.voice.stubs.ChatStandIn;
import com.solrerel.voice.stubs.ImStandIn;
import com.solrerel.voice.stubs.StandInData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.AccountPrefs;
import unnamed.ApiConfig;
import unnamed.DatabaseHolder;
import unnamed.JsonUtils;
import unnamed.MessageSender;

/** The service signed in to the chat and IM stand-ins, which send the sign-in syncs. */
@RunWith(RobolectricTestRunner.class)
public class NetWorkerServiceTest {
    /**
     * Counted in im.calls to tell whether a friends sync reached the IM server.
     */
    private static final String FRIENDS = "/app/user/v1/getUsers2Friend";
    private final StandInData data = StandInData.load();
    private final ChatStandIn chat = new ChatStandIn(data);
    private ImStandIn im;
    private ServiceController<NetWorkerService> service;

    @Before
    public void signIn() throws Exception {
        chat.start(0);
        im = new ImStandIn(data, chat.getPort());
        im.start();
        ApiConfig.setHost("127.0.0.1");
        AccountPrefs prefs = AccountPrefs.getInstance();
        // The account is the IM server's login reply, turned into an Account through its JSON
        // text; these prefs steps and the database close all come before create(), so the service
        // is built after them.
        prefs.saveAccount(JsonUtils.fromJson(im.loginUser(data.accountUid, "tv").toJSONString(), Account.class));
        prefs.setAccountJson(null);
        DatabaseHolder.getInstance().closeDatabase();
        service = Robolectric.buildService(NetWorkerService.class).create();
        // Two sync replies mean the sign-in syncs have reached the chat server before any test
        // body runs.
        await(() -> chat.syncReplies(data.accountUid) >= 2);
    }

    @After
    public void stop() throws Exception {
        // The service is destroyed before the database is closed and the servers stop, so it is
        // not left talking to closed endpoints.
        service.destroy();
        DatabaseHolder.getInstance().closeDatabase();
        im.stop();
        chat.stop();
    }

    /**
     * Polls every 10 ms for up to 20 s of wall time; each round sleeps 10 ms of real time and
     * idles the main looper 10 ms of virtual time, so main-thread work queued by the service runs.
     * The timeout assertion is reached only while the condition is still false.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    // {"type":3,"data":7} runs the account (1), friends (2) and groups (4) syncs; with an id, flag 2 drops that friend only
    @Test
    public void syncCommandRunsEachSyncItNames() throws Exception {
        DatabaseHolder db = DatabaseHolder.getInstance();
        // Waits for the result of each sync: the account in prefs, group 20001, user 10004 and
        // quick contact 2.
        await(() -> AccountPrefs.getInstance().getAccount() != null && db.getGroupDao().existsGroup(20001)
                && db.getUserDao().getUser(10004) != null && db.getQuickContactDao().getByNumber(2) != null);
        assertFalse(db.getUserDao().isNotFriendOrBlocked(10004));
        assertEquals(data.accountUid, AccountPrefs.getInstance().getAccount().getUid());
        // The friends call count before the command, the baseline for the check after the quiet
        // window.
        int friendSyncs = Collections.frequency(im.calls, FRIENDS);

        // No wait follows this call, so the friend's removal must already be in the database when
        // handleSyncCommand returns; 10002 is checked as well to show that only the named id was
        // dropped.
        assertTrue(service.get().handleSyncCommand(0, "{\"type\":3,\"data\":2,\"id\":10004,\"random\":1}"));
        assertTrue(db.getUserDao().isNotFriendOrBlocked(10004));
        assertFalse(db.getUserDao().isNotFriendOrBlocked(10002));
        // A fixed 500 ms window with the looper running; an unchanged friends call count
        // afterwards shows the id-carrying command started no full friends sync that could bring
        // 10004 back.
        long end = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > end);
        assertEquals(friendSyncs, Collections.frequency(im.calls, FRIENDS));
        assertTrue(db.getUserDao().isNotFriendOrBlocked(10004));
    }

    // 1000 bytes go out as parts 1, 2, 3 of 400, 400, 200 and 800 bytes as 1, 2; only the last is marked
    @Test
    public void payloadIsSentIn400ByteParts() throws Exception {
        sendAndCheckParts(1000, 400, 400, 200);
        sendAndCheckParts(800, 400, 400);
    }

    /**
     * Text of size letters cycling a to z is plain ASCII, so size characters are size UTF-8 bytes;
     * for 1000 that yields parts of 400, 400 and 200. The callback records the session id and
     * success and must run on the main looper's thread. chat.toServer holds everything both calls
     * sent, so the parts are picked out by session id.
     */
    private void sendAndCheckParts(int size, int... lengths) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < size; i++) text.append((char) ('a' + i % 26));
        String[] result = new String[2];
        MessageSender.sendPayload(text.toString(), 0, false, NewmineMsg.PayloadType.Text, (sessionId, success) -> {
            assertTrue(Looper.getMainLooper().isCurrentThread());
            result[0] = sessionId;
            result[1] = String.valueOf(success);
        });
        await(() -> result[0] != null);
        assertEquals("true", result[1]);
        List<NewmineMsg> parts = new ArrayList<>();
        for (NewmineMsg msg : chat.toServer) {
            if (MessageAssembler.sessionIdOf(msg).equals(result[0])) parts.add(msg);
        }
        assertEquals(lengths.length, parts.size());
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int i = 0; i < parts.size(); i++) {
            NewmineMsg part = parts.get(i);
            // Only the low 28 bits are compared with the 1-based part number; the last-part mark
            // is read separately through MessageSender.isLastPart.
            assertEquals(i + 1, part.getPartNumber() & 0x0fffffff);
            assertEquals(i == parts.size() - 1, MessageSender.isLastPart(part.getPartNumber()));
            assertEquals(lengths[i], part.getPayloadBytes().size());
            part.getPayloadBytes().writeTo(joined);
        }
        // Joining the parts in received order must give back the exact text.
        assertEquals(text.toString(), joined.toString("UTF-8"));
        // the stored -101 row is removed once the server replies
        assertEquals(0, DatabaseHolder.getInstance().getMessageDao().getMessageStatus(result[0]));
    }

    // a delivery receipt before the server's reply: the reply still ends the send, and 13 stays
    @Test
    public void receiptBeforeServerReplyStillEndsTheSend() {
        // The row and the pending entry are built by hand, so the test decides the order: the
        // receipt arrives first, then the server's success.
        VFMessage sent = new VFMessage();
        sent.setSessionId("00000000-0000-0000-0000-000000000001");
        sent.setMySent(true);
        sent.setSourceId(data.accountUid);
        sent.setTargetId(data.peerUid);
        sent.setTargetType(1);
        sent.setPayloadType(4);
        sent.setMessageStatus(10);
        DatabaseHolder.getInstance().getMessageDao().insert(sent);
        Boolean[] result = new Boolean[1];
        MessageSender.pendingMessages.put(sent.getSessionId(), new MessageSender.PendingMessage(
                MessageSender.createMessage(-10003, sent.getSessionId()), sent, (sessionId, success) -> result[0] = success));
        MessageSender.handleArriveReply(sent.getSessionId(), data.peerUid, 1);
        MessageSender.handleSendSuccess(sent.getSessionId());
        // The callback saw success, the pending entry is gone, and the stored status is still the
        // one the receipt set.
        assertEquals(Boolean.TRUE, result[0]);
        assertFalse(MessageSender.pendingMessages.containsKey(sent.getSessionId()));
        assertEquals(13, DatabaseHolder.getInstance().getMessageDao().getMessageStatus(sent.getSessionId()));
    }
}
