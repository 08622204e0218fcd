package unnamed;

import androidx.annotation.NonNull;

/**
 * @param <T> data type of the wrapped resource
 */
public interface Transcoder<T> extends Codec<ResourceWrapper<T>> {
    /**
     * Returns the {@link DataSource2} chosen for the given options.
     */
    @NonNull
    DataSource2 transcode(@NonNull Options options);
}
