/*
 * Produces speech for a text as Opus packets delivered through TtsListener, with a cache file
 * named by a hash of the text. speak() streams a cached file when one exists; otherwise
 * requestTts() signs a websocket request to the remote TTS service and collects the PCM it
 * returns. When the service marks the last message, encodeToFile() encodes the PCM into 20 ms
 * frames, writes each packet to the cache file and also hands it to the listener. Both paths call
 * onStart, then onChunk for each packet, then onFinish after a 200 ms pause.
 */
package unnamed;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solrerel.voice.audio.OpusCodec;
import com.solrerel.voice.projector.entity.XfTtsResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class AudioTtsHelper {
    public interface TtsListener {
        void onStart();

        void onChunk(byte[] chunk); // được gọi cho từng gói OPUS

        void onFinish();

        void onError(String msg);
    }

    /* ------------------------------------------------------------------ */

    /**
     * Lấy từ cache hoặc gọi API Xfyun, nén PCM → OPUS, ghi file và trả từng gói qua listener.
     */
    public void speak(String text, TtsListener listener) {
        // 1. Lấy file từ cache (nếu có)
        String hash = CryptoUtil.hash(text);
        // The path comes from the same hash that encodeToFile() uses to name its output, so a text
        // that was synthesized once is found here on the next call.
        File opusFile = new File(FileUtil.getCachePath(hash));

        if (opusFile.exists()) {
            AppLogger.debug("TTS LOCAL FILE: " + text);
            streamFileAsync(opusFile, listener);
        } else {
            // 2. Chưa có trong cache -> gọi API TTS
            AppLogger.debug("TTS Synthetic: " + text);
            requestTts(text, listener);
        }
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so either case reports an error before any
     * network work is done.
     */
    public final void requestTts(String text, TtsListener listener) {
        if (TextUtils.isEmpty(text)) {
            AppLogger.error("text is empty");
            listener.onError("text is empty");
            return;
        }
        // 1. Build authorization header
        String tts_host = "tts-api.xfyun.cn";
        String tts_path = "/v2/tts";
        String request_line = "GET " + tts_path + " HTTP/1.1";
        // These names list the signed fields in the same order in which they are joined into
        // tts_origin below.
        String headers = "host date request-line";

        // UTC date
        String tts_date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US) {{
            setTimeZone(TimeZone.getTimeZone("GMT"));
        }}.format(new Date());
        AppLogger.debug("date: " + tts_date);
        // The same tts_date goes both into this signed string and into the URL, so the server can
        // rebuild the string and check the HMAC.
        String tts_origin = String.format("host: %s\ndate: %s\n%s", tts_host, tts_date, request_line);
        // NO_WRAP keeps line breaks out of the header, the URL and the JSON.
        String signature = Base64.encodeToString(
                CryptoUtil.hmacSha256("YOUR_XF_TTS_API_SECRET", tts_origin), Base64.NO_WRAP
        ).trim();
        // The Base64 signature is wrapped in this key/value string, which is then Base64-encoded
        // again to form the authorization query value.
        String authorization_origin = String.format("api_key=\"%s\",algorithm=\"%s\",headers=\"%s\",signature=\"%s\"",
                "YOUR_XF_TTS_API_KEY", "hmac-sha256", headers, signature);
        String authorization = Base64.encodeToString(
                authorization_origin.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP
        ).trim();

        // 2. Build URL (pref key_tts_server_url can point it at another server)
        String url = String.format("%s?host=%s&date=%s&authorization=%s", AccountPrefs.getInstance().prefs
                .getString("key_tts_server_url", "wss://" + tts_host + tts_path), tts_host, tts_date, authorization);

        // 3. Build request
        String request_template = String.format(
                "{\"common\": {\"app_id\": \"%s\"},"
                        + "\"business\": {\"aue\": \"raw\",\"auf\": \"audio/L16;rate=16000\","
                        + "\"vcn\": \"aisxping\",\"speed\": 50,\"volume\": 50,\"pitch\": 50,"
                        + "\"tte\": \"UTF8\",\"rdn\": \"2\"},"
                        + "\"data\": {\"status\": 2,\"text\": \"%s\"}}",
                "YOUR_XF_TTS_APP_ID", Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP).trim());
        // The text enters the template Base64-encoded, so quotes or backslashes in it cannot break
        // the JSON, and status 2 sends it as one complete request.
        String request_json = JsonUtils.parseObject(request_template).toJSONString();
        AppLogger.debug("request_json: " + request_json);

        WebSocketClient.getInstance().url(url).connect(

                new WebSocketListener() {
                    // Each requestTts() call creates its own listener, so this buffer collects
                    // audio for one connection only and starts empty.
                    public byte[] audioBuffer = new byte[0];


                    @Override
                    public void onOpen(@NonNull WebSocket webSocket, @NonNull Response response) {
                        super.onOpen(webSocket, response);
                        AppLogger.debug("WebSocket->onOpen: code:" + response.code() + " msg:" + response.message());
                        // 101 is the HTTP Switching Protocols status, the only reply treated as a
                        // completed handshake; only then is the single request frame sent.
                        if (response.code() == 101) {
                            webSocket.send(request_json);
                        } else {
                            if (listener != null) listener.onError("");
                            webSocket.close(1000, "WebSocket closed!");
                        }
                    }

                    @Override
                    public void onMessage(@NonNull WebSocket webSocket, @NonNull String message) {
                        super.onMessage(webSocket, message);

                        try {
                            XfTtsResponse response = JsonUtils.fromJson(message, XfTtsResponse.class);
                            // A nonzero code skips all audio handling and goes to the error
                            // branch, which closes the socket.
                            if (response.getCode() == 0) {
                                XfTtsResponse.DataDTO data = response.getData();

                                if (data == null) {
                                    if (listener != null) listener.onError("");
                                    webSocket.close(1000, "WebSocket closed!");
                                } else {
                                    // Each message carries one Base64 slice of raw PCM, and the
                                    // slices are appended in arrival order.
                                    byte[] audioData = Base64.decode(data.getAudio(), Base64.DEFAULT);
                                    AppLogger.debug("TTS Response Data: status:" + data.getStatus() + " ced:" + data.getCed() + " data_len:" + audioData.length);
                                    // copy audio to buffer
                                    int currentLength = audioBuffer.length;
                                    // The array grows by copying on each message: a 1000-byte
                                    // buffer plus a 500-byte slice becomes a 1500-byte array, with
                                    // the slice copied in at offset 1000.
                                    audioBuffer = Arrays.copyOf(audioBuffer, currentLength + audioData.length);
                                    System.arraycopy(audioData, 0, audioBuffer, currentLength, audioData.length);

                                    // Status 2 marks the last slice, and encoding then runs on
                                    // this callback thread, including the 200 ms pause in
                                    // encodeToFile(), before the socket is closed.
                                    if (data.getStatus() == 2) {
                                        // convert PCM audioBuffer to OPUS (40 bytes per 20 ms frame) and save to file
                                        saveEncoded(AudioTtsHelper.this, text, audioBuffer, listener);
                                        webSocket.close(1000, "Receive Finished!");
                                    }
                                }
                            } else {
                                if (listener != null) listener.onError("");
                                webSocket.close(1000, "WebSocket closed!");
                            }

                        } catch (Exception e) {
                            // Any exception here, such as a parse failure or missing audio, is
                            // reported as an error and the socket is closed.
                            e.printStackTrace();
                            if (listener != null) listener.onError("");
                            webSocket.close(1000, "WebSocket closed!");
                        }
                    }

                    @Override
                    public void onFailure(@NonNull WebSocket webSocket, @NonNull Throwable t, @Nullable Response response) {
                        super.onFailure(webSocket, t, response);
                        AppLogger.debug("WebSocket->onFailure: error:" + t.getMessage());
                        // The socket is closed after any transport failure as well, and the
                        // listener gets an empty error message.
                        if (listener != null) listener.onError("");
                        webSocket.close(1000, "WebSocket closed!");
                    }

                    @Override
                    public void onClosed(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
                        super.onClosed(webSocket, code, reason);
                        AppLogger.debug("WebSocket->onClosed: code:" + code + " reason:" + reason);
                    }

                    @Override
                    public void onClosing(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
                        super.onClosing(webSocket, code, reason);
                        AppLogger.debug("WebSocket->onClosing: code:" + code + " reason:" + reason);
                    }
                }
        );

    }

    /* ------------------------------------------------------------------ */

    public final void streamFileAsync(File file, TtsListener listener) {
        // The caller returns at once, and all listener callbacks for a cached file come from the
        // executor thread.
        ExecutorProvider.getInstance().getExecutor().execute(() -> streamFile(listener, file));
    }

    public final void encodeToFile(String text, byte[] pcm, TtsListener listener) {
        if (listener != null) listener.onStart();
        try {
            String fileName = CryptoUtil.hash(text);
            File file = new File(FileUtil.getCachePath(fileName));
            // the encoded file is reused by speak() as a cache
            try (FileOutputStream fos = new FileOutputStream(file)) {

                short[] allPcm = ByteConverter.toShortArray(pcm);
                // The request asks for 16000-sample-per-second audio, so anything shorter than one
                // second is padded with zeros: 5000 samples become 16000, which gives 50 frames.
                if (allPcm.length < 16000) allPcm = Arrays.copyOf(allPcm, 16000); // right padding
                short[] frame = new short[320];
                byte[] encoded = new byte[40];
                // Integer division drops a tail shorter than one 320-sample frame: 16500 samples
                // give 51 frames, and the last 180 samples are not encoded.
                int frameCount = allPcm.length / 320;

                for (int i = 0; i < frameCount; i++) {
                    Arrays.fill(frame, (short) 0);  // clear to 0
                    // The whole 40-byte array is written below, so any bytes past the length the
                    // codec returns go to the file as zeros.
                    Arrays.fill(encoded, (byte) 0); // clear to 0
                    System.arraycopy(allPcm, i * 320, frame, 0, 320);
                    // encode frame
                    int len = OpusCodec.encodeBytes(frame, encoded);
                    if (len > 0) {
                        // ghi dữ liệu OPUS (40 byte/20 ms) vào file
                        fos.write(encoded);
                        // The clone gives the listener its own copy, because encoded is cleared
                        // and reused in the next pass.
                        if (listener != null) listener.onChunk(encoded.clone());
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A partial file is no cache: it is removed and the failure is reported.
            new File(FileUtil.getCachePath(CryptoUtil.hash(text))).delete();
            if (listener != null) listener.onError(String.valueOf(e.getMessage()));
            return;
        }
        SystemClock.sleep(200);// keep microphone is on for 200ms
        if (listener != null) listener.onFinish();
    }

    public static AudioTtsHelper create() {
        return new AudioTtsHelper();
    }

    /**
     * The websocket listener calls this static bridge with the outer instance to encode the
     * finished buffer.
     */
    public static void saveEncoded(AudioTtsHelper audioTtsHelper, String text,byte[] pcm, TtsListener listener) {
        audioTtsHelper.encodeToFile(text, pcm, listener);
    }

    /**
     * The blocks are read back in the same fixed 40-byte size that encodeToFile() writes.
     */
    public static void streamFile(TtsListener listener,File file) {
        if (listener != null) listener.onStart();

        try (FileInputStream fis = new FileInputStream(file)) {
            // đọc từng gói OPUS 40 byte từ file
            byte[] block = new byte[40];
            while (true) {
                Arrays.fill(block, (byte) 0); // clear to 0
                // A final read shorter than 40 bytes still sends a full block, and the unread tail
                // is zero because of the clear above.
                int n = fis.read(block);
                if (n < 0) break;
                if (listener != null) listener.onChunk(block.clone());
                // The 10 ms pause paces delivery instead of sending the whole file in a burst.
                SystemClock.sleep(10);
            }
        } catch (Exception e) {
            // A read error ends the loop early but is not passed to onError; onFinish is still
            // called after the pause.
            e.printStackTrace();
        }
        SystemClock.sleep(200);// keep microphone is on for 200ms
        if (listener != null) listener.onFinish();

    }

}
