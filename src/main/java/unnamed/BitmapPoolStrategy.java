package unnamed;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

public interface BitmapPoolStrategy {

    /**
     * 将给定 Bitmap 放入池中。
     */
    void put(Bitmap bitmap);

    /**
     * 返回与给定宽度、高度和配置相符的 Bitmap；没有时返回 null。
     */
    @Nullable
    Bitmap get(int width, int height, Bitmap.Config config);

    /**
     * Removes one Bitmap from the pool and returns it. Returns null when nothing is left to
     * remove, so callers must check.
     */
    @Nullable
    Bitmap removeLast();

    /**
     * 返回描述给定 Bitmap 的字符串。
     */
    String getBitmapKey(Bitmap bitmap);

    /**
     * 返回给定 Bitmap 的大小。
     */
    int getSize(Bitmap bitmap);

    /**
     * 返回描述给定宽度、高度和配置的字符串。
     */
    String getKey(int width, int height, Bitmap.Config config);
}
