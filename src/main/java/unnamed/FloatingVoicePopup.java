/*
 * Shows one overlay window on the application context when a voice message arrives, and fills in
 * the avatar, conversation name and speaker from the local database. showMessage posts showPopup
 * to a main-thread handler, which inflates the view and adds it through WindowManager.
 * hideOnMainThread posts hidePopup, which removes the view and clears the showing flag. When a
 * group target is missing from the database, a group-info request is broadcast and
 * waitingForGroupInfo is set; the broadcast listener later rebuilds the popup from pendingMessage.
 * The singleton is created lazily, and its constructor registers that listener and builds the
 * layout params once.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrerel.voice.network.Payload;
import com.solrerel.voice.projector.application.VFApplication;
import com.solrerel.voice.projector.entity.Group;
import com.solrerel.voice.projector.entity.GroupMember;
import com.solrerel.voice.projector.entity.User;
import com.solrerel.voice.projector.entity.VFMessage;
import com.solrerel.voice.projector.receiver.VFReceiver;
import com.solrerel.voice.projector.tv.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 *FloatingVoicePopup
 * 【简述】
 * 收到语音消息时弹出的悬浮小窗口，显示会话名称、头像和说话人
 */
public class FloatingVoicePopup {
    private static final int POPUP_MARGIN_DP = 20;
    private static final int POPUP_OFFSET_Y_DP = 50;

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed instance; the instance holds only the application context.
     */
    @SuppressLint("StaticFieldLeak")
    public static volatile FloatingVoicePopup instance;

    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public View popupView;
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    /**
     * Set before the view is added and cleared only in hidePopup; while it is true, any further
     * showPopup call is dropped rather than queued.
     */
    public boolean showing = false;
    /**
     * The last message shown, kept so it can be shown again once the missing group info arrives.
     */
    public VFMessage pendingMessage = null;
    /**
     * True only after a group lookup missed and a request was broadcast; the listener does nothing
     * unless this is set.
     */
    public boolean waitingForGroupInfo = false;
    public BroadcastHelper receiverRegistration;

    /**
     * Double-checked locking: the unsynchronized read avoids taking the lock once the instance
     * exists, and the second check stops two racing threads from creating two instances.
     */
    public static FloatingVoicePopup getInstance() {
        if (instance == null) {
            synchronized (FloatingVoicePopup.class) {
                if (instance == null) {
                    instance = new FloatingVoicePopup();
                }
            }
        }
        return instance;
    }

    /**
     * The context must be assigned first, because registerReceiver and initLayoutParams both use
     * it.
     */
    public FloatingVoicePopup() {
        this.context = VFApplication.Companion.getApplication().getApplicationContext();
        registerReceiver();
        initLayoutParams();
    }

    /**
     * 注册广播监听，用于等待会话列表更新
     */
    public final void registerReceiver() {
        receiverRegistration = BroadcastHelper.with(context)
                .addActions("com.solrerel.voice.ACTION_UPDATE_RECENT_CHAT_LIST").register()
                .setListener(this::onRecentChatListUpdated);
    }

    /**
     * 广播回调：等待群信息期间收到会话列表更新时，重新显示当前消息
     */
    private void onRecentChatListUpdated(BroadcastReceiver receiver, Intent intent) {
        // Clearing the flag first means a second update broadcast does not trigger the rebuild
        // again.
        if (waitingForGroupInfo && Objects.equals(intent.getAction(), "com.solrerel.voice.ACTION_UPDATE_RECENT_CHAT_LIST")) {
            waitingForGroupInfo = false;
            // The popup is rebuilt only if it is still up. Both calls post to the same main
            // handler, so hidePopup runs before the new showPopup and the showing guard lets it
            // through. If the popup was already hidden, only the flag is cleared.
            if (showing) {
                hideOnMainThread();
                showMessage(pendingMessage);
            }
        }
    }

    /**
     * 初始化悬浮窗参数（大小、位置等）
     */
    public final void initLayoutParams() {
        // The width is 40% of the screen, so a 1920 px wide screen gives 768 px; it is used only
        // when wrap-content width is not selected.
        int popupWidth = (int) (BroadcastSender.getScreenWidth(context) * 0.4);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        layoutParams = new WindowManager.LayoutParams();
        // Overlay windows need TYPE_APPLICATION_OVERLAY from Android O onward, and the older
        // system overlay type below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        }

        // Not focusable, so key input keeps going to the window underneath the popup.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.format = PixelFormat.RGBA_8888;
        if (BroadcastSender.useWrapContentWidth()) {
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        } else {
            layoutParams.width = popupWidth;
        }
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        // With TOP|START gravity, x and y are offsets from the top-left corner: 20 dp in and 50 dp
        // down, converted to pixels.
        layoutParams.x = PromptSoundPlayer.dp2px(context, POPUP_MARGIN_DP);
        layoutParams.y = PromptSoundPlayer.dp2px(context, POPUP_OFFSET_Y_DP);
    }

    public boolean isShowing() {
        return showing;
    }

    public void showMessage(VFMessage message) {
        // Checked on the calling thread before posting; when an overlay is not allowed, the
        // message is dropped and pendingMessage is left unchanged.
        if (!BroadcastSender.canShowOverlay()){
            return;
        }
        handler.post(() -> showPopup(message));
    }

    private void showPopup(VFMessage message) {
        if (message == null) {
            return;
        }
        // Only one popup exists at a time, so a message that arrives while one is shown is
        // discarded.
        if (showing) {
            return;
        }

        showing = true;
        pendingMessage = message;
        popupView = View.inflate(context, R.layout.popup_tv_receive_voice_window, null);

        ImageView avatarView = popupView.findViewById(R.id.iv_avatar);
        TextView groupNameView = popupView.findViewById(R.id.tv_group_name);
        TextView userNameView = popupView.findViewById(R.id.tv_name);
        ImageView soundView = popupView.findViewById(R.id.iv_sound_wave);
        // The cast requires the layout's sound-wave image to hold an AnimationDrawable, and the
        // animation starts before the view is attached.
        AnimationDrawable animationDrawable = (AnimationDrawable) soundView.getDrawable();
        animationDrawable.start();

        DatabaseHolder db = DatabaseHolder.getInstance();
        // 目标类型 1：目标为单个用户，否则为群组
        if (message.getTargetType() == Payload.NewmineMsg.TargetType.ToUser_VALUE) {
            // For a direct chat, the user's avatar and name fill the header and the speaker line
            // is hidden; if the user is unknown, the views keep their layout defaults.
            User user = db.getUserDao().getUser(message.getTargetId());
            if (user != null) {
                AvatarLoader.loadAvatar(avatarView.getContext(), user.getAvatar(), avatarView);
                groupNameView.setText(user.getDisplayName());
                userNameView.setVisibility(View.GONE);
            }
        } else {
            Group group = db.getGroupDao().getGroup(message.getTargetId());
            if (group != null) {
                // At most 9 members are fetched; their avatars make up the composite group avatar,
                // and the same list is used to build the displayed group name.
                List<GroupMember> groupMembers = db.getGroupMemberDao().findByGroup(group.getGid(), 9);
                List<String> avatarUrls = new ArrayList<>();
                for (GroupMember groupMember : groupMembers) {
                    avatarUrls.add(groupMember.getAvatar());
                }
                AvatarLoader.loadGroupAvatar(context, avatarUrls, avatarView);
                groupNameView.setText(group.getDisplayGroupName(groupMembers));
                // The speaker is looked up by the message's source id within the group; if that id
                // is not a member, the name view keeps its default text.
                GroupMember groupMember = db.getGroupMemberDao().findMember(group.getGid(), message.getSourceId());
                if (groupMember != null) {
                    userNameView.setText(groupMember.getDisplayName());
                }
            } else {
                // When the group is unknown locally, its info is requested by group id, and the
                // popup is still shown with default content until the chat-list update triggers a
                // rebuild.
                HashMap<String, Object> map = new HashMap<>();
                map.put("key_group_id", message.getTargetId());
                BroadcastSender.sendToReceiver(VFReceiver.class, "com.solrerel.voice.ACTION_REQUEST_GROUP_INFO", map);
                waitingForGroupInfo = true;
            }
        }
        // Reached in every branch, so the window is added even when no lookup found anything.
        windowManager.addView(popupView, layoutParams);
    }

    public void hideOnMainThread() {
        // Posting keeps the removal on the main thread and after any showPopup already queued.
        handler.post(this::hidePopup);
    }

    /**
     * Only the current view's visibility changes; showing stays as it is, so an invisible popup
     * still blocks new ones.
     */
    public void setPopupVisible(boolean isVisible) {
        if (popupView != null) {
            popupView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * With no view attached, this only resets the flag; clearing the reference stops a second call
     * from removing the same view twice.
     */
    private void hidePopup() {
        if (popupView != null) {
            windowManager.removeView(popupView);
            popupView = null;
        }
        showing = false;
    }
}
