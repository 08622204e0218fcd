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
        // While BroadcastSender reports suppression, nothing is posted at all.
        if (BroadcastSender.isSuppressed()) {
            return;
        }

        // Two channel ids are needed because an existing channel's sound and vibration cannot be
        // changed by creating it again.
        String channelId = withSound ? "com.solrerel.voice.CHANNEL_MESSAGE" : "com.solrerel.voice.CHANNEL_NO_NOTICE_SOUND_MESSAGE";
        int sdkInt = Build.VERSION.SDK_INT;
        // 67108864 is PendingIntent.FLAG_IMMUTABLE, available from API 23; 134217728 is
        // FLAG_UPDATE_CURRENT, so the extras of a reused requestCode are replaced.
        int flags = sdkInt >= 23 ? 67108864 | 134217728 : 134217728;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setTicker(text)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(PendingIntent.getActivity(context, requestCode, intent, flags))
                .setPriority(1)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);
        if (withSound) {
            // -1 is DEFAULT_ALL; 4 is DEFAULT_LIGHTS only, which keeps the notification silent.
            builder.setDefaults(-1);
        } else {
            builder.setDefaults(4);
        }

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (sdkInt >= Build.VERSION_CODES.O) {
            String channelName = context.getString(R.string.notice_channel_name_new_message);
            // Importance 4 is IMPORTANCE_HIGH; lockscreen visibility -1 is VISIBILITY_SECRET.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, 4);
            channel.setLockscreenVisibility(-1);
            channel.setBypassDnd(false);
            channel.enableLights(true);
            channel.setShowBadge(true);
            if (withSound) {
                channel.enableVibration(true);
            } else {
                channel.enableVibration(false);
                channel.setSound(null, null);
            }

            manager.createNotificationChannel(channel);
        }

        // requestCode is also the notification id, so a repeated code replaces the earlier
        // notification.
        manager.notify(requestCode, builder.build());
    }

}
