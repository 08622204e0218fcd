package unnamed;

import android.graphics.drawable.Icon;
import android.net.Uri;

/**
 * Icon utility methods.
 */
public final class IconUtils {

    /**
     * Creates an icon with an adaptive bitmap from the given uri.
     *
     * @param uri the content uri of the image.
     * @return the icon.
     */
    public static Icon createIconFromUri(Uri uri) {
        // Icon.createWithAdaptiveBitmapContentUri exists only from Android API 30.
        return Icon.createWithAdaptiveBitmapContentUri(uri);
    }

    public static Uri getIconUri(Icon icon) {
        return icon.getUri();
    }
}
