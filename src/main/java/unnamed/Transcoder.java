package unnamed;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;

/**
 * @param <T> data type of the wrapped resource
 */
public interface Transcoder<T> extends Encoder<Resource<T>> {
    /**
     * Returns the {@link DataSource2} chosen for the given options.
     */
    @NonNull
    DataSource2 transcode(@NonNull Options options);
}
