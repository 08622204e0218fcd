package com.solrerel.voice.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.solrerel.voice.network.Payload.NewmineMsg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the chat server (the account's tcpUrl/tcpPort), spoken to over loopback TCP by
 * ShadowNewmineNetLink (the app) and PeerClient. Framing: a frame is a 4-byte big-endian length and that
 * many bytes. A client's first frame is {"devid":..,"token":".."}, checked against the sessions the IM
 * stand-in issued and answered "OK" or "DENIED"; every later frame is one serialized NewmineMsg (an empty
 * frame is a heartbeat). Each message goes to its target user, or with targetId set to the member to each
 * of the group's members; it is kept for the target until the target's ClientReply, and RequestHistory
 * delivers what is kept. The sender's last part is answered with ServerReply. A client that signs in is
 * told to sync (Notice {"type":3,..} for account, friends and groups, {"type":7,..} for the quick
 * contacts); replies addressed to user 0 are the server's.
 */
public class ChatStandIn {
    public static final int LAST_PART = 0xf0000000;

    private final StandInData data;
    private ServerSocket serverSocket;
    private final Map<Long, List<Client>> online = new ConcurrentHashMap<>();
    /** target uid -> session id -> the parts kept for the target until it answers ClientReply */
    private final Map<Long, Map<String, List<NewmineMsg>>> kept = new HashMap<>();
    /** sync command random -> the uid it was sent to */
    private final Map<Integer, Long> syncs = new ConcurrentHashMap<>();
    private final Map<Long, Integer> syncReplies = new ConcurrentHashMap<>();
    private final AtomicInteger nextRandom = new AtomicInteger(1000);
    /** every whole message a client addressed to the server (user 0) */
    public final List<NewmineMsg> toServer = new CopyOnWriteArrayList<>();

    public ChatStandIn(StandInData data) {
        this.data = data;
    }

    /** port 0 takes a free one; see {@link #getPort()}. */
    public void start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    new Client(serverSocket.accept()).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "chat-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
        for (List<Client> clients : online.values()) {
            for (Client client : clients) client.close();
        }
    }

    public boolean isOnline(long uid) {
        return !online.getOrDefault(uid, new ArrayList<>()).isEmpty();
    }

    /** How many sync commands uid answered (two per sign-in). */
    public int syncReplies(long uid) {
        return syncReplies.getOrDefault(uid, 0);
    }

    /** Sessions still kept for uid (not yet answered with ClientReply). */
    public int keptSessions(long uid) {
        synchronized (kept) {
            return kept.getOrDefault(uid, new HashMap<>()).size();
        }
    }

    // ---------------------------------------------------------------- routing

    private void receive(Client from, NewmineMsg msg) {
        long uid = from.session.uid;
        if (msg.getSourceId() != uid) return;
        String sessionId = new UUID(msg.getSessionIdMost(), msg.getSessionIdLeast()).toString();
        switch (msg.getTargetType()) {
            case ToServer:
                if (msg.getPayloadType() == NewmineMsg.PayloadType.ClientReply) {
                    synchronized (kept) {
                        kept.getOrDefault(uid, new HashMap<>()).remove(sessionId);
                    }
                } else if (msg.getPayloadType() == NewmineMsg.PayloadType.RequestHistory) {
                    boolean one = msg.getSessionIdMost() != 0 || msg.getSessionIdLeast() != 0;
                    List<NewmineMsg> parts = new ArrayList<>();
                    synchronized (kept) {
                        for (Map.Entry<String, List<NewmineMsg>> e : kept.getOrDefault(uid, new HashMap<>()).entrySet()) {
                            if (!one || e.getKey().equals(sessionId)) parts.addAll(e.getValue());
                        }
                    }
                    for (NewmineMsg part : parts) from.send(part.toBuilder().setIsNRT(true).build());
                }
                return;
            case ToUser:
                if (msg.getTargetId() == 0) {
                    toServer.add(msg);
                    onServerMessage(uid, msg);
                } else {
                    deliver(msg.getTargetId(), sessionId, msg);
                }
                break;
            case ToGroup:
                List<Long> members = data.members(msg.getTargetId());
                if (!members.contains(uid)) return;
                for (long member : members) {
                    if (member != uid) deliver(member, sessionId, msg.toBuilder().setTargetId(member).build());
                }
                break;
            default:
                return;
        }
        if (isLastPart(msg.getPartNumber())) {
            from.send(NewmineMsg.newBuilder()
                    .setSourceId(0)
                    .setTargetId(uid)
                    .setTargetType(NewmineMsg.TargetType.ToUser)
                    .setPayloadType(NewmineMsg.PayloadType.ServerReply)
                    .setSessionIdMost(msg.getSessionIdMost())
                    .setSessionIdLeast(msg.getSessionIdLeast())
                    .setTimeStamp(System.currentTimeMillis())
                    .setPartNumber(LAST_PART | 1)
                    .build());
        }
    }

    private void deliver(long target, String sessionId, NewmineMsg msg) {
        synchronized (kept) {
            kept.computeIfAbsent(target, k -> new LinkedHashMap<>()).computeIfAbsent(sessionId, k -> new ArrayList<>()).add(msg);
        }
        for (Client client : online.getOrDefault(target, new ArrayList<>())) client.send(msg);
    }

    /** A reply to a sync command carries the command's random + 1. */
    private void onServerMessage(long uid, NewmineMsg msg) {
        try {
            JSONObject reply = JSON.parseObject(msg.getPayloadBytes().toStringUtf8());
            if (syncs.remove(reply.getIntValue("random") - 1, uid)) syncReplies.merge(uid, 1, Integer::sum);
        } catch (RuntimeException e) {
            // not a sync reply
        }
    }

    private void sendSync(Client client, long uid) {
        for (String command : new String[]{"{\"type\":3,\"data\":7}", "{\"type\":7}"}) {
            int random = nextRandom.getAndAdd(2);
            syncs.put(random, uid);
            JSONObject payload = JSON.parseObject(command).fluentPut("random", random);
            UUID session = UUID.randomUUID();
            NewmineMsg notice = NewmineMsg.newBuilder()
                    .setSourceId(0)
                    .setTargetId(uid)
                    .setTargetType(NewmineMsg.TargetType.ToUser)
                    .setPayloadType(NewmineMsg.PayloadType.Notice)
                    .setSessionIdMost(session.getMostSignificantBits())
                    .setSessionIdLeast(session.getLeastSignificantBits())
                    .setTimeStamp(System.currentTimeMillis())
                    .setPartNumber(LAST_PART | 1)
                    .setPayloadBytes(ByteString.copyFromUtf8(payload.toJSONString()))
                    .setPayloadLen(payload.toJSONString().getBytes(StandardCharsets.UTF_8).length)
                    .build();
            deliver(uid, session.toString(), notice);
        }
    }

    static boolean isLastPart(int partNumber) {
        return (partNumber & LAST_PART) == LAST_PART;
    }

    // ---------------------------------------------------------------- framing

    static void writeFrame(DataOutputStream out, byte[] frame) throws IOException {
        synchronized (out) {
            out.writeInt(frame.length);
            out.write(frame);
            out.flush();
        }
    }

    /** The next frame, or null at the end of the stream. */
    static byte[] readFrame(DataInputStream in) throws IOException {
        int length;
        try {
            length = in.readInt();
        } catch (EOFException e) {
            return null;
        }
        if (length < 0 || length > (1 << 20)) throw new IOException("bad frame length " + length);
        byte[] frame = new byte[length];
        in.readFully(frame);
        return frame;
    }

    static byte[] authFrame(long devid, String token) {
        JSONObject auth = new JSONObject();
        auth.put("devid", devid);
        auth.put("token", token);
        return auth.toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    private class Client extends Thread {
        final Socket socket;
        DataOutputStream out;
        StandInData.Session session;

        Client(Socket socket) {
            super("chat-stand-in-client");
            setDaemon(true);
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
                byte[] auth = readFrame(in);
                if (auth == null) return;
                JSONObject json = JSON.parseObject(new String(auth, StandardCharsets.UTF_8));
                session = data.session(json.getLongValue("devid"), json.getString("token"));
                writeFrame(out, (session == null ? "DENIED" : "OK").getBytes(StandardCharsets.UTF_8));
                if (session == null) return;
                online.computeIfAbsent(session.uid, k -> new CopyOnWriteArrayList<>()).add(this);
                sendSync(this, session.uid);
                byte[] frame;
                while ((frame = readFrame(in)) != null) {
                    if (frame.length == 0) continue;
                    try {
                        receive(this, NewmineMsg.parseFrom(frame));
                    } catch (InvalidProtocolBufferException e) {
                        // not a message: dropped
                    }
                }
            } catch (IOException | RuntimeException e) {
                // connection lost
            } finally {
                close();
            }
        }

        void send(NewmineMsg msg) {
            try {
                writeFrame(out, msg.toByteArray());
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            if (session != null) online.getOrDefault(session.uid, new ArrayList<>()).remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
