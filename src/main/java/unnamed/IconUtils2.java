package unnamed;

import android.graphics.drawable.Icon;
import android.net.Uri;

public final class IconUtils2 {

    public static Uri getIconUri(Icon icon) {
        return icon.getUri();
    }
}
