/*
 * Lets Glide load a File model as a ByteBuffer. The loader pairs each file with an ObjectKey cache
 * key and a fetcher, and the factory hands a new loader to Glide's registry. When Glide calls
 * loadData, the fetcher reads the whole file through ByteBufferUtil.fromFile. It reports either
 * the buffer or the IOException through the callback on the calling thread. The fetcher keeps no
 * stream of its own, so cleanup and cancel have nothing to do.
 */
package unnamed;

import android.util.Log;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.util.ByteBufferUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/** Loads {@link ByteBuffer}s from {@link File}s using {@link ByteBufferUtil}. */
public class FileByteBufferLoader implements ModelLoader<File, ByteBuffer> {

    @Override
    public LoadData<ByteBuffer> buildLoadData(
            @NonNull File model, int width, int height, @NonNull Options options) {
        // The key is built from the File alone, so loads of the same file share cache entries
        // whatever the width, height or options.
        return new LoadData<>(new ObjectKey(model), new FileByteBufferFetcher(model));
    }

    @Override
    public boolean handles(@NonNull File model) {
        // Accepts every File without checking that it exists; a missing or unreadable file shows
        // up later as onLoadFailed.
        return true;
    }

    /**
     * Fetches {@link ByteBuffer}s from {@link File}s using {@link ByteBufferUtil}.
     */
    public static final class FileByteBufferFetcher implements DataFetcher<ByteBuffer> {
        public final File file;

        public FileByteBufferFetcher(File file) {
            this.file = file;
        }

        @Override
        public void loadData(
                @NonNull Priority priority, @NonNull DataCallback<? super ByteBuffer> callback) {
            final ByteBuffer result;
            try {
                result = ByteBufferUtil.fromFile(file);
            } catch (IOException e) {
                if (Log.isLoggable("ByteBufferFileLoader", Log.DEBUG)) {
                    Log.d("ByteBufferFileLoader", "Failed to obtain ByteBuffer for file", e);
                }
                // The return keeps onDataReady from also being called after a failure.
                callback.onLoadFailed(e);
                return;
            }

            callback.onDataReady(result);
        }

        @Override
        public void cleanup() {
            // Empty.
        }

        @Override
        public void cancel() {
            // Do nothing.
        }

        @NonNull
        @Override
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            // LOCAL tells Glide the bytes came from the device rather than a remote source.
            return DataSource.LOCAL;
        }
    }

    /**
     * Factory for {@link FileByteBufferLoader}.
     */
    public static class FileByteBufferLoaderFactory
            implements ModelLoaderFactory<File, ByteBuffer> {

        @NonNull
        @Override
        public ModelLoader<File, ByteBuffer> build(@NonNull MultiModelLoaderFactory multiFactory) {
            // Each call builds a new loader, which holds no state, so teardown has nothing to
            // release.
            return new FileByteBufferLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
