/*
 * Ties connectivity callbacks to a lifecycle: onStart registers the listener with
 * ConnectivityReceiver.get for the application context, and onDestroy unregisters it.
 */
package unnamed;

import android.content.Context;

import androidx.annotation.NonNull;

public final class NetworkListener implements PlaybackController {
    public final Context appContext;
    public final Callback listener;

    public NetworkListener(@NonNull Context context, @NonNull Callback listener) {
        this.appContext = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    public void onStart() {
        register();
    }

    /**
     * The listener stays registered while stopped, so callbacks keep arriving until onDestroy.
     */
    @Override
    public void onStop() {
        // Do nothing.
    }

    @Override
    public void onDestroy() {
        unregister();
    }

    public final void register() {
        ConnectivityReceiver.get(appContext).register(listener);
    }

    public final void unregister() {
        ConnectivityReceiver.get(appContext).unregister(listener);
    }

}
