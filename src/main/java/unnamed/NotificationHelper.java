/*
 * Posts one high-priority notification that opens intent when tapped, unless BroadcastSender
 * reports suppression. withSound chooses between two channels and their defaults. On Android 8 and
 * later, the matching channel is registered before posting. requestCode serves as both the
 * notification id and the PendingIntent request code.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.solrerel.voice.projector.tv.R;

public class NotificationHelper {
    public static void showNotification(Context context, String text, String title, String content, Intent intent, int requestCode, boolean withSound) {
        if (BroadcastSender.isSuppressed()) {
            return;
        }

        // Two channel ids keep the sound settings apart, since the app cannot change a channel's
        // sound and vibration once the channel exists.
        String channelId = withSound ? "com.solrerel.voice.CHANNEL_MESSAGE" : "com.solrerel.voice.CHANNEL_NO_NOTICE_SOUND_MESSAGE";
        int sdkInt = Build.VERSION.SDK_INT;
        // FLAG_IMMUTABLE is available from API 23; FLAG_UPDATE_CURRENT replaces the extras of a
        // reused requestCode.
        int flags = sdkInt >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setTicker(text)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(PendingIntent.getActivity(context, requestCode, intent, flags))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);
        if (withSound) {
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        } else {
            // DEFAULT_LIGHTS only keeps the notification silent.
            builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
        }

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Channels exist only from Android 8; on older versions the builder's defaults alone
        // decide sound and vibration.
        if (sdkInt >= Build.VERSION_CODES.O) {
            String channelName = context.getString(R.string.notice_channel_name_new_message);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManagerCompat.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            channel.setBypassDnd(false);
            channel.enableLights(true);
            channel.setShowBadge(true);
            if (withSound) {
                channel.enableVibration(true);
            } else {
                channel.enableVibration(false);
                // A null sound together with disabled vibration keeps the silent channel quiet,
                // even though its importance is high.
                channel.setSound(null, null);
            }

            manager.createNotificationChannel(channel);
        }

        // Posting under the same requestCode replaces any earlier notification that used that
        // code.
        manager.notify(requestCode, builder.build());
    }

}
