/*
 * Lets a BitmapDrawable be written to a file by handing the work to a Bitmap encoder. The strategy
 * query passes straight through to that encoder. Encoding unwraps the drawable's bitmap into a
 * BitmapResource bound to the given pool before passing it on.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import java.io.File;

public class BitmapDrawableEncoder implements Transcoder<BitmapDrawable> {
    public final BitmapPool bitmapPool;
    public final Transcoder<Bitmap> bitmapEncoder;

    public BitmapDrawableEncoder(BitmapPool bitmapPool, Transcoder<Bitmap> bitmapEncoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapEncoder = bitmapEncoder;
    }

    @NonNull
    @Override
    public EncodeStrategy getEncodeStrategy(@NonNull Options options) {
        return bitmapEncoder.getEncodeStrategy(options);
    }

    @Override
    public boolean encode(@NonNull Resource<BitmapDrawable> data, @NonNull File file, @NonNull Options options) {
        // A new wrapper is built on every call around the drawable's own bitmap, and the
        // delegate's boolean is returned unchanged.
        return bitmapEncoder.encode(new BitmapResource(data.get().getBitmap(), bitmapPool), file, options);
    }
}
