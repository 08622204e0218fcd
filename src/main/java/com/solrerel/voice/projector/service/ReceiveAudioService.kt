/*
 * Runs an Android service that accepts local TCP connections on the loopback interface and turns
 * their fixed 257-byte packets into voice-key gestures, number-key presses and PCM audio. Each
 * connection gets a SocketReaderThread, which posts timed what-codes to the main-thread
 * ServiceHandler; the handler tells press-and-hold recording, single tap, double tap and
 * quick-contact dialing apart. A hold calls startRecording, which picks a target, plays a start
 * tone and starts a VoiceRecordThread; audio packets are then fed into that thread, which
 * Opus-encodes 20 ms frames and hands 10-frame chunks to a MessageSender.VoiceSendThread. The
 * flags recording, sending and promptPlaying are shared by the reader, record and main threads.
 */
package com.solrerel.voice.projector.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import com.solrerel.voice.audio.OpusCodec
import com.solrerel.voice.network.Payload
import com.solrerel.voice.projector.entity.RecentChat
import com.solrerel.voice.projector.entity.VFMessage
import com.solrerel.voice.projector.tv.R
import com.solrerel.voice.projector.ui.QRCodeLoginActivity
import unnamed.AccountPrefs
import unnamed.AppLogger
import unnamed.BroadcastSender
import unnamed.ByteConverter
import unnamed.DatabaseHolder
import unnamed.EventBus
import unnamed.FloatingVoicePopup
import unnamed.HashUtils
import unnamed.MessageSender
import unnamed.PromptSoundPlayer
import unnamed.PttController
import java.util.UUID
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Arrays
import kotlin.concurrent.thread
import kotlin.math.min

class ReceiveAudioService : Service() {
    /**
     * Keeps the accept loop in startServer running; onDestroy clears it and closes the socket, so
     * a blocked accept ends with an exception.
     */
    private var listening = false
    /**
     * Record thread of the current or most recent recording; audio packets are fed to it and
     * stopRecording asks it to stop.
     */
    private var recordThread: VoiceRecordThread? = null
    /**
     * True from a successful startRecording until stopRecording, so a second call to either one
     * returns at once.
     */
    private var recording = false
    /**
     * Gate for audio packets: type 2 packets are dropped unless it is set. startRecording clears
     * it first and sets it only once a target is accepted.
     */
    private var sending = false
    private var serverSocket: ServerSocket? = null
    /**
     * True while the start prompt tone plays plus 200 ms; the record thread waits on it before
     * encoding.
     */
    private var promptPlaying = false
    /**
     * Bound to the main looper, so every what-code runs on the main thread whichever reader thread
     * posted it.
     */
    private val handler: Launcher.ServiceHandler by lazy { Launcher.ServiceHandler(this) }

    /**
     * Returned from onBind so a bound client in the same process can reach this service instance
     * directly.
     */
    inner class ServiceBinder : Binder() {
        val service: ReceiveAudioService
            get() = this@ReceiveAudioService
    }

    override fun onBind(intent: Intent): IBinder? {
        AppLogger.d("ReceiveAudioService: onBind()")
        return ServiceBinder()
    }

    override fun onCreate() {
        super.onCreate()
        AppLogger.d("ReceiveAudioService: onCreate()")
        // The server is started once per service instance, on creation, not per start command.
        startServer()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppLogger.d("ReceiveAudioService: onStartCommand()")
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        this.listening = false
        // Closing the socket wakes the accept loop, which leaves through its catch block; reader
        // threads of open connections go on until their clients disconnect or fail.
        serverSocket?.close()
        super.onDestroy()
        AppLogger.d("ReceiveAudioService: onDestroy()")
    }

    override fun onUnbind(intent: Intent?): Boolean {
        AppLogger.d("ReceiveAudioService: onUnbind()")
        return super.onUnbind(intent)
    }

    private fun startLoginActivity() {
        val intent = Intent(this@ReceiveAudioService, QRCodeLoginActivity::class.java)
        // NEW_TASK is needed because the activity is launched from a service context; CLEAR_TASK
        // clears the task the activity is started in.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    /**
     * Reads one client connection until end of stream or an error. For audio packets the first 256
     * bytes are PCM; for key packets only the first two bytes matter.
     */
    private inner class SocketReaderThread(private val socket: Socket?) : Thread() {

        /**
         * A release within 1000 ms of this press time counts as a tap, a later one as the end of a
         * hold.
         */
        private var lastDownTime: Long = 0
        /**
         * Time of the last single tap; a second tap within 500 ms of it makes a double tap.
         */
        private var lastTapTime: Long = 0
        private val packetSize = 257
        private var reading = true

        override fun run() {
            super.run()
            var input: InputStream? = null
            try {
                val socket = this.socket
                input = socket?.getInputStream()
            } catch (e: Exception) {
                e.printStackTrace()
                // If the stream can't be opened the loop never reads and the socket is closed
                // straight away.
                this.reading = false
            }
            while (true) {
                if (!this.reading) {
                    break
                }
                try {
                    val buffer = ByteArray(this.packetSize)
                    // A null stream is taken as end of stream, which ends the loop.
                    var recvLen = input?.read(buffer) ?: -1
                    // a packet may arrive in pieces: read on until it is whole
                    while (recvLen in 1 until this.packetSize) {
                        // If the stream ends mid-packet, the partial packet is neither handled nor
                        // reported, and the next read returns -1 and closes the loop.
                        val more = input!!.read(buffer, recvLen, this.packetSize - recvLen)
                        if (more == -1) break
                        recvLen += more
                    }
                    if (recvLen == -1) {
                        break
                    } else if (recvLen == this.packetSize) {
                        // the last byte of a packet is its type
                        val packetType: Byte = buffer[recvLen - 1]
                        when (packetType) {
                            // Key release. Press at 0 ms schedules 203 for 1000 ms; release at 300
                            // ms cancels it, so it is a tap. If the previous tap was at most 500
                            // ms earlier it is a double tap; otherwise 204 is scheduled for 800 ms
                            // and fires as a single tap unless another tap cancels it first.
                            0.toByte() -> {
                                AppLogger.info("遥控器语音键弹起↑↑↑↑↑↑")
                                if (System.currentTimeMillis() - this.lastDownTime <= 1000) {
                                    handler.removeMessages(203)
                                    if (System.currentTimeMillis() - this.lastTapTime <= 500) {
                                        AppLogger.trace("PTT 双击")
                                        handler.removeMessages(204)
                                        // A double tap stops PTT playback under way, or else
                                        // replays the last received voice message.
                                        if (PttController.getInstance().isPlaying()) {
                                            PttController.getInstance().stop()
                                        } else {
                                            NetWorkerService.getCurrentService()?.playLastReceivedVoice()
                                        }
                                    } else {
                                        this.lastTapTime = System.currentTimeMillis()
                                        handler.sendEmptyMessageDelayed(204, 500L)
                                    }
                                } else {
                                    AppLogger.trace("PTT 长按松开")
                                    // Held past 1000 ms, so 203 already asked for recording; the
                                    // release ends it and cancels the silence watchdog.
                                    handler.removeMessages(201)
                                    this@ReceiveAudioService.stopRecording()
                                }
                            }
                            // Number key: byte 0 minus one is the key code and byte 1 the action;
                            // only action 1 with codes 1 to 10 is passed on, so byte 0 values 2 to
                            // 11 map to contacts 1 to 10.
                            3.toByte() -> {
                                val keycode: Int = buffer.get(0) - 1
                                val action: Int = buffer.get(1).toInt()
                                AppLogger.trace("keyCode: $keycode, keyEvent: $action")
                                if (1 <= keycode && keycode < 11 && action == 1) {
                                    val msg = handler.obtainMessage(206, keycode)
                                    handler.sendMessage(msg)
                                }
                            }
                            (-1).toByte() -> {
                                AppLogger.info("遥控器语音键按下↓↓↓↓↓↓")
                                lastDownTime = System.currentTimeMillis()
                                // Recording starts only if the key is still held after 1000 ms; an
                                // earlier release removes this message.
                                handler.sendEmptyMessageDelayed(203, 1000)
                            }
                            2.toByte() -> {
                                // Watchdog: every audio packet pushes message 201 a further 1000
                                // ms out, so recording stops after one second without audio even
                                // if no release packet arrives.
                                handler.removeMessages(201)
                                // The continue moves to the next packet, so a packet arriving
                                // while not sending neither feeds audio nor re-arms the watchdog.
                                if (!sending) continue
                                // Only the 256 PCM bytes are fed; the type byte is left out.
                                recordThread?.feed(buffer, recvLen - 1)
                                handler.sendEmptyMessageDelayed(201, 1000)
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    this.reading = false
                }
            }
            AppLogger.info("socket ${socket?.channel} closed")
            input?.close()
            socket?.close()
        }

    }

    /**
     * Collects PCM fed by the reader thread, encodes it and streams it out, then stores the
     * finished message. It outlives stopRecording: it ends only after the stop is requested and
     * the buffer is drained.
     */
    private inner class VoiceRecordThread (private val message: VFMessage) : Thread() {
        /**
         * PCM bytes fed but not yet encoded; every transfer replaces it with a new array instead
         * of growing it in place.
         */
        private var pcmBuffer = ByteArray(0)
        // Set from the start, so a stop that comes while the start prompt plays is kept.
        @Volatile
        private var recording = true

        fun feed(buffer: ByteArray, length: Int) {
            transfer(buffer, length, true)
        }

        /**
         * Both directions take one lock, so feeding from the reader thread and draining here don't
         * lose bytes. Taking moves at most length bytes to the front of buffer and keeps the rest,
         * e.g. 1000 buffered and 640 asked leaves 360.
         */
        @Synchronized
        fun transfer(buffer: ByteArray, length: Int, input: Boolean) {
            val originalSize = pcmBuffer.size
            if (input) {
                pcmBuffer = pcmBuffer.copyOf(originalSize + length)
                System.arraycopy(
                    buffer, 0,
                    pcmBuffer, originalSize, length
                )
            } else { // output
                val len: Int = min(length, originalSize)
                System.arraycopy(
                        pcmBuffer, 0,
                        buffer, 0,
                        len
                )
                pcmBuffer = pcmBuffer.copyOfRange(len, originalSize)
            }
        }

        /**
         * Only clears the flag; run sees it and finishes after encoding what is left.
         */
        fun requestStop() {
            recording = false
        }

        override fun run() {
            AppLogger.d("voice record thread begin...")
            var sender: MessageSender.VoiceSendThread? = null
            var os: ByteArrayOutputStream? = null
            var fos: FileOutputStream? = null
            var duration: Long = 0
            try {
                var count = 0
                // Waits for promptPlaying to clear, at most 20 × 50 ms = 1000 ms; audio fed
                // meanwhile piles up in pcmBuffer.
                while (promptPlaying && count < 20) {
                    sleep(50)
                    count++
                }
                sender = MessageSender.VoiceSendThread(message)
                os = ByteArrayOutputStream()
                var byteData: ByteArray
                var opusCount = 0
                val pcm = ByteArray(640) // OPUS 20ms 编码所需数据量
                val opus = ByteArray(40) // 20ms 编码后最大字节数
                val mergeOpus = ByteArray(400) // 多帧合并
                duration = 0
                // Leaves only when recording has stopped and pcmBuffer is empty.
                while (true) {
                    if (recording || pcmBuffer.isNotEmpty()) {
                        // While recording, encoding waits for a full 640-byte frame; after the
                        // stop the rest is encoded even if short, and the zero fill pads it, e.g.
                        // 200 bytes left become one frame of 200 bytes plus 440 zeros.
                        if (pcmBuffer.size >= 640 || !recording) {
                            Arrays.fill(pcm, 0.toByte())
                            transfer(pcm, 640, false)

                            val pcmShort = ByteConverter.toShortArray(pcm)
                            // 编码
                            Arrays.fill(opus, 0.toByte())
                            // Frames whose encoded size is zero or less are dropped and add no
                            // duration.
                            val encodeSize = OpusCodec.encodeBytes(pcmShort, opus)
                            if (encodeSize > 0) {
                                // All 40 bytes are written whatever encodeSize was, so every
                                // stored and sent frame takes a fixed 40-byte slot.
                                val opusSlice = opus.clone()
                                os.write(opusSlice, 0, opusSlice.size)

                                // Frame n goes at offset n × 40 in mergeOpus; ten frames fill its
                                // 400 bytes.
                                System.arraycopy(opusSlice, 0,
                                    mergeOpus, opusCount * 40, 40)
                                opusCount++

                                if (opusCount == 10) {
                                    // Ten frames are 200 ms of audio; the clone keeps the chunk
                                    // apart from the buffer that is cleared next.
                                    sender.addChunk(mergeOpus.clone())
                                    Arrays.fill(mergeOpus, 0.toByte())
                                    opusCount = 0
                                }
                                duration += 20
                                // Sending starts once 1000 ms are encoded, i.e. at frame 50, by
                                // which point five chunks have already been added.
                                if (!sender.isActive && duration >= 1000) {
                                    sender.startSending()
                                    sender.start()
                                }
                            }
                        } else {
                            // Polls every 200 ms until a full frame or the stop arrives.
                            sleep(200)
                        }
                    } else {
                        // Flushes a partial chunk trimmed to the frames filled, e.g. 3 frames give
                        // 120 bytes.
                        if (opusCount > 0) {
                            byteData = ByteArray(opusCount * 40)
                            System.arraycopy(
                                mergeOpus, 0,
                                byteData, 0, opusCount * 40
                            )
                            sender.addChunk(byteData)
                            Arrays.fill(mergeOpus, 0.toByte())
                        }
                        break
                    }
                }
                // Under 1000 ms nothing is saved, and the message is never stored or listed.
                if (duration >= 1000) {
                    byteData = os.toByteArray()
                    message.duration = PromptSoundPlayer.toDuration(duration)
                    // Writes the concatenated 40-byte frames to the file path set in
                    // startRecording.
                    fos = FileOutputStream(message.content)
                    fos.write(byteData)
                    AppLogger.info("保存文件: " + message.content + ", 时长: " + duration)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    os?.close()
                    fos?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                // Called even when sending never started, so the sender is always told to stop.
                sender?.stopSending()

                // Record end is posted for every recording, short ones included.
                EventBus.getInstance().postRecordEnd()
                // From one second on, the message is always stored and listed; its status becomes
                // failed when the group is unavailable or the peer is not a friend or is blocked.
                if (duration >= 1000) {
                    PromptSoundPlayer.play(R.raw.record_end_prompt_tone)
                    if (message.targetType == Payload.NewmineMsg.TargetType.ToGroup_VALUE) {
                        if (DatabaseHolder.getInstance().groupDao.isGroupUnavailable(message.targetId)) {
                            message.messageStatus = VFMessage.MESSAGE_STATUS_SEND_FAILED
                        }
                    } else {
                        if (DatabaseHolder.getInstance().userDao.isNotFriendOrBlocked(message.targetId)) {
                            message.messageStatus = VFMessage.MESSAGE_STATUS_SEND_FAILED
                        }
                    }
                    DatabaseHolder.getInstance().messageDao.insert(message)

                    MessageSender.notifyChatUpdate(message.sessionId, message.targetId, message.targetType)

                    // 更新最近会话列表
                    val chat = RecentChat(message.targetId, message.targetType,
                        "我:[语音]", message.timestamp, false, false)
                    DatabaseHolder.getInstance()
                        .recentChatDao.save(chat)
                    // The broadcast tells listeners to reload the recent chat list just saved.
                    BroadcastSender.send("com.solrerel.voice.ACTION_UPDATE_RECENT_CHAT_LIST")
                }
            }
            AppLogger.d("voice record thread end.")
        }
    }

    /**
     * Listens on loopback port 9999 only, backlog 50, on a background thread; any failure, a bind
     * error or the close from onDestroy alike, ends the loop with a printed stack trace and no
     * retry.
     */
    private fun startServer() {
        thread {
            try {
                AppLogger.info("localhost: ${InetAddress.getLocalHost()}")
                serverSocket = ServerSocket(9999, 50, InetAddress.getLoopbackAddress())
                listening = true
                while (listening) {
                    AppLogger.info("waiting tcp client connect")
                    val socket = serverSocket?.accept()
                    AppLogger.d("socket: address:${socket?.inetAddress}, port:${socket?.localPort}")
                    // One reader thread per connection, so several clients can send at once while
                    // sharing one recording state.
                    SocketReaderThread(socket).start()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Runs from message 203 on the main thread.
     */
    private fun startRecording() {
        if (recording) return

        // Cleared before the checks so audio arriving while no target is found or the group is
        // muted is dropped.
        sending = false
        val target = MessageSender.replyTarget

        // 检查targetId是否有效，没有则自动发送最近会话的第一个的目标
        if (target.targetId < 1 || target.targetType < 1) {
            // With no valid reply target, the first recent chat is used and its type and id are
            // written into target; with no recent chat a prompt tone plays and nothing starts.
            val recentChats: List<RecentChat> = DatabaseHolder.getInstance().recentChatDao.query(0, 1)
            if (recentChats.isNotEmpty()) {
                val recentChat = recentChats[0]
                target.targetType = recentChat.type
                target.targetId = recentChat.uid
            } else {
                PromptSoundPlayer.play(R.raw.no_recent_chat_prompt_tone)
                return
            }
        }

        // A muted group stops recording with only a log entry.
        if (target.targetType == Payload.NewmineMsg.TargetType.ToGroup_VALUE &&
            DatabaseHolder.getInstance().groupDao.isMuted(target.targetId)
            ) {
            AppLogger.info("被群组禁言")
            return
        }

        recording = true
        sending = true
        // PTT is blocked and the floating popup hidden for the length of the recording;
        // stopRecording undoes both.
        PttController.getInstance().setBlocked(true)
        FloatingVoicePopup.getInstance().setPopupVisible(false)

        // promptPlaying is set after start and cleared 200 ms after completion, in the same
        // delayed step that releases the player.
        val mediaPlayer = MediaPlayer.create(this, R.raw.record_start_prompt_tone)
        mediaPlayer.setOnCompletionListener {
            handler.postDelayed({
                promptPlaying = false
                mediaPlayer.release()
            }, 200)
        }
        mediaPlayer.start()
        promptPlaying = true

        val currentRecordTime = System.currentTimeMillis()
        val message = VFMessage()
        message.sourceId = AccountPrefs.getInstance().userId
        message.targetId = target.targetId
        message.targetType = target.targetType
        message.payloadType = Payload.NewmineMsg.PayloadType.Audio_VALUE
        message.sessionId = UUID.randomUUID().toString()
        // The content is the local file path the record thread later writes the Opus data to,
        // derived from the new session id.
        message.content = HashUtils.filePathOf(message.sessionId)
        message.messageStatus = VFMessage.MESSAGE_STATUS_SENDING
        message.timestamp = currentRecordTime
        message.isMySent = true
        message.isComplete = true
        message.isOffline = false

        // The thread starts at once while the tone still plays; it waits for promptPlaying itself.
        recordThread = VoiceRecordThread(message).apply { start() }
        // Posted to the main looper, so EventBus listeners get the start on the main thread, after
        // the message now being handled.
        Handler(Looper.getMainLooper()).post { EventBus.getInstance().postRecordStart(message) }
    }

    /**
     * Called from a reader thread on hold release and from message 201 on the main thread.
     */
    private fun stopRecording() {
        if (recording.not()) return
        // Only signals the thread; encoding the rest, saving and storing happen later on the
        // record thread, and sending is left set.
        recordThread?.requestStop()
        PttController.getInstance().setBlocked(false)
        FloatingVoicePopup.getInstance().setPopupVisible(true)
        recording = false
    }

    companion object Launcher {

        /**
         * Dispatches the what-codes posted by the reader threads: 201 stop, 202 volume, 203 start,
         * 204 single tap, 205 login screen, 206 quick-contact dial. Starting and stopping
         * recording need a non-empty token.
         */
        class ServiceHandler(private val service: ReceiveAudioService) : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    201 -> {
                        if (!AccountPrefs.getInstance().token.isNullOrEmpty()) {
                            service.stopRecording()
                        }
                    }
                    202 -> {
                        // obj must be a Double, or the cast throws.
                        val volume = msg.obj as Double
                        EventBus.getInstance().postVolume(volume)
                    }
                    203 -> {
                        if (!AccountPrefs.getInstance().token.isNullOrEmpty()) {
                            service.startRecording()
                        }
                    }
                    204 -> {
                        AppLogger.trace("PTT 单击")
                        if (AccountPrefs.getInstance().token.isNullOrEmpty()) {
                            // Without a token a single tap opens the login screen; the hasMessages
                            // check keeps taps arriving before 205 runs from queuing it twice.
                            if (!hasMessages(205)) sendEmptyMessage(205)
                        } else {
                            NetWorkerService.getCurrentService()?.playNextQuickContact()
                        }
                    }
                    205 -> {
                        service.startLoginActivity()
                    }
                    206 -> {
                        // obj is the key code from a number-key packet, 1 to 10.
                        val number = msg.obj as Int
                        NetWorkerService.getCurrentService()?.dialQuickContact(number)
                    }
                }
            }
        }

        fun start(context: Context) {
            // build flavor check
            if ("tv" != "tv") {
                return
            }
            // The first call creates the service and so opens the port in onCreate; later calls
            // only reach onStartCommand.
            context.startService(Intent(context, ReceiveAudioService::class.java))
        }
    }
}
