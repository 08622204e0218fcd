package com.solrerel.voice.stubs;

import com.alibaba.fastjson.JSONObject;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.solrerel.voice.audio.OpusCodec;
import com.solrerel.voice.network.Payload.NewmineMsg;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * The other user: a small client of the chat stand-in, signed in with an account the IM stand-in issued
 * (ImStandIn.loginUser). It sends text and voice messages the way MessageSender does (parts of at most
 * 400 bytes, the last one marked with 0xF in the top nibble of partNumber; voice = 40-byte Opus packets
 * of 20 ms) and reads what it is sent: parts are joined per session into whole messages, each answered
 * with ClientReply, and a text or voice from a user with ArriveFlag.
 */
public class PeerClient implements Closeable {
    public final long uid;
    private final Socket socket = new Socket();
    private DataOutputStream out;
    private final Map<String, ByteArrayOutputStream> parts = new HashMap<>();
    /** every whole message received, in order */
    public final List<NewmineMsg> received = new CopyOnWriteArrayList<>();

    /** account: as ImStandIn.loginUser returns it (uid, devid, token, tcpUrl, tcpPort). */
    public PeerClient(JSONObject account) throws IOException {
        uid = account.getLongValue("uid");
        socket.connect(new java.net.InetSocketAddress(account.getString("tcpUrl"), account.getIntValue("tcpPort")), 5000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        ChatStandIn.writeFrame(out, ChatStandIn.authFrame(account.getLongValue("devid"), account.getString("token")));
        byte[] answer = ChatStandIn.readFrame(in);
        if (answer == null || !"OK".equals(new String(answer, StandardCharsets.UTF_8))) {
            socket.close();
            throw new IOException("chat stand-in refused the peer");
        }
        Thread reader = new Thread(() -> read(in), "peer-" + uid);
        reader.setDaemon(true);
        reader.start();
    }

    public String sendText(long targetUid, String text) throws IOException {
        return send(NewmineMsg.TargetType.ToUser, targetUid, NewmineMsg.PayloadType.Text, text.getBytes(StandardCharsets.UTF_8));
    }

    /** A voice message of the given length: a tone encoded with OpusCodec into 40-byte packets. */
    public String sendVoice(long targetUid, int millis) throws IOException {
        ByteArrayOutputStream opus = new ByteArrayOutputStream();
        short[] frame = new short[320];
        byte[] packet = new byte[40];
        for (int f = 0; f < millis / 20; f++) {
            for (int i = 0; i < 320; i++) {
                frame[i] = (short) (5000 * Math.sin(2 * Math.PI * 440 * (f * 320 + i) / 16000.0));
            }
            Arrays.fill(packet, (byte) 0);
            if (OpusCodec.encodeBytes(frame, packet) > 0) opus.write(packet);
        }
        return send(NewmineMsg.TargetType.ToUser, targetUid, NewmineMsg.PayloadType.Audio, opus.toByteArray());
    }

    /**
     * Sends payload to a user (ToUser) or a group (ToGroup, the group id also as sourceGroupId) in parts of
     * 400 bytes; when the last part is full, an empty part carries the mark. Returns the session id.
     */
    public String send(NewmineMsg.TargetType targetType, long targetId, NewmineMsg.PayloadType type, byte[] payload) throws IOException {
        UUID session = UUID.randomUUID();
        NewmineMsg.Builder builder = NewmineMsg.newBuilder()
                .setSourceId(uid)
                .setTargetId(targetId)
                .setSourceGroupId(targetType == NewmineMsg.TargetType.ToGroup ? targetId : 0)
                .setTargetType(targetType)
                .setPayloadType(type)
                .setSessionIdMost(session.getMostSignificantBits())
                .setSessionIdLeast(session.getLeastSignificantBits())
                .setTimeStamp(System.currentTimeMillis());
        int part = 0;
        for (int at = 0; at <= payload.length; at += 400) {
            int end = Math.min(payload.length, at + 400);
            boolean last = end - at < 400;
            builder.setPartNumber(last ? ChatStandIn.LAST_PART | ++part : ++part)
                    .setPayloadBytes(ByteString.copyFrom(payload, at, end - at))
                    .setPayloadLen(end - at);
            ChatStandIn.writeFrame(out, builder.build().toByteArray());
        }
        return session.toString();
    }

    /** Asks for everything the chat stand-in keeps for this user (RequestHistory without a session). */
    public void requestHistory() throws IOException {
        ChatStandIn.writeFrame(out, NewmineMsg.newBuilder()
                .setSourceId(uid)
                .setTargetType(NewmineMsg.TargetType.ToServer)
                .setPayloadType(NewmineMsg.PayloadType.RequestHistory)
                .setTimeStamp(System.currentTimeMillis())
                .setPartNumber(ChatStandIn.LAST_PART | 1)
                .build().toByteArray());
    }

    private void reply(NewmineMsg msg, NewmineMsg.TargetType targetType, long targetId, NewmineMsg.PayloadType type) throws IOException {
        String sessionId = new UUID(msg.getSessionIdMost(), msg.getSessionIdLeast()).toString();
        UUID session = type == NewmineMsg.PayloadType.ClientReply ? new UUID(msg.getSessionIdMost(), msg.getSessionIdLeast()) : UUID.randomUUID();
        ByteString payload = type == NewmineMsg.PayloadType.ClientReply ? ByteString.EMPTY : ByteString.copyFromUtf8(sessionId);
        ChatStandIn.writeFrame(out, NewmineMsg.newBuilder()
                .setSourceId(uid)
                .setTargetId(targetId)
                .setTargetType(targetType)
                .setPayloadType(type)
                .setSessionIdMost(session.getMostSignificantBits())
                .setSessionIdLeast(session.getLeastSignificantBits())
                .setTimeStamp(System.currentTimeMillis())
                .setPartNumber(ChatStandIn.LAST_PART | 1)
                .setPayloadBytes(payload)
                .setPayloadLen(payload.size())
                .build().toByteArray());
    }

    private void read(DataInputStream in) {
        try {
            byte[] frame;
            while ((frame = ChatStandIn.readFrame(in)) != null) {
                NewmineMsg msg;
                try {
                    msg = NewmineMsg.parseFrom(frame);
                } catch (InvalidProtocolBufferException e) {
                    continue;
                }
                String sessionId = new UUID(msg.getSessionIdMost(), msg.getSessionIdLeast()).toString();
                ByteArrayOutputStream bytes = parts.computeIfAbsent(sessionId, k -> new ByteArrayOutputStream());
                msg.getPayloadBytes().writeTo(bytes);
                if (!ChatStandIn.isLastPart(msg.getPartNumber())) continue;
                parts.remove(sessionId);
                NewmineMsg whole = msg.toBuilder().setPayloadBytes(ByteString.copyFrom(bytes.toByteArray())).build();
                received.add(whole);
                if (whole.getPayloadType() == NewmineMsg.PayloadType.ServerReply) continue;
                reply(whole, NewmineMsg.TargetType.ToServer, 0, NewmineMsg.PayloadType.ClientReply);
                NewmineMsg.PayloadType type = whole.getPayloadType();
                if (whole.getTargetType() == NewmineMsg.TargetType.ToUser && (type == NewmineMsg.PayloadType.Text
                        || type == NewmineMsg.PayloadType.Audio || type == NewmineMsg.PayloadType.PastAudio)) {
                    reply(whole, NewmineMsg.TargetType.ToUser, whole.getSourceId(), NewmineMsg.PayloadType.ArriveFlag);
                }
            }
        } catch (IOException e) {
            // link closed
        }
    }

    /** Waits up to timeoutMs for a whole message that matches; null when none came. */
    public NewmineMsg await(Predicate<NewmineMsg> match, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            for (NewmineMsg msg : received) {
                if (match.test(msg)) return msg;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** The payload text of a receipt (ArriveFlag, Listened) or of a text: for receipts, the session id it answers. */
    public static String text(NewmineMsg msg) {
        return msg.getPayloadBytes().toStringUtf8();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
