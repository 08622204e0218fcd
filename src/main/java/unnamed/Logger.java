/*
 * Every call returns at once and produces no output, so callers can log freely; getCode ignores
 * its message and always answers -1.
 */
package unnamed;

/**
 * No-op logging stubs.
 */
public final class Logger {

    public static void reset() {
    }

    public static void info(String message) {
    }

    public static void logWithLevel(String message, int level) {
    }

    public static void logPair(String message, Object first, Object second) {
    }

    public static int getCode(String message) {
        return -1;
    }

    public static void logTriple(String message, Object first, Object second, Object third) {
    }
}
