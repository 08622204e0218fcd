/*
 * Builds protobuf chat messages, splits their UTF-8 payload into numbered parts of at most 400
 * bytes, and pushes each part through the current network service, retrying every 200 ms within a
 * 60-second budget. Every outgoing message is registered in pendingMessages under its session id,
 * together with an Android Message that doubles as its timeout. Receipts arrive through
 * postSendSuccess and the main-thread handler, which cancels the timeout, updates the stored
 * status and calls the callback. A timeout either fails the message or starts a ResendThread,
 * which reloads the row and repeats the send up to three rounds. Arrival, listened and read
 * replies update stored status and broadcast chat refreshes.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.protobuf.ByteString;
import com.solrerel.voice.network.Payload;
import com.solrerel.voice.projector.entity.RecentChat;
import com.solrerel.voice.projector.entity.ReplyTarget;
import com.solrerel.voice.projector.entity.VFMessage;
import com.solrerel.voice.projector.service.NetWorkerService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 消息发送器：负责构建 Protobuf 消息、分块发送、等待回执及失败重发。
 */
public class MessageSender {
    // ------------------------------------------------------------------
    // 全局状态
    // ------------------------------------------------------------------
    public static final ReplyTarget replyTarget = new ReplyTarget();
    /**
     * Like replyTarget, this is one shared object whose fields are overwritten in place;
     * VoiceSendThread refreshes it, with a timestamp, on every voice send.
     */
    public static final ReplyTarget intercomTarget = new ReplyTarget();
    /**
     * The map is keyed by session id. An entry stays while a send waits for its receipt. Sending
     * threads and the main thread both use it.
     */
    public static final Map<String, PendingMessage> pendingMessages = new ConcurrentHashMap<>();

    /**
     * 主线程 Handler：处理发送成功、发送失败与重发。
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper, so success and failure handling, including the callbacks,
        // happen on the main thread when they arrive through this handler.
        @Override
        public void handleMessage(@NonNull Message msg) {
            // All three codes carry the session-id string as obj; it is both the pendingMessages
            // key and the identity removeMessages uses to cancel a queued timeout.
            String sessionId = (String) msg.obj;
            switch (msg.what) {
                // This is posted by postSendSuccess. It removes the pending entry and sets status 11,
                // or deletes -101 rows.
                case -10001:  // SendSuccess
                    dispatchSuccess(sessionId);
                    break;
                case -10002:  // SendFailed
                    dispatchFailure(sessionId);
                    break;
                case -10003:  // 等待回执超时，重发
                    // Resending blocks with sleeps for up to a minute or more, so it gets its own
                    // thread instead of running on the main looper.
                    new ResendThread(sessionId).start();
                    break;
            }
        }
    };

    // ------------------------------------------------------------------
    // 公共 API
    // ------------------------------------------------------------------

    /**
     * 设置回复目标。
     */
    public static void setReplyTarget(int type, long targetId) {
        // Only the two fields change; the shared object itself is kept, so holders of the
        // reference see the new target.
        replyTarget.targetType = type;
        replyTarget.targetId = targetId;
    }

    /**
     * 设置当前对讲目标，并记录对讲时间。
     */
    public static void setIntercomTarget(int type, long targetId) {
        // intercomTime records when the target was last set, taken from the wall clock.
        intercomTarget.targetType = type;
        intercomTarget.targetId = targetId;
        intercomTarget.intercomTime = System.currentTimeMillis();
    }

    /**
     * 异步发送消息（可选写入数据库）。
     *
     * @param payload 文本载荷
     * @param targetId 目标 ID
     * @param groupId  来源群组 ID（大于 0 时对私聊消息生效）
     * @param sendToGroup 是否发往群聊
     * @param sendToServer 为 true 时跳过好友/群组校验，按内部消息存库且不刷新会话列表
     * @param save     是否存入数据库
     * @param type     载荷类型
     * @param callback 结果回调
     */
    public static void sendPayloadAsync(String payload, long targetId, long groupId,
                                         boolean sendToGroup, boolean sendToServer, boolean save,
                                         Payload.NewmineMsg.PayloadType type, SendCallback callback) {
        // TextUtils.isEmpty also covers null, so a null or empty payload returns here without
        // starting a thread and without calling the callback.
        if (TextUtils.isEmpty(payload)) return;
        // Each call gets a fresh thread because sendPayloadInternal can sleep through retries for
        // up to 60 seconds.
        new Thread(() -> sendPayloadInternal(targetId, sendToGroup, groupId,
                type, sendToServer, payload, save, callback)).start();
    }

    /**
     * 以 groupId=-1、sendToServer=true、save=true 异步发送消息。
     */
    public static void sendPayload(String payload, long targetId, boolean sendToGroup,
                                    Payload.NewmineMsg.PayloadType type, SendCallback callback) {
        // With sendToServer true, the friend and group checks are skipped, and the row is stored
        // as a notice already marked succeeded. handleSendSuccess later deletes that row when the
        // receipt arrives.
        sendPayloadAsync(payload, targetId, -1, sendToGroup, true, true, type, callback);
    }

    // ------------------------------------------------------------------
    // 内部实现
    // ------------------------------------------------------------------

    /**
     * 执行发送逻辑（在工作线程中调用）：校验目标、按需存库、分块发送，
     * 并投递等待回执的超时消息。
     */
    public static void sendPayloadInternal(long targetId, boolean toGroup, long groupId,
                                             Payload.NewmineMsg.PayloadType payloadType,
                                             boolean toServer, String payload,
                                             boolean saveToDb, SendCallback callback) {
        // Stays null until the pending entry exists, so the catch block only reports a failure for
        // a message that was actually registered.
        Message failureMsg = null;
        try {
            NetWorkerService service = NetWorkerService.getCurrentService();
            Payload.NewmineMsg.Builder builder = Payload.NewmineMsg.newBuilder();
            builder.setSourceId(AccountPrefs.getInstance().getUserId());
            builder.setTargetId(targetId);

            // ── 设置目标类型及来源群 ──
            if (toGroup) {
                builder.setSourceGroupId(targetId);
                builder.setTargetType(Payload.NewmineMsg.TargetType.ToGroup);
            } else {
                if (groupId > 0) {
                    builder.setSourceGroupId(groupId);
                }
                builder.setTargetType(Payload.NewmineMsg.TargetType.ToUser);
            }

            // The random UUID is carried on the wire as two longs; its string form keys
            // pendingMessages and appears in the logs.
            UUID sessionId = UUID.randomUUID();
            builder.setSessionIdMost(sessionId.getMostSignificantBits());
            builder.setSessionIdLeast(sessionId.getLeastSignificantBits());
            builder.setPayloadType(payloadType);
            builder.setTimeStamp(System.currentTimeMillis());

            // The stored copy is made before any part number or payload bytes are set on the
            // builder, so it holds only header fields until setContent fills in the text.
            VFMessage vfMessage = new VFMessage(builder.build());

            // ── 校验是否仍在群组内 / 是否仍是好友 ──
            boolean canSend = true;
            // Messages bound for the server skip the membership and friendship checks, so canSend
            // stays true for them.
            if (!toServer) {
                if (toGroup) {
                    canSend = !DatabaseHolder.getInstance().getGroupDao().isGroupUnavailable(targetId);
                    if (!canSend) {
                        AppLogger.error("发送消息失败,已不在群组内 >> "
                                + vfMessage.getSessionId() + " >> " + payload);
                    }
                } else {
                    canSend = !DatabaseHolder.getInstance().getUserDao().isNotFriendOrBlocked(targetId);
                    if (!canSend) {
                        AppLogger.error("发送消息失败,不是好友或已被拉黑 >> "
                                + vfMessage.getSessionId() + " >> " + payload);
                    }
                }
            }

            // The row is written even when canSend is false, so a message blocked by the checks
            // still appears in the chat, marked failed.
            if (saveToDb) {
                if (toServer) {
                    vfMessage.setPayloadType(VFMessage.PAYLOAD_TYPE_NOTICE);
                    vfMessage.setMessageStatus(VFMessage.MESSAGE_STATUS_SEND_SUCCEED);
                } else {
                    vfMessage.setMessageStatus(canSend ? VFMessage.MESSAGE_STATUS_SENDING
                            : VFMessage.MESSAGE_STATUS_SEND_FAILED);
                }
                vfMessage.setContent(payload);
                DatabaseHolder.getInstance().getMessageDao().insert(vfMessage);

                // Notices sent to the server neither refresh the chat view nor touch the
                // recent-chat list; ordinary messages do both.
                if (!toServer) {
                    notifyChatUpdate(vfMessage.getSessionId(),
                            vfMessage.getTargetId(), vfMessage.getTargetType());
                    RecentChat recentChat = new RecentChat(
                            vfMessage.getTargetId(), vfMessage.getTargetType(),
                            "我:" + payload, vfMessage.getTimestamp(), false, false);
                    DatabaseHolder.getInstance().getRecentChatDao().save(recentChat);
                    BroadcastSender.send("com.solrerel.voice.ACTION_UPDATE_RECENT_CHAT_LIST");
                }
            }

            // A blocked message leaves here before any pending entry or timeout is created, so its
            // callback is never invoked.
            if (!canSend) return;

            String sessionStr = sessionId.toString();
            // This single Message object is stored in the pending entry and is later either sent
            // as a failure or re-tagged and posted as the receipt timeout.
            failureMsg = createMessage(-10002, sessionStr);
            pendingMessages.put(sessionStr, new PendingMessage(failureMsg, vfMessage, callback));

            // ── 分块发送：每块 400 字节，最后一块的编号做结束标记 ──
            byte[] raw = payload.getBytes(StandardCharsets.UTF_8);
            // Example: a 1000-byte payload gives 2 full chunks and a remainder of 200, so parts 1
            // and 2 go as they are and part 3 carries the end marker. An 800-byte payload gives 2
            // full chunks and no remainder, so part 2 gets the marker. Because the split is by
            // byte count, a multi-byte character can straddle two parts, so the bytes must be
            // rejoined before they are decoded.
            final int MAX_CHUNK = 400;
            int totalLen = raw.length;
            int fullChunks = totalLen / MAX_CHUNK;
            int remainder = totalLen % MAX_CHUNK;
            byte[] chunk = new byte[MAX_CHUNK];
            int partNo = 0;

            // A single 60-second budget covers all parts of the message; it is measured from here,
            // not restarted for each part.
            long sendStart = System.currentTimeMillis();

            for (int i = 0; i < fullChunks; i++) {
                Arrays.fill(chunk, (byte) 0);
                System.arraycopy(raw, i * MAX_CHUNK, chunk, 0, MAX_CHUNK);
                // ByteString.copyFrom copies the array, so the chunk buffer can be refilled for
                // the next part without changing parts already built.
                ByteString seg = ByteString.copyFrom(chunk);
                partNo++;
                builder.setPartNumber(partNo);

                // With no remainder, the last full chunk is the final part, so its number is
                // replaced by the marked form.
                if (remainder == 0 && i == fullChunks - 1) {
                    builder.setPartNumber(markLastPart(partNo));
                }

                builder.setPayloadLen(seg.size());
                builder.setPayloadBytes(seg);

                // ── 发送失败则每 200ms 重试，超过 60 秒判定失败 ──
                boolean sent = false;
                while (!sent) {
                    if (service.isConnected()) {
                        // While the service reports no connection, nothing is attempted; the loop
                        // only waits and checks the deadline.
                        sent = service.sendData(builder.build().toByteArray());
                    }
                    if (!sent) {
                        if (System.currentTimeMillis() - sendStart >= 60000) {
                            // Giving up sends the failure at once, so the pending entry is
                            // dropped, the row is marked failed and the callback gets false.
                            mainHandler.sendMessage(failureMsg);
                            return;
                        }
                        SystemClock.sleep(200);
                    }
                }

                // An 80 ms pause separates consecutive parts; none is added after the final part.
                if (remainder > 0 || i < fullChunks - 1) {
                    SystemClock.sleep(80);
                }
            }

            // The remainder is sent alone as the marked final part, in a buffer sized exactly to
            // it.
            if (remainder > 0) {
                byte[] extra = new byte[remainder];
                System.arraycopy(raw, totalLen - remainder, extra, 0, remainder);
                ByteString seg = ByteString.copyFrom(extra);
                partNo++;
                builder.setPartNumber(markLastPart(partNo));
                builder.setPayloadLen(seg.size());
                builder.setPayloadBytes(seg);

                boolean sent = false;
                while (!sent) {
                    if (service.isConnected()) {
                        sent = service.sendData(builder.build().toByteArray());
                    }
                    if (!sent) {
                        if (System.currentTimeMillis() - sendStart >= 60000) {
                            mainHandler.sendMessage(failureMsg);
                            return;
                        }
                        SystemClock.sleep(200);
                    }
                }
            }

            AppLogger.debug("发送消息 >> " + sessionStr + " >> " + payload);

            // Stored messages are re-tagged so that a missing receipt after 20 seconds triggers
            // ResendThread from the database row. Unsaved ones keep the failure code, so the same
            // silence ends in failure.
            if (saveToDb) {
                failureMsg.what = -10003;
            }
            // handleSendSuccess cancels this delayed message by code and obj if the receipt
            // arrives first.
            mainHandler.sendMessageDelayed(failureMsg, 20 * 1000);

        } catch (Exception e) {
            // Exceptions thrown after registration report failure right away; if the pending entry
            // was never created, the exception is only printed.
            e.printStackTrace();
            if (failureMsg != null) {
                mainHandler.sendMessage(failureMsg);
            }
        }
    }

    /**
     * 发送已收听回执。
     */
    public static void sendListenedReceipt(long targetId, String sessionId) {
        // The receipt's payload is the acknowledged session id itself, and it goes through
        // sendPayload, so it is stored and tracked like any other message.
        sendPayload(sessionId, targetId, false, Payload.NewmineMsg.PayloadType.Listened, null);
    }

    /**
     * 发送已送达回执。
     */
    public static void sendArriveReceipt(long targetId, String sessionId) {
        // Same path as the listened receipt, with the ArriveFlag payload type.
        sendPayload(sessionId, targetId, false, Payload.NewmineMsg.PayloadType.ArriveFlag, null);
    }

    /**
     * 向服务器请求历史（离线）消息。
     *
     * @param targetId   目标用户（私聊）或群组 ID（群聊）
     * @param targetType 会话类型：2 为群聊，其余按私聊处理
     * @param sessionId  起点 sessionId；为 null 时不设置
     * @return 服务未运行时为 false，否则为发送结果
     */
    public static boolean requestHistoryFor(long targetId, int targetType, String sessionId) {
        // getCurrentService is called again below, so the service is looked up twice per request.
        if (NetWorkerService.getCurrentService() == null) return false;

        Payload.NewmineMsg.Builder builder = Payload.NewmineMsg.newBuilder();
        builder.setSourceId(AccountPrefs.getInstance().getUserId());
        // For a group, the id goes in the source-group field and targetId is left unset; otherwise
        // it becomes targetId. In both cases the message is addressed to the server.
        if (targetType == Payload.NewmineMsg.TargetType.ToGroup_VALUE) {
            builder.setSourceGroupId(targetId);
        } else {
            builder.setTargetId(targetId);
        }
        builder.setTargetType(Payload.NewmineMsg.TargetType.ToServer);
        builder.setTimeStamp(System.currentTimeMillis());
        builder.setPayloadLen(0);
        builder.setPayloadType(Payload.NewmineMsg.PayloadType.RequestHistory);
        // The request is a single empty part, so it is marked last from the start: 1 becomes
        // 0xF0000001.
        builder.setPartNumber(markLastPart(1));
        // UUID.fromString throws IllegalArgumentException for a malformed id, and nothing here
        // catches it.
        if (sessionId != null) {
            UUID sid = UUID.fromString(sessionId);
            builder.setSessionIdLeast(sid.getLeastSignificantBits());
            builder.setSessionIdMost(sid.getMostSignificantBits());
        }

        boolean ok = NetWorkerService.getCurrentService().sendData(builder.build().toByteArray());
        AppLogger.debug("读取离线消息 >> " + ok + " >> " + sessionId);
        return ok;
    }

    /**
     * 请求离线消息，等价于 requestHistoryFor(0, 1, sessionId)。
     */
    public static boolean requestHistory(String sessionId) {
        // With targetType ToUser, the history request carries targetId 0 and no source group.
        return requestHistoryFor(0, Payload.NewmineMsg.TargetType.ToUser_VALUE, sessionId);
    }

    /**
     * 回应服务器：消息接收完整。
     */
    public static void sendClientReply(String sessionId) {
        // Built like a single-part, empty, server-bound message; it takes no pending entry or
        // timeout, and the send result is only logged.
        Payload.NewmineMsg.Builder builder = Payload.NewmineMsg.newBuilder();
        builder.setSourceId(AccountPrefs.getInstance().getUserId());
        builder.setTargetId(0);
        builder.setTargetType(Payload.NewmineMsg.TargetType.ToServer);
        UUID sid = UUID.fromString(sessionId);
        builder.setSessionIdLeast(sid.getLeastSignificantBits());
        builder.setSessionIdMost(sid.getMostSignificantBits());
        builder.setTimeStamp(System.currentTimeMillis());
        builder.setPayloadLen(0);
        builder.setPayloadType(Payload.NewmineMsg.PayloadType.ClientReply);
        builder.setPartNumber(markLastPart(1));
        boolean ok = NetWorkerService.getCurrentService().sendData(builder.build().toByteArray());
        AppLogger.debug("回应服务器消息接收完整 >> " + ok + " >> " + sessionId);
    }

    /**
     * 在后台线程执行 {@link #resendRecentMessages()}。
     */
    public static void resendAllInBackground() {
        // resendRecentMessages sleeps between thread starts, so it is handed to the shared
        // executor instead of the caller's thread.
        ExecutorProvider.getInstance().getExecutor().execute(MessageSender::resendRecentMessages);
    }

    /**
     * 以一小时前为时间界限查询待重发的消息，逐条启动重发线程。
     */
    public static void resendRecentMessages() {
        // The cutoff is one hour back from now in milliseconds, 3,600,000 ms; the DAO decides
        // which rows after that count as pending.
        long sinceTime = System.currentTimeMillis() - 60 * 60 * 1000;
        List<String> sessionIds = DatabaseHolder.getInstance().getMessageDao().getPendingSessionIds(sinceTime);
        for (String sessionId : sessionIds) {
            new ResendThread(sessionId).start();
            // Each resend gets its own thread, started 500 ms apart, so a long backlog does not
            // open all its sends at once.
            SystemClock.sleep(500);
        }
    }

    /**
     * 收到已阅读回应后，更新该会话中相关消息的状态并通知界面刷新。
     */
    public static void markReadForTarget(long targetId, int type) {
        // The unread ids are fetched before markAsRead runs, so each message that changed can
        // still get its own refresh broadcast afterward.
        MessageDao dao = DatabaseHolder.getInstance().getMessageDao();
        List<String> sessionIds = dao.getUnreadSessionIds(AccountPrefs.getInstance().getUserId(), targetId, type);
        // When nothing is unread, neither the update nor any broadcast happens.
        if (!sessionIds.isEmpty()) {
            dao.markAsRead(AccountPrefs.getInstance().getUserId(), targetId, type);
            for (String sessionId : sessionIds) {
                notifyChatUpdate(sessionId, targetId, type);
            }
        }
    }

    // ------------------------------------------------------------------
    // 内部线程 - 语音发送
    // ------------------------------------------------------------------

    /**
     * 语音消息发送线程（缓冲区模式）。
     */
    public static class VoiceSendThread extends Thread {
        /**
         * A recorder-side thread feeds this queue through addChunk, and run drains it from the
         * front; the synchronized list keeps those two threads from corrupting it.
         */
        public final List<byte[]> pendingChunks = Collections.synchronizedList(new ArrayList<>());
        /**
         * activeFlag starts false. startSending should be called before the thread starts, or
         * chunks queued first; otherwise run may find the queue empty and finish with only an end
         * part.
         */
        public volatile boolean activeFlag;
        public final VFMessage activeMessage;
        /**
         * Set when recording stops; the 60-second give-up in run counts from this moment, not from
         * when sending began.
         */
        public volatile long lastActiveTime;

        public VoiceSendThread(VFMessage message) {
            this.activeMessage = message;
        }

        public boolean isActive() {
            return activeFlag;
        }

        public void stopSending() {
            activeFlag = false;
            lastActiveTime = System.currentTimeMillis();
        }

        public void startSending() {
            activeFlag = true;
        }

        public void addChunk(byte[] chunk) {
            this.pendingChunks.add(chunk);
        }

        /**
         * The pending entry is created without a callback, so only the stored status and chat
         * broadcasts report the outcome of a voice send.
         */
        @Override
        public void run() {
            AppLogger.debug("voice send thread begin...");
            Message failureMsg = null;
            try {
                // A failed check returns before any pending entry or timeout exists, so nothing is
                // recorded as failed.
                if (activeMessage.getTargetType() == Payload.NewmineMsg.TargetType.ToGroup_VALUE) {
                    if (DatabaseHolder.getInstance().getGroupDao()
                            .isGroupUnavailable(activeMessage.getTargetId())) {
                        AppLogger.error("发送语音失败,已不在群组内 >> " + activeMessage.getSessionId());
                        return;
                    }
                } else {
                    if (DatabaseHolder.getInstance().getUserDao()
                            .isNotFriendOrBlocked(activeMessage.getTargetId())) {
                        AppLogger.error("发送语音失败,不是好友或已被拉黑 >> " + activeMessage.getSessionId());
                        return;
                    }
                }

                // ── 记录向该目标发送语音的时间 ──
                PttController.getInstance().recentPlays
                        .put(activeMessage.getTargetId(), System.currentTimeMillis());
                // The recent-play time and the intercom target are stamped before any audio part
                // is sent.
                MessageSender.setIntercomTarget(activeMessage.getTargetType(), activeMessage.getTargetId());

                boolean sent = false;
                NetWorkerService service = NetWorkerService.getCurrentService();
                String sessionStr = activeMessage.getSessionId();
                // The session id comes from the stored message, so any later receipt or resend
                // refers to the same row.
                failureMsg = MessageSender.obtainMessage(-10002, sessionStr);
                MessageSender.getPendingMap().put(sessionStr, new PendingMessage(failureMsg, activeMessage, null));

                Payload.NewmineMsg.Builder builder = activeMessage.toPayloadMessage();
                int partNo = 0;
                boolean endMarkPending = true;

                // The loop keeps going while recording is active or chunks remain; it ends only
                // after stopSending and a fully drained queue. An empty queue is polled every 100
                // ms.
                while (activeFlag || pendingChunks.size() > 0) {
                    if (pendingChunks.size() == 0) {
                        SystemClock.sleep(100);
                        continue;
                    }

                    // Only this thread removes from the queue, so the size check above still holds
                    // when the first element is taken.
                    byte[] buf = pendingChunks.remove(0);
                    // Null or empty buffers are dropped and take no part number.
                    if (buf != null && buf.length != 0) {
                        builder.setPayloadBytes(ByteString.copyFrom(buf));
                        builder.setPayloadLen(buf.length);
                        // A chunk under 400 bytes with nothing queued behind it is taken as the
                        // end of the recording and carries the end marker. endMarkPending then
                        // becomes false, which drops the 100 ms gap and the trailing empty part.
                        if (buf.length < 400 && pendingChunks.isEmpty()) {
                            // Example: with chunks of 400, 400 and 150 bytes and nothing queued
                            // after the last, the parts are 1, 2 and 0xF0000003.
                            partNo++;
                            builder.setPartNumber(markLastPart(partNo));
                            endMarkPending = false;
                        } else {
                            partNo++;
                            builder.setPartNumber(partNo);
                        }
                    } else {
                        SystemClock.sleep(100);
                        continue;
                    }

                    // While recording is active, sending retries every 200 ms with no time limit;
                    // the limit applies only once stopSending has run.
                    while (!sent) {
                        if (service.isConnected()) {
                            sent = service.sendData(builder.build().toByteArray());
                        }
                        if (!sent) {
                            // 录音结束后 60 秒仍未发出 → 放弃发送
                            if (!activeFlag && (System.currentTimeMillis() - lastActiveTime) >= 60000) {
                                pendingChunks.clear();
                                MessageSender.getHandler().sendMessage(failureMsg);
                                return;
                            }
                            SystemClock.sleep(200);
                        }
                    }
                    // The flag is reset so the next part goes through its own send loop.
                    sent = false;

                    // The 100 ms gap between parts stops once the end marker has gone out.
                    if (endMarkPending) {
                        SystemClock.sleep(100);
                    }
                }

                // This empty part closes recordings whose last chunk was a full 400 bytes or was
                // followed by more data, so no chunk carried the marker.
                if (endMarkPending) {
                    builder.setPayloadBytes(ByteString.copyFrom(new byte[0]));
                    builder.setPayloadLen(0);
                    partNo++;
                    builder.setPartNumber(markLastPart(partNo));

                    while (!sent) {
                        if (service.isConnected()) {
                            sent = service.sendData(builder.build().toByteArray());
                        }
                        if (!sent) {
                            // By this point activeFlag is already false, so only the time since
                            // stopSending decides when to give up.
                            if (System.currentTimeMillis() - lastActiveTime >= 60000) {
                                pendingChunks.clear();
                                MessageSender.getHandler().sendMessage(failureMsg);
                                return;
                            }
                            SystemClock.sleep(200);
                        }
                    }
                }

                AppLogger.debug("发送语音消息 >> " + sessionStr);
                // Voice is always re-tagged for resend, so a missing receipt after 20 seconds
                // hands the session to ResendThread, which reloads the stored row.
                failureMsg.what = -10003;
                MessageSender.getHandler().sendMessageDelayed(failureMsg, 20 * 1000);

            } catch (Exception e) {
                e.printStackTrace();
                if (failureMsg != null) {
                    MessageSender.getHandler().sendMessage(failureMsg);
                }
            }
            AppLogger.debug("voice send thread end.");
        }
    }

    // ------------------------------------------------------------------
    // 内部线程 - 消息重发
    // ------------------------------------------------------------------

    public static class ResendThread extends Thread {
        /**
         * The id is both the database lookup key and the pendingMessages key.
         */
        public final String sessionId;

        public ResendThread(String sessionId) {
            this.sessionId = sessionId;
        }

        @Override
        public void run() {
            Message failureMsg = null;
            try {
                MessageDao messageDao = DatabaseHolder.getInstance().getMessageDao();
                // A missing database row ends the resend quietly, without touching the pending
                // map.
                VFMessage message = messageDao.findMessage(AccountPrefs.getInstance().getUserId(), sessionId);
                // Each later check runs against the reloaded row, not against any object held by
                // the original sender.
                if (message == null) return;

                // As in the other send paths, a target that is no longer reachable ends the resend
                // without a status change or callback.
                if (message.getTargetType() == Payload.NewmineMsg.TargetType.ToGroup_VALUE) {
                    if (DatabaseHolder.getInstance().getGroupDao().isGroupUnavailable(message.getTargetId())) {
                        AppLogger.error("发送语音失败,已不在群组内 >> " + message.getSessionId());
                        return;
                    }
                } else {
                    if (DatabaseHolder.getInstance().getUserDao().isNotFriendOrBlocked(message.getTargetId())) {
                        AppLogger.error("发送语音失败,不是好友或已被拉黑 >> " + message.getSessionId());
                        return;
                    }
                }

                // This new Message becomes the failure carried by the replacement entry, and the
                // code stays -10002, so the final outcome here is a plain failure, never another
                // resend.
                failureMsg = MessageSender.obtainMessage(-10002, sessionId);
                // This replaces any pending entry for the session and keeps its callback.
                PendingMessage previous = MessageSender.getPendingMap().get(sessionId);
                MessageSender.getPendingMap().put(sessionId, new PendingMessage(failureMsg, message,
                        previous == null ? null : previous.callback));
                boolean sent = false;
                // Counts completed send rounds; at most three are made.
                int retryCount = 0;

                Payload.NewmineMsg.Builder senderBuilder = message.toPayloadMessage();
                // The loop ends as soon as the pending entry disappears, which happens when a
                // receipt or a failure is handled on the main thread.
                while (MessageSender.getPendingMap().containsKey(sessionId) && retryCount < 3) {
                    // Each round first marks the row as sending again and, for non-notice
                    // messages, refreshes the chat view.
                    messageDao.updateMessageStatus(sessionId, VFMessage.MESSAGE_STATUS_SENDING);
                    if (message.getPayloadType() != VFMessage.PAYLOAD_TYPE_NOTICE) {
                        MessageSender.notifyChatUpdate(
                                message.getSessionId(),
                                message.getTargetId(),
                                message.getTargetType());
                    }

                    NetWorkerService service = NetWorkerService.getCurrentService();
                    int partNum = 0;
                    // The 60-second budget starts over with each round.
                    long sendStart = System.currentTimeMillis();

                    switch (message.getPayloadType()) {
                        // ── 内容为文件路径：按文件内容分块发送 ──
                        case Payload.NewmineMsg.PayloadType.Audio_VALUE:
                        // For audio types, the stored content is a file path; the file's bytes are
                        // what get sent.
                        case Payload.NewmineMsg.PayloadType.PastAudio_VALUE: {
                            String filePath = message.getContent();
                            // A missing path or file fails the message at once, with no further
                            // rounds.
                            if (TextUtils.isEmpty(filePath)) {
                                MessageSender.getHandler().sendMessage(failureMsg);
                                return;
                            }
                            File file = new File(filePath);
                            if (!file.exists()) {
                                MessageSender.getHandler().sendMessage(failureMsg);
                                return;
                            }

                            FileInputStream fis = null;
                            try {
                                fis = new FileInputStream(file);
                                // A read shorter than 400 bytes is taken as the end of the file
                                // and carries the end marker. When the file's length is a multiple
                                // of 400, the empty part below closes it instead.
                                byte[] buf = new byte[400];
                                int len;
                                boolean endMarkPending = true;
                                while ((len = fis.read(buf)) > 0) {
                                    if (len < 400) {
                                        byte[] remain = new byte[len];
                                        System.arraycopy(buf, 0, remain, 0, len);
                                        senderBuilder.setPayloadLen(len);
                                        senderBuilder.setPayloadBytes(ByteString.copyFrom(remain));
                                        endMarkPending = false;
                                        partNum++;
                                        senderBuilder.setPartNumber(markLastPart(partNum));
                                    } else {
                                        senderBuilder.setPayloadLen(400);
                                        senderBuilder.setPayloadBytes(ByteString.copyFrom(buf));
                                        partNum++;
                                        senderBuilder.setPartNumber(partNum);
                                    }

                                    while (!sent) {
                                        if (service.isConnected()) {
                                            sent = service.sendData(senderBuilder.build().toByteArray());
                                        }
                                        if (!sent) {
                                            if (System.currentTimeMillis() - sendStart >= 60000) {
                                                MessageSender.getHandler().sendMessage(failureMsg);
                                                return;
                                            }
                                            SystemClock.sleep(200);
                                        }
                                    }
                                    sent = false;
                                    // The buffer is zeroed so that a full-length copy can never
                                    // carry bytes left over from an earlier read.
                                    Arrays.fill(buf, (byte) 0);
                                    if (endMarkPending) {
                                        SystemClock.sleep(100);
                                    }
                                }
                                if (endMarkPending) {
                                    senderBuilder.setPayloadBytes(ByteString.copyFrom(new byte[0]));
                                    senderBuilder.setPayloadLen(0);
                                    partNum++;
                                    senderBuilder.setPartNumber(markLastPart(partNum));
                                    while (!sent) {
                                        if (service.isConnected()) {
                                            sent = service.sendData(senderBuilder.build().toByteArray());
                                        }
                                        if (!sent) {
                                            if (System.currentTimeMillis() - sendStart >= 60000) {
                                                MessageSender.getHandler().sendMessage(failureMsg);
                                                return;
                                            }
                                            SystemClock.sleep(200);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Read errors are only printed; the round still counts and goes on
                                // to the wait below.
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (fis != null) fis.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        }
                        // ── 内容为文本：按 400 字节切片发送 ──
                        case Payload.NewmineMsg.PayloadType.Text_VALUE:
                        case Payload.NewmineMsg.PayloadType.NameCard_VALUE:
                        case VFMessage.PAYLOAD_TYPE_SIGN_IN:
                        case VFMessage.PAYLOAD_TYPE_NOTICE: {
                            // Text-like types split the stored content exactly as
                            // sendPayloadInternal does. Here an 80 ms pause follows every full
                            // chunk, including the last one.
                            byte[] raw = message.getContent().getBytes(StandardCharsets.UTF_8);
                            int totalLen = raw.length;
                            final int MAX_CHUNK = 400;
                            int fullChunks = totalLen / MAX_CHUNK;
                            int remainder = totalLen % MAX_CHUNK;
                            byte[] chunk = new byte[MAX_CHUNK];

                            for (int j = 0; j < fullChunks; j++) {
                                Arrays.fill(chunk, (byte) 0);
                                System.arraycopy(raw, j * MAX_CHUNK, chunk, 0, MAX_CHUNK);
                                ByteString seg = ByteString.copyFrom(chunk);
                                partNum++;
                                senderBuilder.setPartNumber(partNum);
                                if (remainder == 0 && j == fullChunks - 1) {
                                    senderBuilder.setPartNumber(markLastPart(partNum));
                                }
                                senderBuilder.setPayloadLen(seg.size());
                                senderBuilder.setPayloadBytes(seg);

                                while (!sent) {
                                    if (service.isConnected()) {
                                        sent = service.sendData(senderBuilder.build().toByteArray());
                                    }
                                    if (!sent) {
                                        if (System.currentTimeMillis() - sendStart >= 60000) {
                                            MessageSender.getHandler().sendMessage(failureMsg);
                                            return;
                                        }
                                        SystemClock.sleep(200);
                                    }
                                }
                                sent = false;

                                SystemClock.sleep(80);
                            }

                            if (remainder > 0) {
                                byte[] extra = new byte[remainder];
                                System.arraycopy(raw, totalLen - remainder, extra, 0, remainder);
                                ByteString seg = ByteString.copyFrom(extra);
                                partNum++;
                                senderBuilder.setPartNumber(markLastPart(partNum));
                                senderBuilder.setPayloadLen(seg.size());
                                senderBuilder.setPayloadBytes(seg);

                                while (!sent) {
                                    if (service.isConnected()) {
                                        sent = service.sendData(senderBuilder.build().toByteArray());
                                    }
                                    if (!sent) {
                                        if (System.currentTimeMillis() - sendStart >= 60000) {
                                            MessageSender.getHandler().sendMessage(failureMsg);
                                            return;
                                        }
                                        SystemClock.sleep(200);
                                    }
                                }
                                sent = false;
                            }
                            break;
                        }
                    }

                    // For rounds 1 and 2, the wait below can end the loop early if a receipt
                    // clears the entry. After round 3, the failure is scheduled instead.
                    retryCount++;
                    AppLogger.debug(retryCount + "次重发消息 >> " + sessionId);
                    if (retryCount < 3) {
                        // 最多等待约 20 秒回执，收到回执后条目会被移除
                        int waitCount = 0;
                        // Up to 100 checks 200 ms apart make roughly 20 seconds of waiting for the
                        // receipt before the next round.
                        while (MessageSender.getPendingMap().containsKey(sessionId)) {
                            if (waitCount++ >= 100) {
                                break;
                            }
                            SystemClock.sleep(200);
                        }
                    } else {
                        // Example: with no receipt at all, three rounds go out about 20 seconds
                        // apart, and 20 seconds after the third, handleSendFailure marks the row
                        // failed and calls back false, unless a receipt has arrived in between.
                        MessageSender.getHandler().sendMessageDelayed(failureMsg, 20 * 1000);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (failureMsg != null) {
                    // As in the other paths, an exception reports failure only after the
                    // replacement entry and its Message exist.
                    MessageSender.getHandler().sendMessage(failureMsg);
                }
            } finally {
                AppLogger.debug("重发消息结束 >> " + sessionId);
            }
        }
    }

    // ------------------------------------------------------------------
    // 静态回调
    // ------------------------------------------------------------------

    public interface SendCallback {
        /**
         * success is true from handleSendSuccess and false from handleSendFailure; each fires at
         * most once per pending entry, since the entry is removed right after.
         */
        void onResult(String sessionId, boolean success);
    }

    // ------------------------------------------------------------------
    // 内部数据类
    // ------------------------------------------------------------------

    public static class PendingMessage {
        /**
         * This is the Message that is either posted as the timeout or sent as the failure; its obj
         * is what handleSendSuccess uses to cancel it.
         */
        public Message message;
        /**
         * The message's payload type decides the outcome on success: notices are deleted, all
         * others have their status updated.
         */
        public VFMessage vfMessage;
        /**
         * May be null, for voice sends, receipts and resends that had no earlier entry.
         */
        public SendCallback callback;

        public PendingMessage(Message message, VFMessage vfMessage, SendCallback callback) {
            this.message = message;
            this.vfMessage = vfMessage;
            this.callback = callback;
        }
    }

    // ------------------------------------------------------------------
    // 工具方法
    // ------------------------------------------------------------------

    public static void dispatchSuccess(String sessionId) {
        // Called from mainHandler for code -10001.
        handleSendSuccess(sessionId);
    }

    /**
     * Called from mainHandler for code -10002, either from a timeout or from a send that gave up.
     */
    public static void dispatchFailure(String sessionId) {
        handleSendFailure(sessionId);
    }

    public static Message obtainMessage(int what, Object obj) {
        return createMessage(what, obj);
    }

    public static Map<String, PendingMessage> getPendingMap() {
        return pendingMessages;
    }

    public static Handler getHandler() {
        return mainHandler;
    }

    /**
     * A new Message is built instead of taking one from the pool, since the senders keep these
     * objects and may change their what code later.
     */
    public static Message createMessage(int what, Object obj) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        return msg;
    }

    /**
     * Acts only while an entry exists, so duplicate or late receipts for the same session are
     * ignored.
     */
    public static void handleSendSuccess(String sessionId) {
        if (pendingMessages.containsKey(sessionId)) {
            AppLogger.debug("消息发送成功:" + sessionId);
            PendingMessage pending = pendingMessages.get(sessionId);
            if (pending != null) {
                // Handler.removeMessages matches obj by identity, which works because the entry
                // holds the very Message, and so the very string, that was posted.
                mainHandler.removeMessages(-10002, pending.message.obj);
                mainHandler.removeMessages(-10003, pending.message.obj);
                if (pending.vfMessage != null) {
                    MessageDao dao = DatabaseHolder.getInstance().getMessageDao();
                    if (pending.vfMessage.getPayloadType() == VFMessage.PAYLOAD_TYPE_NOTICE) {
                        dao.deleteBySessionId(sessionId);
                    } else {
                        // If an arrival or listened reply has already moved the status ahead, it
                        // is left as is and no refresh is broadcast.
                        int status = dao.getMessageStatus(sessionId);
                        // 已送达 / 已收听状态不覆盖
                        if (status != VFMessage.MESSAGE_STATUS_SEND_ARRIVED
                                && status != VFMessage.MESSAGE_STATUS_SEND_LISTENED) {
                            dao.updateMessageStatus(sessionId,
                                    VFMessage.MESSAGE_STATUS_SEND_SUCCEED);
                            notifyChatUpdate(pending.vfMessage.getSessionId(),
                                    pending.vfMessage.getTargetId(),
                                    pending.vfMessage.getTargetType());
                        }
                    }
                }
                if (pending.callback != null) {
                    pending.callback.onResult(sessionId, true);
                }
            }
            pendingMessages.remove(sessionId);
        }
    }

    /**
     * The row is marked failed before the callback runs. Notices get no chat refresh, since they
     * have no place in the chat view.
     */
    public static void handleSendFailure(String sessionId) {
        if (pendingMessages.containsKey(sessionId)) {
            AppLogger.error("消息发送失败:" + sessionId);
            MessageDao dao = DatabaseHolder.getInstance().getMessageDao();
            dao.updateMessageStatus(sessionId, VFMessage.MESSAGE_STATUS_SEND_FAILED);
            PendingMessage pending = pendingMessages.get(sessionId);
            if (pending != null) {
                if (pending.vfMessage != null
                        && pending.vfMessage.getPayloadType() != VFMessage.PAYLOAD_TYPE_NOTICE) {
                    notifyChatUpdate(pending.vfMessage.getSessionId(),
                            pending.vfMessage.getTargetId(),
                            pending.vfMessage.getTargetType());
                }
                if (pending.callback != null) {
                    pending.callback.onResult(sessionId, false);
                }
            }
            pendingMessages.remove(sessionId);
        }
    }

    /**
     * An arrival reply never overwrites listened, so replies arriving out of order cannot move the
     * status backward.
     */
    public static void handleArriveReply(String sessionId, long targetId, int targetType) {
        MessageDao dao = DatabaseHolder.getInstance().getMessageDao();
        if (dao.getMessageStatus(sessionId) == VFMessage.MESSAGE_STATUS_SEND_LISTENED) return;
        dao.updateMessageStatus(sessionId, VFMessage.MESSAGE_STATUS_SEND_ARRIVED);
        notifyChatUpdate(sessionId, targetId, targetType);
        AppLogger.debug("收到已送达回应 << " + sessionId);
    }

    /**
     * Listened is the furthest state here, so it is written without checking the current status.
     */
    public static void handleListenedReply(String sessionId, long targetId, int targetType) {
        MessageDao dao = DatabaseHolder.getInstance().getMessageDao();
        dao.updateMessageStatus(sessionId, VFMessage.MESSAGE_STATUS_SEND_LISTENED);
        notifyChatUpdate(sessionId, targetId, targetType);
        AppLogger.debug("收到已收听回应 << " + sessionId);
    }

    /**
     * The database work goes to the executor; only the log line runs on the caller's thread.
     */
    public static void handleReadReply(long targetId, int targetType) {
        ExecutorProvider.getInstance().getExecutor().execute(() -> markReadForTarget(targetId, targetType));
        AppLogger.debug("<< 收到已阅读回应 <<");
    }

    /**
     * Receipts can arrive on any thread; posting code -10001 moves the success handling onto the
     * main looper.
     */
    public static void postSendSuccess(String sessionId) {
        mainHandler.sendMessage(createMessage(-10001, sessionId));
    }

    /**
     * Target id and type travel as extras so listeners can refresh only the affected conversation.
     */
    public static void notifyChatUpdate(String sessionId, long targetId, int targetType) {
        Map<String, Object> map = new HashMap<>();
        map.put("key_session_id", sessionId);
        map.put("key_target_id", targetId);
        map.put("key_target_type", targetType);
        BroadcastSender.sendWithExtras("com.solrerel.voice.ACTION_UPDATE_CHAT_MESSAGE_LIST", map);
    }

    /**
     * 标记最后一个分块（最高 4 位置 1）。
     */
    public static int markLastPart(int partNum) {
        // Example: 3 becomes 0xF0000003, which is -268435453 as an int. The low 28 bits keep the
        // part count.
        return partNum | 0xf0000000;
    }

    /**
     * Reads back the flag set by markLastPart; the part count itself stays in the low 28 bits.
     */
    public static boolean isLastPart(int partNum) {
        // The shift sign-extends, so masking the low four bits yields the top nibble. 0xF0000003
        // gives 15, while 3 gives 0.
        return (partNum >> 28 & 0xf) == 15;
    }
}
