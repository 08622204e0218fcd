/*
 * Wraps android.util.Log with one shared tag: d and debug log at debug level, info and log at
 * info, trace at verbose, and warn and error at their own levels.
 */
package unnamed;

import android.util.Log;

/**
 * 日志工具：各级别都写到 android.util.Log，统一使用同一个 TAG。
 */
public final class AppLogger {
    private static final String TAG = "VoiceProjector";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void trace(String message) {
        Log.v(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
