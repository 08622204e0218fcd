package unnamed;

import com.bumptech.glide.manager.LifecycleListener;

public interface PlaybackController extends LifecycleListener {
    /**
     * Receives one flag that tells whether the device is connected, each time that changes.
     */
    interface Callback {
        void onConnectivityChanged(boolean isConnected);
    }
}
