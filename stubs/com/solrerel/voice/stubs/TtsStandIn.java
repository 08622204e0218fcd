/*
 * The signature check and the reply framing imitate the online TTS service, but the audio is not
 * speech: each character becomes a fixed-length tone whose pitch depends only on its code point.
 * All frames for a request are sent at once as soon as it arrives, and any malformed request gets
 * the same error frame before the socket closes.
 */
package com.solrerel.voice.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stands in for the online TTS service that AudioTtsHelper speaks to (the app's pref key_tts_server_url
 * points it here, at {@link #url()}): the signed URL is checked (hmac-sha256 over host, date and request
 * line with the API secret, date within five minutes), then one JSON request with the text in base64 is
 * answered with JSON frames of base64 PCM (16 kHz mono 16-bit LE), the last with status 2. The audio is
 * made from the text: a short tone per character, its pitch from the character. Loopback only.
 */
public class TtsStandIn {
    /** The credentials AudioTtsHelper is built with. */
    public static final String API_KEY = "YOUR_XF_TTS_API_KEY";
    public static final String API_SECRET = "YOUR_XF_TTS_API_SECRET";
    public static final String APP_ID = "YOUR_XF_TTS_APP_ID";
    static final Pattern FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final MockWebServer server = new MockWebServer();
    /** every text synthesized, in order */
    public final List<String> texts = new CopyOnWriteArrayList<>();

    /** port 0 takes a free one. */
    public void start(int port) throws IOException {
        ImStandIn.QUIET.setLevel(java.util.logging.Level.WARNING);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                int q = path.indexOf('?');
                if (q < 0 || !signed(path.substring(0, q), query(path.substring(q + 1)))) {
                    return new MockResponse().setResponseCode(401);
                }
                return new MockResponse().withWebSocketUpgrade(new Synthesis());
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    /** The value for the app's pref key_tts_server_url. */
    public String url() {
        return "ws://127.0.0.1:" + server.getPort() + "/v2/tts";
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    private static Map<String, String> query(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            try {
                // a '+' of base64 stays a '+'
                if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), "UTF-8"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return params;
    }

    private static boolean signed(String path, Map<String, String> params) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            long date = format.parse(params.get("date")).getTime();
            if (Math.abs(System.currentTimeMillis() - date) > 5 * 60 * 1000) return false;
            String authorization = new String(Base64.getMimeDecoder().decode(params.get("authorization")), StandardCharsets.UTF_8);
            Map<String, String> fields = new HashMap<>();
            Matcher m = FIELD.matcher(authorization);
            while (m.find()) fields.put(m.group(1), m.group(2));
            if (!API_KEY.equals(fields.get("api_key")) || !"hmac-sha256".equals(fields.get("algorithm"))
                    || !"host date request-line".equals(fields.get("headers"))) {
                return false;
            }
            String origin = "host: " + params.get("host") + "\ndate: " + params.get("date") + "\nGET " + path + " HTTP/1.1";
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(API_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(origin.getBytes(StandardCharsets.UTF_8)));
            return expected.equals(fields.get("signature"));
        } catch (Exception e) {
            return false;
        }
    }

    /** PCM 16 kHz mono 16-bit LE: per character 160 ms of tone at 220 Hz + 20 Hz × (code point mod 32), then 40 ms silence. */
    static byte[] speech(String text) {
        int[] chars = text.codePoints().toArray();
        byte[] pcm = new byte[chars.length * 3200 * 2];
        for (int c = 0; c < chars.length; c++) {
            double hz = 220 + 20 * (chars[c] % 32);
            for (int i = 0; i < 2560; i++) {
                double fade = Math.min(1.0, Math.min(i, 2560 - i) / 160.0);
                short s = (short) (6000 * fade * Math.sin(2 * Math.PI * hz * i / 16000));
                int at = (c * 3200 + i) * 2;
                pcm[at] = (byte) s;
                pcm[at + 1] = (byte) (s >> 8);
            }
        }
        return pcm;
    }

    private class Synthesis extends WebSocketListener {
        @Override
        public void onMessage(WebSocket webSocket, String message) {
            String text;
            try {
                JSONObject request = JSON.parseObject(message);
                if (!APP_ID.equals(request.getJSONObject("common").getString("app_id"))
                        || !"raw".equals(request.getJSONObject("business").getString("aue"))) {
                    throw new IllegalArgumentException();
                }
                text = new String(Base64.getMimeDecoder().decode(request.getJSONObject("data").getString("text")), StandardCharsets.UTF_8);
            } catch (RuntimeException e) {
                webSocket.send("{\"code\":10163,\"message\":\"invalid request\",\"sid\":\"stand-in\"}");
                webSocket.close(1000, "invalid request");
                return;
            }
            texts.add(text);
            byte[] pcm = speech(text);
            // frames of 200 ms of audio
            for (int at = 0; at == 0 || at < pcm.length; at += 6400) {
                int end = Math.min(pcm.length, at + 6400);
                JSONObject data = new JSONObject();
                data.put("audio", Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(pcm, at, end)));
                data.put("status", end >= pcm.length ? 2 : 1);
                data.put("ced", String.valueOf(end / 2));
                JSONObject frame = new JSONObject();
                frame.put("code", 0);
                frame.put("message", "success");
                frame.put("sid", "stand-in");
                frame.put("data", data);
                webSocket.send(frame.toJSONString());
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, reason);
        }
    }
}
