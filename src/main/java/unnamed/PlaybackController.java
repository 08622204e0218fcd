package unnamed;

import com.bumptech.glide.manager.LifecycleListener;

public interface PlaybackController extends LifecycleListener {
    /**
     * Receives one flag that tells whether playback is currently in progress.
     */
    interface Callback {
        void onResult(boolean isPlaying);
    }
}
