/*
 * Keeps the chat connection and the push-to-talk voice flow running as a foreground service.
 * Events from the native link enter through onEvent and are queued on NetWorkerHandler, which runs
 * on the main looper and decodes raw frames on a single-thread executor before passing them to
 * routeMessage. routeMessage sends text-like frames through messageAssembler, audio to
 * PttController and acknowledgements to handleAckMsg; received messages end in processMessage,
 * which stores them, updates recent chats and notifies. Handler codes tie the steps together:
 * 10001 connects, 10002 requests history, 10003 starts recording, 10006 settles the reply target
 * and 10007 plays the next quick contact. The destroyed flag decides whether a dropped connection
 * is reconnected.
 */
package com.solrerel.voice.projector.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.alibaba.fastjson.JSONObject;
import com.google.protobuf.InvalidProtocolBufferException;
import com.solrerel.voice.audio.OpusCodec;
import com.solrerel.voice.network.MessageAssembler;
import com.solrerel.voice.network.NewmineNetLink;
import com.solrerel.voice.network.Payload;
import com.solrerel.voice.projector.entity.Account;
import com.solrerel.voice.projector.entity.Group;
import com.solrerel.voice.projector.entity.GroupEvent;
import com.solrerel.voice.projector.entity.GroupMember;
import com.solrerel.voice.projector.entity.QuickContact;
import com.solrerel.voice.projector.entity.RecentChat;
import com.solrerel.voice.projector.entity.ReplyTarget;
import com.solrerel.voice.projector.entity.User;
import com.solrerel.voice.projector.entity.UserFriend;
import com.solrerel.voice.projector.entity.UserGroup;
import com.solrerel.voice.projector.entity.VFMessage;
import com.solrerel.voice.projector.receiver.VFReceiver;
import com.solrerel.voice.projector.tv.R;
import com.solrerel.voice.projector.ui.QRCodeLoginActivity;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AccountPrefs;
import unnamed.ApiConfig;
import unnamed.AppLogger;
import unnamed.AudioRecorder;
import unnamed.AudioTask;
import unnamed.AudioTtsHelper;
import unnamed.BroadcastHelper;
import unnamed.BroadcastSender;
import unnamed.DatabaseHolder;
import unnamed.EventBus;
import unnamed.ExecutorProvider;
import unnamed.FloatingVoicePopup;
import unnamed.HashUtils;
import unnamed.ApiCallback;
import unnamed.JsonUtils;
import unnamed.MessageSender;
import unnamed.NotificationHelper;
import unnamed.PcmPlayer;
import unnamed.PromptSoundPlayer;
import unnamed.PttController;
import unnamed.QuickCallNotifier;
import unnamed.SettingsPrefs;
import unnamed.SyncManager;
import unnamed.ToastHelper;
import unnamed.WebSocketClient;

public class NetWorkerService extends Service implements NewmineNetLink.TcpEventListener {
    /**
     * Set in onCreate and read through getCurrentService, for example by FriendAcceptTask and the
     * recorder toasts.
     */
    public static NetWorkerService instance;

    /**
     * When true, a disconnection event (code -1) is ignored instead of reconnecting. onDestroy, a
     * non-idle call state and a login kick set it; connectServer clears it at the start of every
     * attempt.
     */
    public boolean destroyed = false;
    public AudioRecorder audioRecorder;
    /**
     * Started by handler code 10001 the first time. A Thread can be started only once, so later
     * reconnects start fresh ConnectThread instances instead.
     */
    public final ConnectThread connectThread = new ConnectThread();
    /**
     * Guards startIntercom and stopIntercom so repeated key events can neither start a second
     * recording nor stop one twice.
     */
    public boolean intercomActive;
    public BroadcastHelper broadcastHelper;

    /**
     * Single worker thread that decodes frames from handler code 1, so frames are parsed and
     * routed in arrival order, off the main thread.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Keeps the ReceiveAudioService only when the binder is of the expected type; a disconnection
     * leaves the last reference in place.
     */
    public final ServiceConnection audioServiceConnection = new ServiceConnection() {
        public ReceiveAudioService audioService;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof ReceiveAudioService.ServiceBinder) {
                audioService = ((ReceiveAudioService.ServiceBinder) service).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    /**
     * All timing in the service goes through this handler's message codes: reconnects, delayed
     * history requests, key timing and reply-target checks. removeMessages on a code cancels the
     * pending step.
     */
    public final Handler handler = new NetWorkerHandler(this);
    /**
     * Round-robin position in the quick contact list. It is reduced modulo the current list size
     * when used, so a list that has shrunk still yields a valid entry.
     */
    public int quickContactIndex = 0;
    /**
     * Player for a spoken contact name; while it exists and is playing, the quick-contact methods
     * treat the service as busy.
     */
    public PcmPlayer voicePlayer = null;
    /**
     * Receives whole messages once routeMessage has fed their frames to the assembler, and learns
     * through sendAck whether a session arrived in full.
     */
    public final MessageAssembler messageAssembler = new MessageAssembler() {

        @Override
        public void deliverMessage(Payload.NewmineMsg msg) {
            switch (msg.getPayloadType()) {
                case Notice:// 系统通知
                    handleSystemNotice(msg);
                    break;
                case KickByAnotherLogin:// 异地登陆（顶替登陆）
                    // The kick text is posted as code -2, so token expiry is handled on the main
                    // thread with the server's payload text.
                    Message kickOfflineMsg = handler.obtainMessage(-2, msg.getPayloadBytes().toStringUtf8());
                    handler.sendMessage(kickOfflineMsg);
                    break;
                default:
                    // Only direct messages get an arrival receipt here; group messages are stored
                    // without one.
                    if (msg.getTargetType() == Payload.NewmineMsg.TargetType.ToUser) {
                        MessageSender.sendArriveReceipt(msg.getSourceId(), MessageAssembler.sessionIdOf(msg));
                    }
                    // Passing shouldPlay false and errorCode 0 makes processMessage store these
                    // messages as received, not listened.
                    processMessage(new VFMessage(msg), false, 0);
                    break;
            }
        }

        @Override
        public void sendAck(boolean ok, String sessionId) {
            if (ok) {
                MessageSender.sendClientReply(sessionId);
            } else {
                // A failed session is not acknowledged; instead its history is requested again 500
                // ms later through code 10002.
                Message msg = new Message();
                msg.what = 10002;
                msg.obj = sessionId;
                handler.sendMessageDelayed(msg, 500L);
            }
        }
    };
    /**
     * One listener shared by the real-time and file voice players; it is registered in onCreate
     * and removed in onDestroy.
     */
    public final PttController.PlayerListener voicePlayerListener = new PttController.PlayerListener() {
        @Override
        public void onMessageDone(VFMessage message) {
            // A fully received voice message is acknowledged to the server with its session id.
            if (message.isComplete()) {
                MessageSender.sendClientReply(message.getSessionId());
            } else {
                // 可能因网络问题收不到后续语音片段，等待收齐时间太久会影响下一条消息播放，取消播放并移除
                String sessionId = message.getSessionId();
                // The first String instance stored for a session is kept. routeMessage passes the
                // stored value to removeMessages, which matches obj by identity, so only requests
                // that carry that same instance are cancelled when a new fragment arrives.
                if (!pendingSessions.containsKey(sessionId)) {
                    pendingSessions.put(sessionId, sessionId);
                }
                // Queues a history request for the session after 500 ms and again after 60 s. Both
                // carry the same sessionId instance, so one removeMessages call drops them
                // together.
                Message msg1 = new Message();
                msg1.what = 10002;
                msg1.obj = sessionId;
                handler.sendMessageDelayed(msg1, 500L);
                Message msg2 = new Message();
                msg2.what = 10002;
                msg2.obj = sessionId;
                handler.sendMessageDelayed(msg2, 60 * 1000L);
            }
        }

        @Override
        public void onTaskStateChanged(AudioTask audioTask) {
            // Types 1 and 2 end a played message. Unless errorCode is 2, the popup is hidden and
            // code 10006 is queued 10 s later to settle the reply target. The message is then
            // stored with its play outcome. Type 3 moves the queue on to the next item.
            switch (audioTask.type) {
                case 1:
                case 2:
                    if (audioTask.errorCode != 2) {
                        FloatingVoicePopup.getInstance().hideOnMainThread();
                        handler.sendEmptyMessageDelayed(10006, 10 * 1000L);
                    }
                    processMessage(audioTask.message, audioTask.shouldPlay, audioTask.errorCode);
                    break;
                case 3:
                    PttController.getInstance().playNext();
                    break;
            }
        }

        @Override
        public void onTaskStarted(AudioTask audioTask) {
            // Only type 1 tasks show the popup and redirect replies.
            if (audioTask.type != 1) {
                return;
            }
            VFMessage message = audioTask.message;
            FloatingVoicePopup.getInstance().showMessage(message);
            // 将回复对象切换到语音来源
            JSONObject jo = new JSONObject();
            jo.put("type", message.getTargetType());
            jo.put("id", message.getTargetId());
            // After 2 s, code 10005 makes the voice's sender the reply target. The 10006 check
            // queued when playback ends may later switch the target back to the intercom target.
            Message msg = handler.obtainMessage(10005, jo);
            handler.sendMessageDelayed(msg, 2 * 1000);
        }
    };

    public static void startNetService(Context context) {
        Intent intent = new Intent(context, NetWorkerService.class);
        // From Android O a service started from the background must be started as a foreground
        // service; onStartCommand then promotes it with startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stopNetService(Context context) {
        Intent intent = new Intent(context, NetWorkerService.class);
        context.stopService(intent);
    }

    /**
     * Returns null before the first onCreate.
     */
    public static NetWorkerService getCurrentService() {
        return instance;
    }

    /**
     * Turns a native link event into a handler message, so all handling happens on the main
     * looper.
     */
    @Override
    public void onEvent(int what, byte[] payload) {
        AppLogger.debug("NetWorkerEvent what => " + what);
        Message msg = new Message();
        msg.what = what;
        // Codes 101 to 107 carry ASCII text and code 1 carries a raw frame. Every other code is
        // posted with a null obj, which is what the -1 disconnection branch expects.
        switch (what) {
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
                msg.obj = new String(payload, 0, payload.length, StandardCharsets.US_ASCII);
                break;
            case 1:
                // The frame is copied because the handler reads it later on other threads, and the
                // queued message must not share the caller's array.
                byte[] content = new byte[payload.length];
                System.arraycopy(payload, 0, content, 0, payload.length);
                msg.obj = content;
                break;
        }
        handler.sendMessage(msg);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The service is registered as link listener and player listener before the first connect.
        // scheduleReconnect(0) posts code 10001 at once, and that code starts the connect thread.
        NewmineNetLink.getInstance().setOnTcpEventListener(this);
        PttController.getInstance().addRealTimeVoicePlayerListener(voicePlayerListener);
        PttController.getInstance().addFileVoicePlayerListener(voicePlayerListener);
        registerReceivers();
        scheduleReconnect(0L);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.debug("-------> onDestroy <-------");
        stopForeground(true);
        // Order matters here: queued connect attempts are dropped and destroyed is set before
        // disconnecting, so a -1 event that arrives afterwards is ignored rather than reconnected.
        handler.removeMessages(10001);
        destroyed = true;
        disconnect();
        NewmineNetLink.getInstance().setOnTcpEventListener(null);
        // Queued frames are dropped and the decoding executor is shut down, so no further frames
        // are routed; a frame already on the worker still finishes.
        handler.removeMessages(1);
        executor.shutdown();
        PttController.getInstance().removeRealTimeVoicePlayerListener(voicePlayerListener);
        PttController.getInstance().removeFileVoicePlayerListener(voicePlayerListener);
        unregisterReceivers();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Builds a silent notification with minimum priority and secret visibility, so the service
        // can run in the foreground; tapping it opens QRCodeLoginActivity.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.solrerel.voice.CHANNEL_OTHER");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(getString(R.string.app_name));
        // FLAG_IMMUTABLE is added only from API 23 onward.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
        builder.setContentText("无界面");
        builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, QRCodeLoginActivity.class), flag));
        builder.setSound(null);
        builder.setVibrate(null);
        builder.setShowWhen(false);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        // From O the channel must exist before startForeground posts to it; IMPORTANCE_NONE with
        // no sound, lights or vibration keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("com.solrerel.voice.CHANNEL_OTHER", "其他通知",
                    NotificationManager.IMPORTANCE_NONE);
            channel.setSound(null, null);
            channel.setVibrationPattern(null);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // 创建通知渠道
            NotificationManagerCompat.from(this).createNotificationChannel(channel);
        }
        startForeground(-1001, builder.build());
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and its connect attempt again.
        return Service.START_STICKY;
    }

    /**
     * Creates the recorder lazily on the first intercom and wires its callbacks; later calls reuse
     * the same recorder.
     */
    public final void initRecorder() {
        if (audioRecorder == null) {
            audioRecorder = new AudioRecorder();
            audioRecorder.setOnAudioRecordListener(new AudioRecorder.OnAudioRecordListener() {
                @Override
                public void onVolumeChanged(double v) {
                    EventBus.getInstance().postVolume(v);
                }

                @Override
                public void onRecordFinished(int state, VFMessage message) {
                    EventBus.getInstance().postRecordEnd();
                    // States -1 and -2 only show a toast. Any state other than 0 does nothing
                    // beyond posting the end of the recording.
                    switch (state) {
                        case -1:
                            ToastHelper.show(getCurrentService(), R.string.recording_error);
                            break;
                        case -2:
                            ToastHelper.show(getCurrentService(), R.string.recording_time_too_short);
                            break;
                        case 0:
                            PromptSoundPlayer.play(R.raw.record_end_prompt_tone);
                            // The sent message is stored as failed when its group is unavailable,
                            // or when the target user is not a friend or is blocked.
                            if (message.getTargetType() == Payload.NewmineMsg.TargetType.ToGroup_VALUE) {
                                if (DatabaseHolder.getInstance().getGroupDao().isGroupUnavailable(message.getTargetId())) {
                                    message.setMessageStatus(VFMessage.MESSAGE_STATUS_SEND_FAILED);
                                }
                            } else {
                                if (DatabaseHolder.getInstance().getUserDao().isNotFriendOrBlocked(message.getTargetId())) {
                                    message.setMessageStatus(VFMessage.MESSAGE_STATUS_SEND_FAILED);
                                }
                            }
                            DatabaseHolder.getInstance().getMessageDao().insert(message);
                            MessageSender.notifyChatUpdate(message.getSessionId(),
                                    message.getTargetId(), message.getTargetType());
                            // 显示最近聊天
                            RecentChat chat = new RecentChat(
                                    message.getTargetId(), message.getTargetType(),
                                    "我:" + "[语音]", message.getTimestamp(), false,
                                    false);
                            DatabaseHolder.getInstance().getRecentChatDao().save(chat);
                            BroadcastSender.send("com.solrerel.voice.ACTION_UPDATE_RECENT_CHAT_LIST");
                            break;
                    }
                }

                @Override
                public void onRecordStarted(VFMessage message) {
                }
            });
        }
    }

    /**
     * Posts code 10001 only when none is pending, so repeated calls never stack attempts. For
     * example, after scheduleReconnect(5000) a call with 200 ms is ignored until the first one
     * fires.
     */
    public final void scheduleReconnect(long delay) {
        if (!handler.hasMessages(10001)) {
            handler.sendEmptyMessageDelayed(10001, delay);
        }
    }

    /**
     * Synchronized on the service, the same lock ConnectThread takes, so two connect threads can't
     * run at once. It returns early when a link already exists or when no login token is stored.
     */
    public final synchronized void connectServer() {
        // destroyed is cleared first, so disconnection events after this attempt trigger
        // reconnects again.
        destroyed = false;
        if (isConnected()) {
            return;
        }
        AccountPrefs prefs = AccountPrefs.getInstance();
        String token = prefs.getToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        long deviceId = prefs.getDeviceId();
        // The chat address falls back to the API host when its pref is empty, and the port falls
        // back to 28953. Integer.parseInt throws NumberFormatException for a stored port that
        // isn't a number.
        String addr = TextUtils.isEmpty(prefs.getChatServerAddress())
                ? prefs.getApiServerHost() : prefs.getChatServerAddress();
        int port = TextUtils.isEmpty(prefs.getChatServerPort()) ?
                28953 : Integer.parseInt(prefs.getChatServerPort());
        AppLogger.debug(addr + ":" + port + "," + deviceId);
        boolean result = connect(addr, port, deviceId, token);
        AppLogger.debug("连接聊天服务器：" + (result ? "成功" : "失败"));
        HashMap<String, Object> data = new HashMap<>();
        // On success any queued reconnect is dropped. 500 ms later, history is requested (code
        // 10002 with a null obj) and unsent messages are resent (code 10004).
        if (result) {
            data.put("key_tcp_connect_status", true);
            handler.removeMessages(10001);
            handler.sendEmptyMessageDelayed(10002, 500L);
            handler.sendEmptyMessageDelayed(10004, 500L);
        } else {
            // On failure the link is reset, a retry is scheduled and SyncManager is told which
            // address failed; the status broadcast then carries false.
            data.put("key_tcp_connect_status", false);
            disconnect();
            // 5 秒后重连
            scheduleReconnect(5000L);
            SyncManager.Companion.getInstance().onConnectFailed(addr, port);
        }
        BroadcastSender.sendWithExtras("com.solrerel.voice.ACTION_TCP_CONNECTED_STATUS_CHANGE", data);
    }

    /**
     * Thin wrapper around the native connect; it returns true only when the native call reports
     * success.
     */
    public boolean connect(String host, int port, long deviceId, String token) {
        return NewmineNetLink.getInstance().nativeConnect(host, port, deviceId, token);
    }

    public void disconnect() {
        NewmineNetLink.getInstance().nativeDisconn();
    }

    public boolean isConnected() {
        return NewmineNetLink.getInstance().nativeIsConnected();
    }

    public boolean sendData(byte[] payload) {
        return NewmineNetLink.getInstance().nativeSendData(payload);
    }

    /**
     * Listens for PTT key broadcasts and call-state changes; unregisterReceivers releases the
     * helper.
     */
    public final void registerReceivers() {
        // 注册广播接收器并设置事件处理器
        broadcastHelper = BroadcastHelper.with(this)
                .addActions("com.TIMETELLER.DOWN", "com.TIMETELLER.REPEAT",
                        "com.TIMETELLER.UP", "sasincomm.intent.action.CALL")
                .setListener(new BroadcastHelper.OnReceiveListener() {
            // Time of the last key-down; it tells a short press (released within 500 ms) from a
            // long press.
            public long downTime;
            // Time of the last single tap; it detects a second tap within 500 ms.
            public long lastTapTime;

            @Override
            public void onReceive(BroadcastReceiver receiver, Intent intent) {
                if (intent.getAction() == null) {
                    return;
                }
                AppLogger.debug(intent.getAction());
                switch (intent.getAction()) {
                    case "com.TIMETELLER.DOWN":
                        this.downTime = System.currentTimeMillis();
                        // If the key is still held after 500 ms, code 10003 starts recording; a
                        // short press cancels it on release.
                        handler.sendEmptyMessageDelayed(10003, 500L);
                        break;
                    case "com.TIMETELLER.UP":
                        // Example: key down at 0 ms and up at 300 ms is a short press. If the
                        // previous tap was at -200 ms it is a double tap; otherwise code 10007 is
                        // queued and the single-tap action runs at 800 ms, unless another tap
                        // within 500 ms turns it into a double tap.
                        if (System.currentTimeMillis() - this.downTime <= 500) {
                            // 短按
                            handler.removeMessages(10003);
                            if (System.currentTimeMillis() - this.lastTapTime <= 500) {
                                AppLogger.info("PTT 双击");
                                // A double tap cancels the pending single-tap action and toggles
                                // playback: it stops what is playing, or replays the last received
                                // voice.
                                handler.removeMessages(10007);
                                if (PttController.getInstance().isPlaying()) {
                                    PttController.getInstance().stop();
                                } else {
                                    playLastReceivedVoice();
                                }
                            } else {
                                this.lastTapTime = System.currentTimeMillis();
                                handler.sendEmptyMessageDelayed(10007, 500L);
                            }
                        } else {
                            AppLogger.info("PTT 长按松开");
                            // Releasing after more than 500 ms ends the recording that code 10003
                            // started.
                            stopIntercom();
                        }
                        break;
                    case "sasincomm.intent.action.CALL":
                        String callState = intent.getStringExtra("Call_State");
                        AppLogger.info("call_state: " + callState);
                        if ("Idle".equals(callState)) {
                            // 尝试重连 TCP
                            scheduleReconnect(500L);
                        } else {
                            // 暂停播放消息
                            if (PttController.getInstance().isPlaying()) {
                                PttController.getInstance().stop();
                            }
                            // destroyed is set before disconnecting, so the -1 handler does not
                            // reconnect during the call; only an Idle state reconnects.
                            destroyed = true;
                            disconnect();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Does nothing when no received message is stored.
     */
    public void playLastReceivedVoice() {
        VFMessage message = DatabaseHolder.getInstance().getMessageDao().getLastReceived();
        if (message == null) {
            return;
        }
        PttController.getInstance().play(message);
    }

    /**
     * isURTMode selects Audio or PastAudio as the payload type; handler code 10003 passes true.
     */
    public void startIntercom(boolean isURTMode) {
        if (intercomActive) {
            return;
        }
        ReplyTarget target = MessageSender.replyTarget;
        // A target id or type below 1 means no reply target is set. The newest recent chat is then
        // written into the shared replyTarget object itself; with no recent chat, a tone plays and
        // nothing is recorded.
        if (target.targetId < 1 || target.targetType < 1) {
            List<RecentChat> chatList = DatabaseHolder.getInstance().getRecentChatDao().query(0, 1);
            if (!chatList.isEmpty()) {
                RecentChat chat = chatList.get(0);
                target.targetType = chat.getType();
                target.targetId = chat.getUid();
            } else {
                PromptSoundPlayer.play(R.raw.no_recent_chat_prompt_tone);
                return;
            }
        }

        // 判断回复对象是否被禁用
        if (target.targetType == Payload.NewmineMsg.TargetType.ToGroup_VALUE) {
            // A muted group returns before intercomActive is set, so nothing is recorded and the
            // next press tries again.
            if (DatabaseHolder.getInstance().getGroupDao().isMuted(target.targetId)) {
                AppLogger.warn("被群组禁言");
                return;
            }
        }

        // From here, other playback is blocked and the popup hidden before the start tone and the
        // recording; stopIntercom undoes both.
        intercomActive = true;
        PttController.getInstance().setBlocked(true);
        FloatingVoicePopup.getInstance().setPopupVisible(false);
        PromptSoundPlayer.play(R.raw.record_start_prompt_tone);
        initRecorder();
        VFMessage message = new VFMessage();
        message.setSourceId(AccountPrefs.getInstance().getUserId());
        message.setTargetId(target.targetId);
        message.setTargetType(target.targetType);
        message.setPayloadType(isURTMode ? Payload.NewmineMsg.PayloadType.Audio_VALUE
                : Payload.NewmineMsg.PayloadType.PastAudio_VALUE);
        // A fresh UUID session id also names the recording, because the content is the file path
        // derived from that id.
        message.setSessionId(UUID.randomUUID().toString());
        message.setContent(HashUtils.filePathOf(message.getSessionId()));
        message.setMessageStatus(VFMessage.MESSAGE_STATUS_SENDING);
        message.setTimestamp(System.currentTimeMillis());
        message.setMySent(true);
        message.setComplete(true);
        message.setOffline(false);
        audioRecorder.start(message);
        EventBus.getInstance().postRecordStart(message);
    }

    /**
     * Stops the recorder only if it is still recording, then reopens playback and the popup. The
     * recorder's onRecordFinished callback does the saving.
     */
    public void stopIntercom() {
        if (!intercomActive) {
            return;
        }
        if (audioRecorder.isRecording()) {
            audioRecorder.stop();
        }
        // 可以播放其他声音了
        PttController.getInstance().setBlocked(false);
        FloatingVoicePopup.getInstance().setPopupVisible(true);
        intercomActive = false;
    }

    public void playNextQuickContact() {
        // Skips when a voice is playing, a recording runs, the popup is showing or a contact name
        // is being spoken.
        if (PttController.getInstance().isPlaying() || EventBus.getInstance().isRecording()
                || FloatingVoicePopup.getInstance().isShowing() || voicePlayer != null && voicePlayer.isPlaying()) {
            return;
        }
        List<QuickContact> quickContacts = DatabaseHolder.getInstance().getQuickContactDao().getAll();
        if (quickContacts == null || quickContacts.isEmpty()) {
            quickContactIndex = 0;
            return;
        }
        // Round-robin pick: with three contacts and index 4, contact 4 % 3 = 1 is chosen and the
        // index becomes 5. An empty or null list resets the index to 0.
        QuickContact quickContact = quickContacts.get(quickContactIndex % quickContacts.size());
        quickContactIndex++;
        // Cancels a pending code 10006, so the reply-target check after playback cannot override
        // the contact chosen here.
        handler.removeMessages(10006);
        MessageSender.setReplyTarget(quickContact.getKeyType(), quickContact.getKeyId());
        // Records in PttController's recentPlays map when this contact was last selected.
        PttController.getInstance().recentPlays.put(quickContact.getKeyId(), System.currentTimeMillis());
        BroadcastSender.send("com.solrerel.voice.ACTION_UPDATE_RECENT_CHAT_LIST");
        playContact(quickContact);
    }

    /**
     * Works like playNextQuickContact, but picks the contact stored under the given number and
     * shows a toast when there is none.
     */
    public void dialQuickContact(int number) {
        if (PttController.getInstance().isPlaying() || EventBus.getInstance().isRecording()
                || FloatingVoicePopup.getInstance().isShowing() || voicePlayer != null && voicePlayer.isPlaying()) {
            return;
        }
        QuickContact quickContact = DatabaseHolder.getInstance().getQuickContactDao().getByNumber(number);
        if (quickContact == null) {
            ToastHelper.show(this, R.string.not_set_quick_contacts);
            return;
        }
        handler.removeMessages(10006);
        MessageSender.setReplyTarget(quickContact.getKeyType(), quickContact.getKeyId());
        PttController.getInstance().recentPlays.put(quickContact.getKeyId(), System.currentTimeMillis());
        BroadcastSender.send("com.solrerel.voice.ACTION_UPDATE_RECENT_CHAT_LIST");
        playContact(quickContact);
    }

    /**
     * Repeats the busy check because it can also be called directly. It resolves the spoken name
     * from the local user or group and returns before blocking anything when no name is found.
     */
    public final void playContact(QuickContact contact) {
        if (PttController.getInstance().isPlaying() || EventBus.getInstance().isRecording()
                || FloatingVoicePopup.getInstance().isShowing() || voicePlayer != null && voicePlayer.isPlaying()) {
            return;
        }
        int type = contact.getKeyType();
        long id = contact.getKeyId();
        String name = "";
        if (type == Payload.NewmineMsg.TargetType.ToUser_VALUE) {
            User user = DatabaseHolder.getInstance().getUserDao().getUser(id);
            if (user != null) {
                name = user.getDisplayName();
            }
        } else if (type == Payload.NewmineMsg.TargetType.ToGroup_VALUE) {
            Group group = DatabaseHolder.getInstance().getGroupDao().getGroup(id);
            if (group != null) {
                name = group.getName();
            }
        }
        if (TextUtils.isEmpty(name)) {
            return;
        }
        // Blocks other playback while the name is spoken; both paths that end speech, onError and
        // onFinish, unblock it.
        PttController.getInstance().setBlocked(true);
        AudioTtsHelper.create().speak(name, new AudioTtsHelper.TtsListener() {
            @Override
            public void onError(String error) {
                // Can fire before onStart has created a player, which is why the player is
                // null-checked.
                QuickCallNotifier.getInstance().stop();
                if (voicePlayer != null) {
                    voicePlayer.stop();
                }
                PttController.getInstance().setBlocked(false);
            }

            @Override
            public void onStart() {
                voicePlayer = PcmPlayer.create();
                voicePlayer.start();
                QuickCallNotifier.getInstance().start(contact);
            }

            @Override
            public void onChunk(byte[] raw) {
                // Each encoded chunk gets a buffer of eight samples per input byte, so a 40-byte
                // chunk gets 320 shorts. Only the numSamples actually decoded are written.
                int size = raw.length * 8;
                short[] data = new short[size];
                int numSamples = OpusCodec.decodeBytes(raw, data);
                if (numSamples > 0) {
                    voicePlayer.write(data, 0, numSamples);
                }
            }

            @Override
            public void onFinish() {
                // Writes 16000 zero samples of silence after the speech, then stops the player.
                short[] data = new short[16000];
                voicePlayer.write(data, 0, 16000);
                QuickCallNotifier.getInstance().stop();
                voicePlayer.stop();
                PttController.getInstance().setBlocked(false);
            }
        });
    }

    public final void unregisterReceivers() {
        if (broadcastHelper != null) {
            broadcastHelper.release();
        }
    }

    /**
     * Runs on the main looper and holds the service weakly, so delayed messages don't keep a
     * destroyed service alive. Once the service is collected, messages are dropped.
     */
    public static class NetWorkerHandler extends Handler {
        public final WeakReference<NetWorkerService> serviceRef;

        public NetWorkerHandler(NetWorkerService netWorkerService) {
            super(Looper.getMainLooper());
            this.serviceRef = new WeakReference<>(netWorkerService);
        }

        @Override
        public void handleMessage(Message msg) {
            NetWorkerService service = serviceRef.get();
            if (service == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    // Frames received while logged out, with no token, are discarded.
                    if (TextUtils.isEmpty(AccountPrefs.getInstance().getToken())) {
                        return;
                    }
                    final byte[] payload = (byte[]) msg.obj;
                    service.executor.execute(() -> decodeAndRoute(payload, service));
                    break;
                case -1:
                    if (service.destroyed) {
                        return;
                    }
                    // Socket 断开通知 UI 更新状态状态
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("key_tcp_connect_status", false);
                    BroadcastSender.sendWithExtras("com.solrerel.voice.ACTION_TCP_CONNECTED_STATUS_CHANGE", data);
                    service.disconnect();
                    // A dropped link is reported as disconnected and retried after 200 ms, unless
                    // the service was marked destroyed.
                    service.scheduleReconnect(200L);
                    break;
                case 10003:// 进入通话模式
                    service.startIntercom(true);
                    break;
                case -2: {
                    String content = (String) msg.obj;
                    // A kick with empty text is ignored. Otherwise destroyed is set so the coming
                    // disconnection does not reconnect, and then the token is expired.
                    if (!TextUtils.isEmpty(content)) {
                        service.destroyed = true;
                        AccountPrefs.getInstance().handleTokenExpired(content);
                    }
                    break;
                }
                case 10001:// Socket长连接
                    // 线程只能启动一次，再次连接时新建线程
                    if (service.connectThread.getState() == Thread.State.NEW) {
                        service.connectThread.start();
                    } else {
                        service.new ConnectThread().start();
                    }
                    break;
                case 10002:
                    // obj is the session id from a retry, or null for the request queued after
                    // connecting.
                    MessageSender.requestHistory((String) msg.obj);
                    break;
                case 10004:
                    MessageSender.resendAllInBackground();
                    break;
                case 10005: {
                    JSONObject jo = (JSONObject) msg.obj;
                    // Makes the sender of the voice that just started playing the reply target,
                    // and refreshes the recent chat list.
                    MessageSender.setReplyTarget(jo.getIntValue("type"), jo.getLongValue("id"));
                    BroadcastSender.send("com.solrerel.voice.ACTION_UPDATE_RECENT_CHAT_LIST");
                    break;
                }
                case 10006:
                    ReplyTarget replyTarget = MessageSender.replyTarget;
                    ReplyTarget intercomTarget = MessageSender.intercomTarget;
                    // Keeps or restores the intercom target after playback has redirected replies.
                    // The intercom target takes the current reply target when none is set, when
                    // both match, or when it was set over 5 minutes ago; otherwise the reply
                    // target switches back with a tone. Example: with intercom target user 7 set 1
                    // minute ago and replies moved to group 3, replies return to user 7; at 6
                    // minutes, group 3 becomes the intercom target.
                    boolean noIntercomTarget = intercomTarget.targetId < 1;
                    boolean targetNotChanged = ((replyTarget.targetType == intercomTarget.targetType) && (replyTarget.targetId == intercomTarget.targetId));
                    boolean timeout = System.currentTimeMillis() - intercomTarget.intercomTime > 5 * 60 * 1000;
                    if (noIntercomTarget || targetNotChanged || timeout) {
                        MessageSender.setIntercomTarget(replyTarget.targetType, replyTarget.targetId);
                    } else {
                        PromptSoundPlayer.play(R.raw.switch_reply_target_tone);
                        MessageSender.setReplyTarget(intercomTarget.targetType, intercomTarget.targetId);
                        BroadcastSender.send("com.solrerel.voice.ACTION_UPDATE_RECENT_CHAT_LIST");
                    }
                    break;
                case 10007:
                    AppLogger.info("PTT 单击");
                    service.playNextQuickContact();
                    break;
            }
        }

        /**
         * Parses a raw frame on the executor; a frame that isn't a valid NewmineMsg is logged and
         * dropped.
         */
        public static void decodeAndRoute(byte[] payload, NetWorkerService service) {
            try {
                Payload.NewmineMsg newmineMsg = Payload.NewmineMsg.parseFrom(payload);
                AppLogger.debug("收到消息：\n" + newmineMsg.toString());
                service.routeMessage(newmineMsg);
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binder with no methods; binding clients get no handle to the service through it.
     */
    public class LocalBinder extends Binder {

    }

    public class ConnectThread extends Thread {
        @Override
        public void run() {
            // Takes the service lock, the same one connectServer's synchronized uses.
            synchronized (NetWorkerService.this) {
                connectServer();
            }
        }
    }

    /**
     * Static map of voice sessions whose playback ended with fragments missing. Each value is the
     * same String instance that was posted as obj with that session's code 10002 retries.
     */
    public static final HashMap<String, String> pendingSessions = new HashMap<>();

    public final void routeMessage(Payload.NewmineMsg msg) {
        long myId = AccountPrefs.getInstance().getUserId();
        // Drops every frame whose target is not the current user or whose source is the current
        // user; types not listed below are also dropped.
        if (msg.getTargetId() != myId || msg.getSourceId() == myId) {
            return; /* 非发给我的 or 发回给我的 */
        }
        switch (msg.getPayloadType()) {
            case Notice:// 系统通知
            case KickByAnotherLogin:// 异地登陆（顶替登陆）
            case Text:// 文本消息
            case TextAt:// 文本消息
            case LocationPoint:// 位置
            case NameCard:
            case HypertextLink:
                // These types are assembled into whole messages and come back through
                // deliverMessage.
                messageAssembler.receive(msg);
                break;
            case Audio:
            case PastAudio: {
                // A new fragment for a session that is waiting on retries removes the session from
                // the map and cancels its queued history requests before the fragment is queued
                // for playback.
                String sessionId = MessageAssembler.sessionIdOf(msg);
                String removed = pendingSessions.remove(sessionId);
                if (!TextUtils.isEmpty(removed)) {
                    this.handler.removeMessages(10002, removed);
                }
                PttController.getInstance().enqueue(msg);
                break;
            }
            case SOS:// 一键呼救
            case SOSReply:// 一键呼救回复
            case EarlySOSState:// 预警一键呼救
            case EarlySOSReply:// 预警一键呼救
            case EarlySOSPoint:// 预警一键呼救
                // SOS-type frames are only acknowledged here; nothing else is done with them.
                MessageSender.sendClientReply(MessageAssembler.sessionIdOf(msg));
                break;
            case ServerReply:
            case ArriveFlag:// Ack已接收标记
            case Listened:// Ack已听标记
                dispatchAck(msg);
                break;
        }
    }

    /**
     * Runs on the shared executor through dispatchAck. For ArriveFlag and Listened, the payload
     * text is passed with the peer id: the source group for group messages, the source user
     * otherwise.
     */
    public static void handleAckMsg(Payload.NewmineMsg msg) {
        switch (msg.getPayloadType()) {
            case ServerReply:
                MessageSender.postSendSuccess(MessageAssembler.sessionIdOf(msg));
                break;
            case ArriveFlag:// Ack已接收标记
                MessageSender.handleArriveReply(msg.getPayloadBytes().toStringUtf8(),
                        msg.getTargetTypeValue() == Payload.NewmineMsg.TargetType.ToGroup_VALUE ?
                                msg.getSourceGroupId() : msg.getSourceId(), msg.getTargetTypeValue());
                break;
            case Listened:// Ack已听标记
                MessageSender.handleListenedReply(msg.getPayloadBytes().toStringUtf8(),
                        msg.getTargetTypeValue() == Payload.NewmineMsg.TargetType.ToGroup_VALUE ?
                                msg.getSourceGroupId() : msg.getSourceId(), msg.getTargetTypeValue());
                break;
            default:
                // 未处理
                break;
        }
        // Every ack frame, including unhandled types, is itself acknowledged.
        MessageSender.sendClientReply(MessageAssembler.sessionIdOf(msg));
    }

    /**
     * Stores a received message and refreshes recent chats and notifications. shouldPlay and
     * errorCode come from the player listener for voice, or are false and 0 for assembled
     * messages.
     */
    public final void processMessage(VFMessage message, boolean shouldPlay, int errorCode) {
        DatabaseHolder db = DatabaseHolder.getInstance();
        // Only a real-time Audio message that played without error is stored as listened;
        // PastAudio and all other types are stored as received.
        if (message.getPayloadType() == Payload.NewmineMsg.PayloadType.Audio_VALUE) {
            if (shouldPlay && errorCode == 0) {
                message.setMessageStatus(VFMessage.MESSAGE_STATUS_RECEIVED_LISTENED);
            } else {
                message.setMessageStatus(VFMessage.MESSAGE_STATUS_RECEIVED);
            }
        } else {
            message.setMessageStatus(VFMessage.MESSAGE_STATUS_RECEIVED);
        }
        db.getMessageDao().insert(message);
        MessageSender.notifyChatUpdate(message.getSessionId(),
                message.getTargetId(), message.getTargetType());
        // 显示最近聊天
        String displayName = "";
        String alias = "";
        // Notifies by default; a known friend or group can turn notification off.
        boolean notifyMessage = true;
        switch (message.getTargetType()) {
            case Payload.NewmineMsg.TargetType.ToUser_VALUE:
                User user = db.getUserDao().getUser(message.getTargetId());
                if (user != null) {
                    displayName = user.getDisplayName();
                    UserFriend userFriend = user.getUserFriend();
                    if (userFriend != null) {
                        notifyMessage = userFriend.isMsgTipSet();
                    }
                }
                break;
            case Payload.NewmineMsg.TargetType.ToGroup_VALUE:
                Group group = db.getGroupDao().getGroup(message.getTargetId());
                if (group != null) {
                    displayName = group.getDisplayGroupName(null);
                    UserGroup userGroup = group.getUserGroup();
                    if (userGroup != null) {
                        // Group notifications need msgTipState 1, but a TextAt message notifies
                        // even when the group is muted.
                        notifyMessage = userGroup.getMsgTipState() == 1;
                    }
                }
                if (!notifyMessage && message.getPayloadType() == Payload.NewmineMsg.PayloadType.TextAt_VALUE) {
                    notifyMessage = true;
                }
                GroupMember groupMember = db.getGroupMemberDao().findMember(message.getTargetId(), message.getSourceId());
                // An unknown sender asks VFReceiver for the group's info, so the preview has no
                // name prefix this time.
                if (groupMember == null) {
                    // 本地没有该成员时请求群资料
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("key_group_id", message.getTargetId());
                    BroadcastSender.sendToReceiver(VFReceiver.class, "com.solrerel.voice.ACTION_REQUEST_GROUP_INFO", data);
                } else {
                    String memberName = groupMember.getDisplayName();
                    if (!TextUtils.isEmpty(memberName)) {
                        // A known member's name prefixes the preview, as in "name:" followed by
                        // the content.
                        alias = memberName + ":";
                    }
                }
                break;
        }
        String title = "";
        switch (message.getPayloadType()) {
            case Payload.NewmineMsg.PayloadType.PastAudio_VALUE:
            case Payload.NewmineMsg.PayloadType.Audio_VALUE:
                title = alias + getString(R.string.recent_chat_voice);
                break;
            case Payload.NewmineMsg.PayloadType.NameCard_VALUE:
                title = alias + getString(R.string.recent_chat_name_card);
                break;
            case Payload.NewmineMsg.PayloadType.LocationPoint_VALUE:
                title = alias + getString(R.string.recent_chat_location);
                break;
            case VFMessage.PAYLOAD_TYPE_SIGN_IN:
                title = alias + getString(R.string.recent_chat_clock_in);
                break;
            default:
                title = alias + message.getContent();
                break;
        }
        RecentChat chat = new RecentChat(message.getTargetId(),
                message.getTargetType(), title,
                message.getTimestamp(), false, false);
        db.getRecentChatDao().save(chat);
        BroadcastSender.send("com.solrerel.voice.ACTION_UPDATE_RECENT_CHAT_LIST");
        // No notification is shown for sign-in messages, for muted conversations or when logged
        // out. The notification id is the chat uid cast to int.
        if (message.getPayloadType() != VFMessage.PAYLOAD_TYPE_SIGN_IN && notifyMessage
                && !TextUtils.isEmpty(AccountPrefs.getInstance().getToken())) {
            NotificationHelper.showNotification(this, getString(R.string.notify_new_message_remind),
                    displayName, chat.getContent(), new Intent(this, QRCodeLoginActivity.class),
                    (int) chat.getUid(), true);
        }
    }

    public final void handleSystemNotice(Payload.NewmineMsg msg) {
        // Group-targeted notices are group events. Other notices are first tried as JSON sync
        // commands, then matched against the plain-string codes below.
        if (msg.getTargetType() == Payload.NewmineMsg.TargetType.ToGroup) {
            handleGroupEvent(msg);
            return;
        }
        String payloadString = msg.getPayloadBytes().toStringUtf8();
        if (handleSyncCommand(msg.getSourceId(), payloadString)) {
            return;
        }
        int friendState = 0;
        switch (payloadString) {
            case "0": {// 添加好友(请求)
                Account account = AccountPrefs.getInstance().getAccount();
                // With no account, or with friendSet other than 0, the switch breaks and the block
                // after the switch shows the request notification.
                if (account == null || account.getFriendSet() != 0) {
                    break;
                }
                // 按已同意处理
                payloadString = "1";
                // Falling into case "1" with friendState 1 makes FriendAcceptTask greet with the
                // applicant's apply info; a direct "1" keeps friendState 0 and stores the
                // accepted-request text.
                friendState = 1;
            }
            case "1": {// 同意加好友
                // 获取申请好友的资料
                this.fetchFriendInfo(msg, friendState);
                HashMap<String, Object> data = new HashMap<>();
                data.put("key_user_id", msg.getSourceId());
                BroadcastSender.sendWithExtras("com.solrerel.voice.ACTION_AGREE_ADD_FRIEND", data);
                BroadcastSender.sendWithExtras("com.solrerel.voice.ACTION_UPDATE_FRIEND_STATE", data);
                break;
            }
            case "2": {// 拒绝你的好友请求
                HashMap<String, Object> data = new HashMap<>();
                data.put("key_user_id", msg.getSourceId());
                BroadcastSender.sendWithExtras("com.solrerel.voice.ACTION_REFUSE_ADD_FRIEND", data);
                break;
            }
            case "3": {// 删除好友
                DatabaseHolder.getInstance().getUserDao().markFriendDeleted(msg.getSourceId());
                BroadcastSender.send("com.solrerel.voice.ACTION_UPDATE_CONTACTS_LIST");
                HashMap<String, Object> data = new HashMap<>();
                data.put("key_user_id", msg.getSourceId());
                BroadcastSender.sendWithExtras("com.solrerel.voice.ACTION_UPDATE_FRIEND_STATE", data);
                // Deletes the user's recent chat with type 1; case "11" deletes the group's chat
                // with type 2.
                DatabaseHolder.getInstance().getRecentChatDao().delete(msg.getSourceId(), 1);
                BroadcastSender.send("com.solrerel.voice.ACTION_UPDATE_RECENT_CHAT_LIST");
                break;
            }
            case "8": {// 被禁用好友
                DatabaseHolder.getInstance().getUserDao().setBlack2User(msg.getSourceId(), true);
                HashMap<String, Object> data = new HashMap<>();
                data.put("key_user_id", msg.getSourceId());
                BroadcastSender.sendWithExtras("com.solrerel.voice.ACTION_UPDATE_FRIEND_STATE", data);
                break;
            }
            case "9": {// 取消禁用好友
                DatabaseHolder.getInstance().getUserDao().setBlack2User(msg.getSourceId(), false);
                HashMap<String, Object> data = new HashMap<>();
                data.put("key_user_id", msg.getSourceId());
                BroadcastSender.sendWithExtras("com.solrerel.voice.ACTION_UPDATE_FRIEND_STATE", data);
                break;
            }
            case "10": {
                HashMap<String, Object> data = new HashMap<>();
                data.put("key_group_id", msg.getSourceGroupId());
                BroadcastSender.sendWithExtras("com.solrerel.voice.ACTION_UPDATE_GROUP_STATE", data);
                break;
            }
            case "11": {
                this.handleGroupEvent(msg);
                HashMap<String, Object> data = new HashMap<>();
                data.put("key_group_id", msg.getSourceGroupId());
                BroadcastSender.sendWithExtras("com.solrerel.voice.ACTION_UPDATE_GROUP_STATE", data);
                DatabaseHolder.getInstance().getRecentChatDao().delete(msg.getSourceGroupId(), 2);
                BroadcastSender.send("com.solrerel.voice.ACTION_UPDATE_RECENT_CHAT_LIST");
                break;
            }
            case "12": {
                MessageSender.handleReadReply(msg.getSourceId(), msg.getTargetTypeValue());
                break;
            }
            case "102": {// 来电通知
                this.notifyIncomingCall(msg);
                break;
            }
        }
        // Reached for "0" only when the request was not turned into "1", so the user still has to
        // answer it.
        if (payloadString.equals("0")) {
            NotificationHelper.showNotification(this,
                    getString(R.string.notify_someone_request_add_you_as_friend),
                    getString(R.string.notify_validation_message),
                    getString(R.string.notify_someone_request_add_you_as_friend),
                    new Intent(this, QRCodeLoginActivity.class), -1, true);
            SettingsPrefs.getInstance()
                    .putBoolean("key_notice_have_request_add_friend", true);
            HashMap<String, Object> data = new HashMap<>();
            data.put("key_user_id", msg.getSourceId());
            BroadcastSender.sendWithExtras("com.solrerel.voice.ACTION_REQUEST_ADD_FRIEND", data);
        }
    }

    /**
     * Plays a call prompt for a friend's call only when the notice is real-time, under 5 minutes
     * old, do-not-disturb is off, the ring volume is above 0 and the caller has a local display
     * name.
     */
    public final void notifyIncomingCall(Payload.NewmineMsg msg) {
        // 不是实时消息或者超过 5 分钟则放弃处理
        if (msg.getIsNRT() || System.currentTimeMillis() - msg.getTimeStamp() > 5 * 60 * 1000) {
            AppLogger.warn("来电通知已失去实时性，放弃处理");
            return;
        }
        try {
            int zenMode = Settings.Global.getInt(getContentResolver(), "zen_mode");
            // A zen_mode value other than 0 drops the call; a missing setting is logged and
            // treated as off.
            if (zenMode != 0) {
                AppLogger.warn("手机开启免打扰模式，来电通知放弃处理");
                return;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // 判断静音模式
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        if (ringVolume == 0) {
            AppLogger.warn("手机静音，来电通知放弃处理");
            return;
        }
        User user = DatabaseHolder.getInstance().getUserDao().getUser(msg.getSourceId());
        String displayName = "";
        if (user != null) {
            displayName = user.getDisplayName();
        }
        if (TextUtils.isEmpty(displayName)) {
            return;
        }
        PttController.getInstance().playPrompt("friendCallMePromptTone", displayName,
                getString(R.string.common_call));
    }

    public final void handleGroupEvent(Payload.NewmineMsg msg) {
        long groupId = msg.getSourceGroupId();
        // The defaults describe the "11" notice: a SHIFT_OUT by the sender, with the current
        // target as the removed member. Group-targeted notices replace them with the parsed
        // GroupEvent.
        int eventType = GroupEvent.SHIFT_OUT;
        long eventInitiator = msg.getSourceId();
        List<Long> targetMembers = new ArrayList<>();
        targetMembers.add(msg.getTargetId());
        String groupName = "";
        if (msg.getTargetType() == Payload.NewmineMsg.TargetType.ToGroup) {
            GroupEvent groupEvent = JsonUtils.fromJson(msg.getPayloadBytes().toStringUtf8(), GroupEvent.class);
            eventType = groupEvent.getType();
            eventInitiator = groupEvent.getInviterId();
            targetMembers = groupEvent.getBeInviterId();
            groupName = groupEvent.getMsgText();
        }
        // Copies into final locals so the callback lambdas can capture them.
        final int finalEventType = eventType;
        final long finalEventInitiator = eventInitiator;
        final List<Long> finalTargetMembers = targetMembers;
        final String finalGroupName = groupName;
        // Refreshes the group from the server first. On success the group and its member list are
        // replaced before the event text is built; on failure the text is built from local data.
        WebSocketClient.getInstance().url(ApiConfig.getGroupUrl)
                .addParam("groupId", groupId)
                .execute(new ApiCallback() {
                    @Override
                    public void onSuccess(String res) {
                        ExecutorProvider.getInstance()
                                .getExecutor()
                                .execute(() -> {
                                    Group replacementGroup = JsonUtils.fromJson(res, Group.class);
                                    DatabaseHolder.getInstance()
                                            .getGroupDao().insertGroups(replacementGroup);
                                    // 更新群成员
                                    DatabaseHolder.getInstance()
                                            .getGroupMemberDao().deleteByGroupId(groupId);
                                    // Members from the response are stored under the requested
                                    // groupId, after the old member rows for that group were
                                    // deleted.
                                    List<GroupMember> members = replacementGroup.getGroupMembers();
                                    for (GroupMember groupMember : members) {
                                        groupMember.setGroupId(groupId);
                                        DatabaseHolder.getInstance().getGroupMemberDao().save(groupMember);
                                    }
                                    buildEventMessage(finalEventType, finalEventInitiator, finalTargetMembers, finalGroupName, groupId);
                                });
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        super.onFailure(code, message);
                        ExecutorProvider.getInstance()
                                .getExecutor()
                                .execute(() -> {
                                    buildEventMessage(finalEventType, finalEventInitiator, finalTargetMembers, finalGroupName, groupId);
                                });
                    }

                    // Returns the member's display name in double quotes, so Ann becomes "Ann", or
                    // an empty string when the member or name is unknown.
                    public final String displayNameOf(long uid) {
                        GroupMember groupMember = DatabaseHolder.getInstance()
                                .getGroupMemberDao()
                                .findMember(msg.getSourceGroupId(), uid);
                        String displayName = "";
                        if (groupMember != null) {
                            displayName = groupMember.getDisplayName();
                        }
                        return !TextUtils.isEmpty(displayName) ? String.format("\"%s\"", displayName) : displayName;
                    }

                    public final void buildEventMessage(int finalEventType, long finalEventInitiator, List<Long> finalTargetMembers, String finalGroupName, long groupId) {
                        String eventInitiatorName = displayNameOf(finalEventInitiator);
                        // Joins target names with "、". The current user is written as
                        // R.string.you, and SHIFT_OUT deletes each target from the local member
                        // table as the loop goes.
                        StringBuilder others = new StringBuilder();
                        if (finalTargetMembers != null) {
                            for (long targetUid : finalTargetMembers) {
                                // 剔出成员
                                if (finalEventType == GroupEvent.SHIFT_OUT) {
                                    DatabaseHolder.getInstance().getGroupMemberDao().delete(groupId, targetUid);
                                }
                                if (!TextUtils.isEmpty(others)) {
                                    others.append("、");
                                }
                                if (targetUid == AccountPrefs.getInstance().getUserId()) {
                                    others.append(getString(R.string.you));
                                } else {
                                    others.append(displayNameOf(targetUid));
                                }
                            }
                        }
                        String targetMemberName = others.toString();
                        // 生成消息并更新最近聊天
                        VFMessage message = new VFMessage(msg);
                        message.setMessageStatus(VFMessage.MESSAGE_STATUS_RECEIVED_READ);
                        switch (finalEventType) {
                            case GroupEvent.INVITE_JOIN:
                                message.setContent(getString(R.string.str_be_invite_join_event_txt, eventInitiatorName,
                                        targetMemberName));
                                break;
                            case GroupEvent.SHIFT_OUT:
                                message.setContent(getString(R.string.str_shift_out_event_2_txt, eventInitiatorName, targetMemberName));
                                // 更正接收源
                                message.setTargetType(Payload.NewmineMsg.TargetType.ToGroup_VALUE);
                                message.setTargetId(msg.getSourceGroupId());
                                message.setSourceId(msg.getSourceId());
                                break;
                            case GroupEvent.GROUP_MANAGER_TRANSFER:
                                message.setContent(getString(R.string.str_group_manager_transfer_event_txt, targetMemberName));
                                break;
                            case GroupEvent.SET_FORBID_SPEAK:
                                message.setContent(getString(R.string.str_group_forbid_speaking_event_txt, targetMemberName));
                                break;
                            case GroupEvent.QUIT_GROUP:
                                message.setContent(getString(R.string.str_quit_group_event_txt, eventInitiatorName));
                                break;
                            case GroupEvent.MODIFY_GROUP_NAME:
                                message.setContent(getString(R.string.str_modify_group_name_event_txt, finalGroupName));
                                break;
                            case GroupEvent.RELIEVE_FORBID_SPEAK:
                                message.setContent(getString(R.string.str_group_relieve_forbid_speaking_event_txt, targetMemberName));
                                break;
                            case GroupEvent.SCAN_QR_CODE_JOIN:
                                message.setContent(getString(R.string.str_qr_code_join_event_txt, eventInitiatorName));
                                break;
                            case GroupEvent.GROUP_PASSWORD_JOIN:
                                message.setContent(getString(R.string.str_group_password_join_event_txt, eventInitiatorName));
                                break;
                            case GroupEvent.DISBAND_GROUP:
                                message.setContent(getString(R.string.str_group_manager_disband_the_group_txt));
                                break;
                        }
                        DatabaseHolder.getInstance().getMessageDao().insert(message);
                        MessageSender.notifyChatUpdate(message.getSessionId(),
                                message.getTargetId(), message.getTargetType());
                        // 显示最近聊天
                        RecentChat chat = new RecentChat(
                                groupId, 2,
                                message.getContent(), message.getTimestamp(),
                                false, false);
                        // The recent chat is always saved under the group id with type 2, whatever
                        // target the message has.
                        DatabaseHolder.getInstance().getRecentChatDao().save(chat);
                        BroadcastSender.send("com.solrerel.voice.ACTION_UPDATE_RECENT_CHAT_LIST");
                    }
                });
    }

    /**
     * Treats the notice payload as a JSON sync command and returns true when it was handled and
     * answered. Any exception during parsing or handling, such as a missing "data" object for
     * types 4 and 5, returns false without a reply, and handleSystemNotice then falls back to its
     * string codes.
     */
    public final boolean handleSyncCommand(long sourceId, String payloadString) {
        try {
            JSONObject jsonObject = JsonUtils.parseObject(payloadString);
            int random = jsonObject.getIntValue("random");
            int type = jsonObject.getIntValue("type");
            switch (type) {
                case 3: {
                    // Type 3 carries a flags value. Each entry from PromptSoundPlayer.splitFlags
                    // picks a sync: 1 the account, 2 friends, 4 groups.
                    int flags = jsonObject.getIntValue("data");
                    for (Long flag : PromptSoundPlayer.splitFlags(flags)) {
                        switch (flag.intValue()) {
                            case 1: {
                                SyncManager.Companion.getInstance().syncAccount();
                                break;
                            }
                            case 2: {
                                long uid = jsonObject.getLongValue("id");
                                // With an id above 0, only that friend is marked deleted locally
                                // instead of running a full friend sync; flag 4 does the same for
                                // a group.
                                if (uid > 0) {
                                    DatabaseHolder.getInstance().getUserDao().markFriendDeleted(uid);
                                } else {
                                    SyncManager.Companion.getInstance().syncFriends();
                                }
                                break;
                            }
                            case 4: {
                                long uid = jsonObject.getLongValue("id");
                                if (uid > 0) {
                                    DatabaseHolder.getInstance().getGroupDao().markGroupLeft(uid);
                                } else {
                                    SyncManager.Companion.getInstance().syncGroups();
                                }
                                break;
                            }
                        }
                    }
                    break;
                }
                case 4:
                case 5: {
                    JSONObject data = jsonObject.getJSONObject("data");
                    long id = data.getLongValue("uid");
                    // Types 4 and 5 map to target types 1 and 2. For example, type 5 with uid 9
                    // sets both the reply and the intercom target to type 2, id 9.
                    int replyTargetType = type - 3;
                    MessageSender.setReplyTarget(replyTargetType, id);
                    MessageSender.setIntercomTarget(replyTargetType, id);
                    BroadcastSender.send("com.solrerel.voice.ACTION_UPDATE_RECENT_CHAT_LIST");
                    break;
                }
                case 7: {
                    SyncManager.Companion.getInstance().syncSettings();
                    break;
                }
            }
            // 回复同步结果
            JSONObject jo = new JSONObject();
            // The reply echoes the type and returns random plus one, so random 41 is answered with
            // 42. It is sent for unknown types too.
            jo.put("type", type);
            jo.put("random", random + 1);
            MessageSender.sendPayload(jo.toJSONString(), sourceId, false, Payload.NewmineMsg.PayloadType.Notice, null);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public final void dispatchAck(Payload.NewmineMsg msg) {
        // Moves ack handling onto the shared ExecutorProvider executor, not the service's own
        // decoding thread.
        ExecutorProvider.getInstance().getExecutor().execute(() -> handleAckMsg(msg));
    }

    /**
     * The request's FriendRequestCallback passes the response to a FriendAcceptTask, which stores
     * the user and writes the greeting message.
     */
    public final void fetchFriendInfo(Payload.NewmineMsg msg, int friendState) {
        // 获取申请用户的基本信息
        WebSocketClient.getInstance().url(ApiConfig.getUserUrl)
                .addParam("friendUserId", msg.getSourceId())
                .execute(new FriendRequestCallback(this, msg, friendState));
    }
}
