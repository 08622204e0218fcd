/*
 * Lazy singleton over the private shared-preferences file for settings. A missing boolean reads as
 * false. Writes use commit, which finishes on the calling thread.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrerel.voice.projector.application.VFApplication;

/**
 * App settings that are not part of the login session (AccountPrefs holds those).
 */
public class SettingsPrefs {
    public final SharedPreferences prefs;
    /**
     * Volatile, for the double-checked creation in getInstance.
     */
    public volatile static SettingsPrefs instance;

    public SettingsPrefs() {
        this.prefs = VFApplication.Companion.getApplication()
                .getSharedPreferences("vf_settings", Context.MODE_PRIVATE);
    }

    public static SettingsPrefs getInstance() {
        if (instance == null) {
            synchronized (SettingsPrefs.class) {
                if (instance == null) {
                    instance = new SettingsPrefs();
                }
            }
        }
        return instance;
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        // commit writes synchronously and returns a success flag, which is ignored here.
        prefs.edit().putBoolean(key, value).commit();
    }
}
