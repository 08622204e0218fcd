/*
 * Wraps another InputStream and forwards every call to it, remembering the last IOException that a
 * read or skip throws before rethrowing it. obtain takes an instance from the shared pool, or
 * creates one, and attaches the stream. recycle clears the stream and the exception and returns
 * the instance to the pool. Between recycle and the next obtain the stream is null, so any call on
 * the instance fails.
 */
package unnamed;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;

/**
 * 一个透明的 {@link InputStream} 包装器，记录读取或跳过时发生的 {@link IOException}，
 * 实例通过对象池复用，以避免频繁的分配。
 */
public final class RecyclableInputStream extends InputStream {
    @GuardedBy("pool")
    public static final Queue<RecyclableInputStream> pool = Util.createQueue(0);

    public InputStream stream;
    public IOException exception;

    @NonNull
    public static RecyclableInputStream obtain(@NonNull InputStream stream) {
        RecyclableInputStream result;
        synchronized (pool) {
            // Only the poll is done under the lock; an empty pool returns null, and a fresh
            // instance is then created outside the lock.
            result = pool.poll();
        }
        if (result == null) {
            result = new RecyclableInputStream();
        }
        result.setStream(stream);
        return result;
    }

    @Override
    public int available() throws IOException {
        return stream.available();
    }

    /**
     * 返回在读取或跳过这个流的数据时发生的异常，没有时为 null。
     * 调用 {@link #recycle()} 后会被清空。
     */
    @Nullable
    @SuppressWarnings({"unused", "WeakerAccess"})
    public IOException getException() {
        return exception;
    }

    @Override
    public void close() throws IOException {
        // Closes only the wrapped stream; the instance is not returned to the pool, so recycle
        // must still be called.
        stream.close();
    }

    /**
     * 在流使用完毕、不再读取后调用，清空状态并将实例放回对象池。
     */
    public void recycle() {
        // Clearing both fields drops the pooled instance's references to the old stream and error.
        // The caller must stop using it, because the next obtain may hand it out with a different
        // stream.
        exception = null;
        stream = null;
        synchronized (pool) {
            pool.offer(this);
        }
    }

    public void setStream(@NonNull InputStream stream) {
        this.stream = stream;
    }

    @Override
    public void mark(int readLimit) {
        stream.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        return stream.markSupported();
    }

    @Override
    public int read() throws IOException {
        try {
            return stream.read();
        } catch (IOException e) {
            // Recorded before rethrowing so that getException can report it later; only the read
            // and skip methods record, while available, mark, reset and close pass their
            // exceptions straight through.
            exception = e;
            throw e;
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        stream.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        try {
            return stream.skip(byteCount);
        } catch (IOException e) {
            exception = e;
            throw e;
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        try {
            return stream.read(buffer);
        } catch (IOException e) {
            exception = e;
            throw e;
        }
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        try {
            return stream.read(buffer, byteOffset, byteCount);
        } catch (IOException e) {
            exception = e;
            throw e;
        }
    }
}
