/*
 * Callbacks for the outcome of a Glide request, typed by resource R. One reports a failure with an
 * optional GlideException; the other reports a loaded resource together with its DataSource. Each
 * returns a boolean to its caller.
 */
package unnamed;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

public interface LoadListener<R> {
    boolean onLoadFailed(@Nullable GlideException e, Object model,
                         Target<R> target, boolean isFirstResource);
  boolean onResourceReady(R resource, Object model, Target<R> target,
                          DataSource dataSource, boolean isFirstResource);
}
