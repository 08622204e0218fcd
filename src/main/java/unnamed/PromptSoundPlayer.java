/*
 * Small static helpers. They play a raw sound once, convert dp to pixels, turn milliseconds into
 * whole seconds and split an int into its set bits.
 */
package unnamed;

import android.content.Context;
import android.media.MediaPlayer;

import androidx.annotation.RawRes;

import com.solrerel.voice.projector.application.VFApplication;

import java.util.ArrayList;
import java.util.List;

public class PromptSoundPlayer {

    // 播放 res/raw 下的提示音，播完释放
    public static void play(@RawRes int resId) {
        MediaPlayer mediaPlayer = MediaPlayer.create(VFApplication.Companion.getApplication(), resId);
        // MediaPlayer.create returns null when the resource cannot be prepared; in that case
        // nothing plays.
        if (mediaPlayer == null) {
            return;
        }
        // The player releases itself on completion, so no reference needs to be kept.
        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
        mediaPlayer.start();
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel. For example, 10 dp at density
        // 2.75 gives 27.5 + 0.5, which truncates to 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    // 毫秒 -> 秒（四舍五入）
    public static long toDuration(long ms) {
        // Math.round rounds halves up, so 1500 ms gives 2 and 1499 ms gives 1.
        return Math.round(ms / 1000.0);
    }

    // 拆分位标志，例如 5 -> [1, 4]
    public static List<Long> splitFlags(int flags) {
        List<Long> list = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            // The unsigned shift lets bit 31 of a negative int count too; 1L << 31 then gives the
            // positive long 2147483648.
            if ((flags >>> i & 1) != 0) {
                list.add(1L << i);
            }
        }
        return list;
    }
}
