/*
 * Supplies header names and values as a map. EMPTY always returns no headers. DEFAULT is a method
 * reference to one LazyHeaders instance, built once when the interface initializes; every call
 * delegates to it.
 */
package unnamed;

import com.bumptech.glide.load.model.LazyHeaders;

import java.util.Collections;
import java.util.Map;

/**
 * Provides headers as a map of names to values.
 *
 */
public interface HeaderProvider {

    /**
     * A provider that returns no headers.
     */
    @Deprecated
    public static final HeaderProvider EMPTY = new HeaderProvider() {

        /**
         * Returns an empty Map.
         *
         * @return An empty Map.
         */
        @Override
        public Map<String, String> getHeaders() {
            // Collections.emptyMap returns a shared immutable map, so callers cannot add entries
            // to it.
            return Collections.emptyMap();
        }
    };

    /**
     * The default provider, built by a default builder.
     */
    public static final HeaderProvider DEFAULT = new LazyHeaders.Builder().build()::getHeaders;

    /**
     * Returns a map of header names to values.
     * 返回映射关系
     *
     * @return A map of header names to values.
     */
    public Map<String, String> getHeaders();

}
