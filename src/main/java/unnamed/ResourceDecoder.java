package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;

/**
 * 将给定来源的数据解码为资源的接口。
 *
 * @param <T> 来源数据的类型。
 * @param <Z> 解码得到的资源类型。
 */
public interface ResourceDecoder<T, Z> {
    /**
     * 判断此 {@link ResourceDecoder} 能否按给定选项解码 {@code source}。
     *
     * @param source  要解码的数据。
     * @param options 解码选项。
     * @return 能解码时返回 {@code true}，否则返回 {@code false}
     */
    public boolean handles(@NonNull T source, @NonNull Options options);

    /**
     * 将 {@code source} 解码为请求宽高的资源。
     *
     * @param source  要解码的数据。
     * @param width   请求的宽度。
     * @param height  请求的高度。
     * @param options 解码选项。
     * @return 解码得到的资源，可能为 null。
     */
    @Nullable
    public Resource<Z> decode(@NonNull T source, int width, int height, @NonNull Options options);
}
