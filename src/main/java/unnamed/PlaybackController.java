package unnamed;

public interface PlaybackController extends ControllerBase {
    /**
     * Receives one flag that tells whether playback is currently in progress.
     */
    interface Callback {
        void onResult(boolean isPlaying);
    }
}
