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
     * Returns the {@link EncodeStrategy} chosen for the given options.
     */
    @NonNull
    EncodeStrategy getEncodeStrategy(@NonNull Options options);
}
