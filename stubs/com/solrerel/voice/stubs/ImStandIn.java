package com.solrerel.voice.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stands in for the IM server (ApiConfig: http://host:8978, the app reaches it through the pref
 * key_api_server_host): the endpoints the app calls, answering in the {"rescode":..,"data":..} envelope
 * and checking the login token (header "token") from the data in {@link StandInData}; the QR-login
 * WebSocket; and the phone's part of the QR login, {@link #approveLogin}. Listens on 127.0.0.1 only.
 */
public class ImStandIn {
    public static final int PORT = 8978;
    public static final int OK = 100;
    public static final int BAD_REQUEST = 101;
    public static final int TOKEN_INVALID = 102;
    /** MockWebServer logs every request at INFO */
    static final Logger QUIET = Logger.getLogger(MockWebServer.class.getName());

    private final StandInData data;
    /** the chat server's port handed out in accounts; a test may move it */
    public volatile int chatPort;
    private final MockWebServer server = new MockWebServer();
    private final SecureRandom secureRandom = new SecureRandom();
    /** randoms handed out by getWebsocketRandom and not yet used by a login socket */
    private final Set<String> randoms = ConcurrentHashMap.newKeySet();
    /** open login sockets by their u, the login value of the QR link */
    private final Map<String, LoginSocket> loginSockets = new ConcurrentHashMap<>();
    /** path of every call, in order */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    /** chatPort: the chat stand-in's port, handed out in the account as tcpPort (tcpUrl 127.0.0.1). */
    public ImStandIn(StandInData data, int chatPort) {
        this.data = data;
        this.chatPort = chatPort;
    }

    public void start() throws IOException {
        QUIET.setLevel(Level.WARNING);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), PORT);
    }

    public void stop() throws IOException {
        for (LoginSocket socket : loginSockets.values()) {
            if (socket.webSocket != null) socket.webSocket.close(1001, "server stopping");
        }
        server.shutdown();
    }

    /**
     * The phone's part of the QR login: the phone read the login value from the QR link and confirms it.
     * The login socket opened with u = login gets rescode 100 with a fresh account of the seed's user.
     * Returns that account, or null while no socket with this u is open.
     */
    public JSONObject approveLogin(String login) {
        LoginSocket socket = login == null ? null : loginSockets.get(login);
        if (socket == null || socket.webSocket == null) return null;
        JSONObject account = loginUser(data.accountUid, socket.device.getString("devUUID"));
        socket.webSocket.send(envelope(OK, "ok", account));
        return account;
    }

    /** A login of uid on the device devUUID (e.g. the peer on its phone): its account with token, devid, tcpUrl, tcpPort. */
    public JSONObject loginUser(long uid, String devUUID) {
        return data.account(data.issueSession(uid, devUUID), "127.0.0.1", chatPort);
    }

    private MockResponse answer(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        calls.add(path);
        if (path.equals("/websocket")) return openLoginSocket(url);
        Map<String, String> form = form(request.getBody().readUtf8());
        switch (path) {
            case "/app/common/v1/getWebsocketRandom": {
                byte[] bytes = new byte[8];
                secureRandom.nextBytes(bytes);
                String random = hex(bytes);
                randoms.add(random);
                return ok(new JSONObject().fluentPut("random", random));
            }
            case "/app/common/v1/getNewestVersion":
                return ok(new JSONObject().fluentPut("versionName", data.newestVersion));
        }
        StandInData.Session session = data.session(request.getHeader("token"));
        if (session == null) return response(envelope(TOKEN_INVALID, "token invalid", null));
        long me = session.uid;
        switch (path) {
            case "/app/account/v1/getAccount":
                return ok(data.account(session, "127.0.0.1", chatPort));
            case "/app/account/v1/logout":
                data.endSession(session.token);
                return ok("");
            case "/app/user/v1/getUser":
                return found(data.user(me, number(form, "friendUserId")));
            case "/app/user/v1/getUsers2Friend":
                return ok(data.friends(me));
            case "/app/user/v1/getUsers2Apply":
                return ok(data.applies(me));
            case "/app/user/v1/agree2FriendApply":
                return found(data.answerApply(me, number(form, "friendUserId"), 1));
            case "/app/user/v1/reject2FriendApply":
                return found(data.answerApply(me, number(form, "friendUserId"), 2));
            case "/app/user/v1/getUserKeyboard":
                return ok(data.keyboard(me));
            case "/app/userGroup/v1/getList":
                return ok(data.groupsOf(me));
            case "/app/userGroup/v1/getGroup":
                return found(data.group(me, number(form, "groupId"), true));
        }
        return new MockResponse().setResponseCode(404);
    }

    /** u must be HmacSHA256(key = a random we issued, data = the device's devUUID) in hex, as the app builds it. */
    private MockResponse openLoginSocket(HttpUrl url) {
        String u = url.queryParameter("u");
        JSONObject device = JSON.parseObject(url.queryParameter("device"));
        String devUUID = device == null ? null : device.getString("devUUID");
        String used = null;
        for (String random : randoms) {
            if (u != null && devUUID != null && u.equals(hmacHex(random, devUUID))) used = random;
        }
        if (used == null) return new MockResponse().setResponseCode(403);
        randoms.remove(used);
        return new MockResponse().withWebSocketUpgrade(new LoginSocket(u, device));
    }

    private class LoginSocket extends WebSocketListener {
        final String u;
        final JSONObject device;
        volatile WebSocket webSocket;

        LoginSocket(String u, JSONObject device) {
            this.u = u;
            this.device = device;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            this.webSocket = webSocket;
            loginSockets.put(u, this);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, reason);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            loginSockets.remove(u, this);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            loginSockets.remove(u, this);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static MockResponse found(Object data) {
        return data == null ? response(envelope(BAD_REQUEST, "not found", null)) : ok(data);
    }

    private static MockResponse ok(Object data) {
        return response(envelope(OK, "ok", data));
    }

    private static MockResponse response(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json;charset=UTF-8").setBody(body);
    }

    static String envelope(int rescode, String msg, Object data) {
        JSONObject envelope = new JSONObject();
        envelope.put("rescode", rescode);
        envelope.put("msg", msg);
        envelope.put("data", data);
        return envelope.toJSONString();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return form;
    }

    private static long number(Map<String, String> form, String key) {
        try {
            return Long.parseLong(form.get(key));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String hmacHex(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
