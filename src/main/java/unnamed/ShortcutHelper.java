/*
 * A static helper that hands one ShortcutInfo to ShortcutManager.pushDynamicShortcut, which adds
 * or updates that dynamic shortcut.
 */
package unnamed;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

public final class ShortcutHelper {

    public static void pushShortcut(ShortcutManager shortcutManager, ShortcutInfo shortcutInfo) {
        shortcutManager.pushDynamicShortcut(shortcutInfo);
    }
}
