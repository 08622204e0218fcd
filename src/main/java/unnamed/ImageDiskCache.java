package unnamed;

import android.content.Context;

import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;

import java.io.File;

/**
 * A {@link DiskLruCacheFactory} that places the disk cache in the application's
 * cache directory.
 */
public final class ImageDiskCache extends DiskLruCacheFactory {
    /**
     * The default disk cache size in bytes.
     */
    public static final long DEFAULT_DISK_CACHE_SIZE = 250L * 1024 * 1024;

    /**
     * The default name for the disk cache directory.
     */
    public static final String DEFAULT_DISK_CACHE_DIR = "image_manager_disk_cache";


    /**
     * Uses a disk cache size of {@value #DEFAULT_DISK_CACHE_SIZE} bytes and the directory
     * {@value #DEFAULT_DISK_CACHE_DIR} in the application's cache directory.
     */
    public ImageDiskCache(final Context context) {
        // The default size is 250 × 1024 × 1024 = 262,144,000 bytes, stored under
        // "image_manager_disk_cache".
        this(context, DEFAULT_DISK_CACHE_DIR, DEFAULT_DISK_CACHE_SIZE);
    }

    /**
     * Calculates the cache dir using the given context and directory name; without a
     * directory name the application's cache directory itself is used.
     *
     * @param diskCacheName The name of the cache directory to use in the
     *                      application's cache directory.
     * @param diskCacheSize The size in bytes of the cache.
     */
    public ImageDiskCache(final Context context, final String diskCacheName, long diskCacheSize) {
        // The directory is computed each time the factory calls the getter, not when this
        // constructor runs.
        super(new DiskLruCacheFactory.CacheDirectoryGetter() {
             @Override
             public File getCacheDirectory() {
                 final File cacheDirectory = context.getCacheDir();
                 // When the platform gives no cache directory, null is passed on to the factory.
                 if (cacheDirectory == null) {
                     return null;
                 }
                 // A null name places the cache directly in the application's cache directory, so
                 // it shares that directory with other cached files.
                 if (diskCacheName != null) {
                     return new File(cacheDirectory, diskCacheName);
                 }
                 return cacheDirectory;
             }
         }, diskCacheSize);
    }
}
