package com.solrerel.voice.stubs;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * For runs that follow real time (StartProgram and the service job tests, through @Config):
 * SystemClock.sleep sleeps for real, as on a device, instead of moving Robolectric's clock on; the
 * clock then follows real time through the caller's main loop, so the app's delayed timeouts don't
 * fire early while its threads wait.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowRealSleep extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            // An interrupt ends this sleep early; Android's SystemClock.sleep always sleeps the
            // full time.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
