package unnamed;

import androidx.annotation.Nullable;

/**
 * Callbacks that report whether a load failed or produced a resource.
 */
public interface LoadListener<R> {
    boolean onLoadFailed(@Nullable LoadFailedException e, Object model,
                         LoadTarget<R> target, boolean isFirstResource);
  boolean onResourceReady(R resource, Object model, LoadTarget<R> target,
                          DataSource dataSource, boolean isFirstResource);
}
