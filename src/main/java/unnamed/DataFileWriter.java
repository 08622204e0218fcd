/*
 * A Glide disk-cache writer that holds an encoder, a data value and options, and writes the data
 * into the file it is handed by encoding it.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.cache.DiskCache;

import java.io.File;

/**
 * 用 {@link Encoder} 将数据写入给定缓存 {@link File} 的
 * {@link DiskCache.Writer}。
 *
 * @param <DataType> 要写入的数据类型。
 */
public class DataFileWriter<DataType> implements DiskCache.Writer {
    public final Encoder<DataType> encoder;
    public final DataType data;
    public final Options options;

    public DataFileWriter(Encoder<DataType> encoder, DataType data, Options options) {
        this.encoder = encoder;
        this.data = data;
        this.options = options;
    }

    @Override
    public boolean write(@NonNull File file) {
        // The encoder's result is passed back unchanged, so a false from encode tells the cache
        // the write failed.
        return encoder.encode(data, file, options);
    }
}
