/*
 * A transition that does nothing: transition always returns false. One shared factory hands out
 * the same shared instance for any DataSource, cast to whatever resource type the caller asks for.
 */
package unnamed;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.transition.Transition;

public class NoOpListener<R> implements Transition<R> {

    public static final NoOpListener<?> instance = new NoOpListener<>();
    public static final ResourceProvider<?> factory = new NoOpListenerFactory<>();

    @SuppressWarnings("unchecked")
    public static <R> ResourceProvider<R> getFactory() {
        // The unchecked casts work because neither object ever uses a value of type R.
        return (ResourceProvider<R>) factory;
    }

    @Override
    public boolean transition(Object current, ViewAdapter adapter) {
        return false;
    }

    public static class NoOpListenerFactory<R> implements ResourceProvider<R> {
        @SuppressWarnings("unchecked")
        @Override
        public Transition<R> build(DataSource dataSource, boolean isFirstResource) {
            return (Transition<R>) instance;
        }
    }
}
