/*
 * Resolves per-session voice file paths under the app's files/voice folder and creates that folder
 * on first use.
 */
package unnamed;

import com.solrerel.voice.projector.application.VFApplication;

import java.io.File;

/**
 * Voice files live in files/voice, one per session, named by the hash of the session id.
 */
public class HashUtils {
    public static File voiceDir;

    public static void initialize() {
        voiceDir = new File(VFApplication.Companion.getApplication().getFilesDir(), "voice");
        // mkdirs returns false when the folder already exists. The result is ignored, so calling
        // initialize again changes nothing.
        voiceDir.mkdirs();
    }

    // 会话语音文件的绝对路径（服务可能先于界面启动，未初始化时先初始化）
    public static String filePathOf(String sessionId) {
        if (voiceDir == null) {
            initialize();
        }
        // The file name is whatever CryptoUtil.hash returns for the session id, placed inside
        // voiceDir.
        return new File(voiceDir, CryptoUtil.hash(sessionId)).getAbsolutePath();
    }
}
