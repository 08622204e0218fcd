/*
 * Finishes a friend acceptance in the background. run parses the user JSON returned by the
 * friend-info request. saveFriendAndNotify then stores that user, writes a read text message built
 * from the original notice, saves it as the newest recent chat, shows a notification and
 * broadcasts refreshes for the chat and contact lists. Instances are created by
 * FriendRequestCallback.onSuccess, which supplies the notice, the service and friendState.
 */
package com.solrerel.voice.projector.service;

import android.content.Intent;
import android.text.TextUtils;

import com.solrerel.voice.network.Payload;
import com.solrerel.voice.projector.entity.RecentChat;
import com.solrerel.voice.projector.entity.User;
import com.solrerel.voice.projector.entity.UserFriend;
import com.solrerel.voice.projector.entity.VFMessage;
import com.solrerel.voice.projector.tv.R;
import com.solrerel.voice.projector.ui.QRCodeLoginActivity;

import unnamed.BroadcastSender;
import unnamed.DatabaseHolder;
import unnamed.JsonUtils;
import unnamed.NotificationHelper;

public class FriendAcceptTask implements Runnable {

    public final FriendRequestCallback callback;
    public final String json;

    public FriendAcceptTask(FriendRequestCallback callback, String json) {
        this.callback = callback;
        this.json = json;
    }

    public final void saveFriendAndNotify(User user) {
        DatabaseHolder.getInstance()
                .getUserDao()
                .insertUsers(user);
        // Built from the original notice, so the stored message keeps that notice's session,
        // target and timestamp; only the payload type and status are overwritten here.
        VFMessage protocolMessage = new VFMessage(callback.msg);
        protocolMessage.setPayloadType(Payload.NewmineMsg.PayloadType.Text_VALUE);
        protocolMessage.setMessageStatus(VFMessage.MESSAGE_STATUS_RECEIVED_READ);
        // friendState 0 comes from a direct "1" notice and stores the accepted-request text.
        // friendState 1 comes from an incoming request that handleSystemNotice accepted on its
        // own; it uses the applicant's apply info, or the hello text when there is no friend
        // record or the info is empty.
        if (callback.friendState == 0) {
            protocolMessage.setContent(callback.service.getString(R.string.message_i_passed_your_add_friend_request));
        } else {
            UserFriend friend = user.getUserFriend();
            if (friend != null) {
                if (TextUtils.isEmpty(friend.getApplyInfo())) {
                    protocolMessage.setContent(callback.service.getString(R.string.message_hello));
                } else {
                    protocolMessage.setContent(friend.getApplyInfo());
                }
            } else {
                protocolMessage.setContent(callback.service.getString(R.string.message_hello));
            }
        }
        DatabaseHolder.getInstance()
                .getMessageDao().insert(protocolMessage);
        // 显示最近聊天
        RecentChat chat = new RecentChat(
                protocolMessage.getTargetId(), protocolMessage.getTargetType(),
                protocolMessage.getContent(), protocolMessage.getTimestamp(),
                false, true);
        DatabaseHolder.getInstance().getRecentChatDao().save(chat);
        String title = user.getDisplayName();
        String ticker = title + ":" + chat.getContent();
        Intent intent = new Intent(NetWorkerService.getCurrentService(), QRCodeLoginActivity.class);
        // The chat uid, cast to int, is passed as the notification id.
        NotificationHelper.showNotification(NetWorkerService.getCurrentService(), ticker, title, chat.getContent(),
                intent, (int) chat.getUid(), true);
        // 更新 UI
        BroadcastSender.send("com.solrerel.voice.ACTION_UPDATE_RECENT_CHAT_LIST");
        BroadcastSender.send("com.solrerel.voice.ACTION_UPDATE_CONTACTS_LIST");
    }

    @Override
    public void run() {
        User user = JsonUtils.fromJson(json, User.class);
        this.saveFriendAndNotify(user);
    }
}
