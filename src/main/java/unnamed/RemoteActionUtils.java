/*
 * Reports whether a RemoteAction is set to show its icon.
 */
package unnamed;

import android.app.RemoteAction;

public final class RemoteActionUtils {
    // 远程操作是否应该显示图标
    public static boolean isIconShown(RemoteAction remoteAction) {
        return remoteAction.shouldShowIcon();
    }
}
