/*
 * Loads user avatars into ImageViews with Glide. For groups, it draws up to nine member avatars
 * into one 240-pixel square bitmap on a background thread.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.solrerel.voice.projector.tv.R;

import java.util.List;

/**
 * 头像加载（Glide），加载中和失败时显示默认头像。
 */
public final class AvatarLoader {
    private static final int GROUP_AVATAR_SIZE = 240;

    public static void loadAvatar(Context context, String url, ImageView imageView) {
        Glide.with(context)
                .load(url)
                .placeholder(R.drawable.ic_user_default_avatar)
                .error(R.drawable.ic_user_default_avatar)
                .into(imageView);
    }

    /**
     * 群头像：最多 9 个成员头像拼成宫格（1 个一格，2 至 4 个两列，更多三列）。
     */
    public static void loadGroupAvatar(Context context, List<String> urls, ImageView imageView) {
        // The default shows at once and stays when there are no urls, or until the grid is ready.
        imageView.setImageResource(R.drawable.ic_user_default_avatar);
        if (urls == null || urls.isEmpty()) {
            return;
        }
        Context appContext = context.getApplicationContext();
        // submit().get() blocks until each image loads, so the grid is built off the main thread;
        // the application context keeps the thread from holding an Activity.
        new Thread(() -> {
            int count = Math.min(urls.size(), 9);
            int columns = count == 1 ? 1 : (count <= 4 ? 2 : 3);
            // For example, 5 urls give 3 columns of 80 pixels, and the fifth (i = 4) lands at left
            // 80, top 80. Two urls fill only the top row with two 120-pixel cells.
            int cell = GROUP_AVATAR_SIZE / columns;
            Bitmap result = Bitmap.createBitmap(GROUP_AVATAR_SIZE, GROUP_AVATAR_SIZE, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            for (int i = 0; i < count; i++) {
                Bitmap bitmap;
                try {
                    bitmap = Glide.with(appContext).asBitmap().load(urls.get(i)).centerCrop()
                            .submit(cell, cell).get();
                } catch (Exception e) {
                    // A failed load puts the default avatar in that cell.
                    bitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.ic_user_default_avatar);
                }
                int left = (i % columns) * cell;
                int top = (i / columns) * cell;
                canvas.drawBitmap(bitmap, null, new Rect(left, top, left + cell, top + cell), null);
            }
            // post hands the finished bitmap to the main thread, which owns the view.
            imageView.post(() -> imageView.setImageBitmap(result));
        }).start();
    }
}
