/*
 * Keeps one default-network callback for all registered PlaybackController callbacks. The system
 * callback is attached when the first listener arrives and detached when the last leaves. Each
 * change is posted to the main thread, compared with the stored state and passed on.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import androidx.annotation.NonNull;

import com.bumptech.glide.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One process-wide watch on the default network. Registered callbacks hear on the main thread
 * whether the device is connected each time that changes; the system callback is held only while
 * at least one callback is registered.
 */
public final class ConnectivityReceiver {
    public static volatile ConnectivityReceiver instance;

    public final ConnectivityManager connectivityManager;
    public final Set<PlaybackController.Callback> listeners = new HashSet<>();
    public boolean isConnected;

    public final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
            Util.postOnUiThread(() -> onConnectivityChanged(true));
        }

        @Override
        public void onLost(@NonNull Network network) {
            Util.postOnUiThread(() -> onConnectivityChanged(false));
        }
    };

    public ConnectivityReceiver(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static ConnectivityReceiver get(@NonNull Context context) {
        // The volatile field lets later calls skip the lock once the instance exists; the
        // application context avoids holding an Activity.
        if (instance == null) {
            synchronized (ConnectivityReceiver.class) {
                if (instance == null) {
                    instance = new ConnectivityReceiver(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public synchronized void register(PlaybackController.Callback listener) {
        // A duplicate listener makes add return false, so nothing is re-registered. The state is
        // read before attaching, so the first change is compared with the real state.
        if (listeners.add(listener) && listeners.size() == 1) {
            isConnected = connectivityManager.getActiveNetwork() != null;
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        }
    }

    public synchronized void unregister(PlaybackController.Callback listener) {
        // An unknown listener changes nothing; the system callback is dropped only when the set
        // becomes empty.
        if (listeners.remove(listener) && listeners.isEmpty()) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }

    /**
     * Tells every registered callback, only when the state differs from the last one seen.
     */
    public void onConnectivityChanged(boolean connected) {
        List<PlaybackController.Callback> toNotify;
        synchronized (this) {
            // A repeat, such as onLost while already disconnected, notifies nobody.
            if (connected == isConnected) {
                return;
            }
            isConnected = connected;
            // The copy is notified outside the lock, so a callback may register or unregister
            // without changing the set being walked.
            toNotify = new ArrayList<>(listeners);
        }
        for (PlaybackController.Callback listener : toNotify) {
            listener.onConnectivityChanged(connected);
        }
    }
}
