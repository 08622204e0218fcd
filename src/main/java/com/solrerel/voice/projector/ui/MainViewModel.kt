/*
 * Keeps the main screen's state in LiveData: account, login QR image, recent chats, friend request
 * notice, loading flag and friend request list. Construction registers for three app broadcasts,
 * fills the first values from preferences and the database, then builds the QR image from the
 * account once the avatar load finishes. Friend request actions call the server through
 * WebSocketClient and, on success, send a notice message and patch the in-memory lists before
 * reporting. Values are written with setValue throughout, so every callback writing them has to
 * run on the main thread.
 */
package com.solrerel.voice.projector.ui

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.solrerel.voice.network.Payload
import com.solrerel.voice.projector.entity.Account
import com.solrerel.voice.projector.entity.RecentChat
import com.solrerel.voice.projector.entity.User
import com.solrerel.voice.projector.service.NetWorkerService
import com.solrerel.voice.projector.tv.R

import unnamed.AccountPrefs
import unnamed.ApiCallback
import unnamed.ApiConfig
import unnamed.BroadcastHelper
import unnamed.DatabaseHolder
import com.alibaba.fastjson.JSONObject
import unnamed.JsonUtils
import unnamed.MessageSender
import unnamed.PromptSoundPlayer
import unnamed.QrCodeUtil
import unnamed.SettingsPrefs
import unnamed.WebSocketClient

class MainViewModel(val appContext: Application) : AndroidViewModel(appContext) {
    val accountLiveData = MutableLiveData<Account>()
    val qrCodeLiveData = MutableLiveData<Bitmap>()
    /**
     * An ArrayList so the agree callback can remove and insert entries in place before setting it
     * again.
     */
    val recentChatsLiveData = MutableLiveData<ArrayList<RecentChat>>()
    val friendRequestNoticeLiveData = MutableLiveData<Boolean>()
    /**
     * True while friend requests load; starts false after loadInitialData.
     */
    val loadingLiveData = MutableLiveData<Boolean>()
    /**
     * Friend request applicants; agree and refuse change an entry's userFriend.state in this same
     * list by position.
     */
    val usersLiveData = MutableLiveData<ArrayList<User>>()

    /**
     * Kept so onCleared can release the registration made in initReceiver.
     */
    private var broadcastHelper: BroadcastHelper? = null

    /**
     * loadQrCode reads accountLiveData, so loadInitialData must run before it. LiveData values are
     * set directly, so this needs the main thread.
     */
    init {
        initReceiver()
        loadInitialData()
        loadQrCode()
    }

    private fun initReceiver() {
        broadcastHelper = BroadcastHelper.with(appContext)
            .addActions(
                "com.solrerel.voice.ACTION_UPDATE_ACCOUNT_INFO",
                "com.solrerel.voice.ACTION_UPDATE_RECENT_CHAT_LIST",
                "com.solrerel.voice.ACTION_REQUEST_ADD_FRIEND"
            )
            .setListener { receiver, intent -> onBroadcastReceived(receiver, intent) }
    }

    /**
     * Every action reloads one LiveData from its source and reads no extras from the intent, so
     * the broadcast only signals a change.
     */
    private fun onBroadcastReceived(receiver: BroadcastReceiver?, intent: Intent) {
        when (intent.action) {
            "com.solrerel.voice.ACTION_UPDATE_ACCOUNT_INFO" -> {
                accountLiveData.value = AccountPrefs.getInstance().getAccount()
            }

            "com.solrerel.voice.ACTION_UPDATE_RECENT_CHAT_LIST" -> {
                recentChatsLiveData.value =
                    DatabaseHolder.getInstance().recentChatDao.getAll() as ArrayList<RecentChat>?
            }

            "com.solrerel.voice.ACTION_REQUEST_ADD_FRIEND" -> {
                friendRequestNoticeLiveData.value =
                    SettingsPrefs.getInstance().getBoolean("key_notice_have_request_add_friend")
            }
        }
    }

    private fun loadInitialData() {
        // Runs in the constructor, so the first account, notice and recent chat values exist
        // before any observer attaches.
        accountLiveData.value = AccountPrefs.getInstance().getAccount()
        friendRequestNoticeLiveData.value =
            SettingsPrefs.getInstance().getBoolean("key_notice_have_request_add_friend")
        recentChatsLiveData.value = DatabaseHolder.getInstance().recentChatDao.getAll() as ArrayList<RecentChat>?
        loadingLiveData.value = false
    }

    /**
     * The QR content is JSON with type "1", the account uid as a string and the current time in
     * milliseconds, taken now rather than when the avatar arrives.
     */
    private fun loadQrCode() {
        val json = JSONObject().apply {
            put("type", "1")
            put("uid", accountLiveData.value?.uid?.toString())
            put("timestamp", System.currentTimeMillis())
        }

        // The avatar, with 8-pixel rounded corners, or the default avatar as placeholder and on
        // error, is handed to AvatarTarget, which builds the code.
        Glide.with(appContext)
            .asBitmap()
            .load(accountLiveData.value?.icon)
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.ic_user_default_avatar)
                    .error(R.drawable.ic_user_default_avatar)
                    .transform(RoundedCorners(8))
            )
            .into(AvatarTarget(json, this))
    }

    /**
     * Loading turns on when the request starts and off on either success or failure; success
     * replaces the whole list with the parsed users.
     */
    fun loadFriendRequests() {
        WebSocketClient.getInstance()
            .url(ApiConfig.getUsersToApplyUrl)
            .execute(object : ApiCallback() {
                override fun onLoading() {
                    loadingLiveData.value = true
                }

                override fun onSuccess(text: String) {
                    loadingLiveData.value = false
                    usersLiveData.value =
                        JsonUtils.fromJsonList(text, User::class.java) as ArrayList<User>?
                }

                override fun onFailure(code: Int, text: String) {
                    super.onFailure(code, text)
                    loadingLiveData.value = false
                }
            })
    }

    /**
     * Each call gets its own result LiveData, set once: true after the server accepts and local
     * lists are patched, false on failure.
     */
    fun agreeFriendRequest(friendUserId: Long, position: Int): MutableLiveData<Boolean> {
        val result = MutableLiveData<Boolean>()

        WebSocketClient.getInstance().url(ApiConfig.agreeFriendApplyUrl)
            .addParam("friendUserId", friendUserId)
            .execute(AgreeFriendCallback(friendUserId, this, position, result))

        return result
    }

    /**
     * Carries one agree request's friend id, list position and result to its reply.
     */
    private class AgreeFriendCallback(
        private val friendUserId: Long,
        private val model: MainViewModel,
        private val position: Int,
        private val result: MutableLiveData<Boolean>
    ) : ApiCallback() {
        override fun onSuccess(text: String) {
            // A notice type "1" tells the applicant that the request was agreed. Refusing sends "2".
            MessageSender.sendPayload(
                "1",
                friendUserId,
                false,
                Payload.NewmineMsg.PayloadType.Notice,
                null
            )

            val users = model.usersLiveData.value
            val user = users?.getOrNull(position)
            // The position is used only if it still holds the requested uid, since the list may
            // have been reloaded meanwhile. State 1 marks an added friend.
            if (user != null && user.uid == friendUserId) {
                user.userFriend.state = 1
                // Writes the same object back; setting the LiveData again is what notifies
                // observers of the changed state.
                users!![position] = user
                model.usersLiveData.value = users
            }

            // 更新最近会话列表
            val recentChat = RecentChat(
                friendUserId,
                1,
                "",
                System.currentTimeMillis(),
                false,
                false
            )
            // Saved to the database first. The in-memory list gets it at the front, in place of
            // an older entry of the same friend, only if the list is loaded.
            DatabaseHolder.getInstance().recentChatDao.save(recentChat)
            val recentChats = model.recentChatsLiveData.value
            // Example: with [A, B] both type 1 and friend A agreed, the list becomes [new A, B].
            recentChats?.removeAll { it.uid == friendUserId && it.type == 1 }
            recentChats?.add(0, recentChat)
            // Set again even when the list is null, which still notifies observers.
            model.recentChatsLiveData.value = recentChats

            // Sent last, so an observer of the result sees both lists already updated.
            result.value = true
        }

        override fun onFailure(code: Int, text: String) {
            super.onFailure(code, text)
            result.value = false
        }
    }

    /**
     * Same flow as agreeFriendRequest, except that refusing adds no recent chat entry.
     */
    fun refuseFriendRequest(friendUserId: Long, position: Int): MutableLiveData<Boolean> {
        val result = MutableLiveData<Boolean>()

        WebSocketClient.getInstance().url(ApiConfig.rejectFriendApplyUrl)
            .addParam("friendUserId", friendUserId)
            .execute(RefuseFriendCallback(friendUserId, this, position, result))

        return result
    }

    private class RefuseFriendCallback(
        private val friendUserId: Long,
        private val model: MainViewModel,
        private val position: Int,
        private val result: MutableLiveData<Boolean>
    ) : ApiCallback() {
        override fun onSuccess(text: String) {
            MessageSender.sendPayload(
                "2",
                friendUserId,
                false,
                Payload.NewmineMsg.PayloadType.Notice,
                null
            )

            val users = model.usersLiveData.value
            val user = users?.getOrNull(position)
            // State 2 marks a refused request, under the same uid check as when agreeing.
            if (user != null && user.uid == friendUserId) {
                user.userFriend.state = 2
                users!![position] = user
                model.usersLiveData.value = users
            }

            result.value = true
        }

        override fun onFailure(code: Int, text: String) {
            super.onFailure(code, text)
            result.value = false
        }
    }

    /**
     * Clears the flag in memory and in preferences, so a later broadcast or a new model also reads
     * false.
     */
    fun clearFriendRequestNotice() {
        friendRequestNoticeLiveData.value = false
        SettingsPrefs.getInstance().putBoolean("key_notice_have_request_add_friend", false)
    }

    /**
     * A null activity does nothing; only a successful reply tears the session down, and a failure
     * leaves it as it was.
     */
    fun logout(activity: FragmentActivity?) {
        if (activity == null) {
            return
        }
        WebSocketClient.getInstance()
            .url(ApiConfig.logoutUrl)
            .bindLifecycle(activity)
            .execute(object : ApiCallback() {
                // The network service is stopped before the database closes and the session is
                // cleared, and the login screen comes last.
                override fun onSuccess(text: String) {
                    // 停止服务
                    NetWorkerService.stopNetService(appContext)
                    // 关闭数据库
                    DatabaseHolder.getInstance().closeDatabase()
                    // 清理账号相关信息
                    AccountPrefs.getInstance().clearSession()
                    // 登陆页
                    val intent = Intent(appContext, QRCodeLoginActivity::class.java)
                    // NEW_TASK is needed because the start comes from the application context;
                    // CLEAR_TASK removes the existing activities so back cannot return to them.
                    intent.flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    appContext.startActivity(intent)
                }
            })
    }

    override fun onCleared() {
        super.onCleared()
        broadcastHelper?.release()
    }

    /**
     * Receives the avatar load: success uses the rounded avatar, failure decodes the default
     * avatar resource, and both build a code of 200dp size from the same JSON.
     */
    private class AvatarTarget(
        private val json: JSONObject,
        private val model: MainViewModel
    ) : CustomTarget<Bitmap>(){
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap?>?) {
            val bitmap = QrCodeUtil.createQrCode(
                json.toJSONString(),
                PromptSoundPlayer.dp2px(model.appContext, 200f),
                resource
            )
            // A null result from the builder leaves any earlier QR image in place.
            if (bitmap != null) {
                model.qrCodeLiveData.value = bitmap
            }
        }

        override fun onLoadCleared(placeholder: Drawable?) {
        }

        /**
         * Also runs when the avatar URL is null, so a QR image still appears without a loaded
         * avatar.
         */
        override fun onLoadFailed(errorDrawable: Drawable?) {
            val bitmap = QrCodeUtil.createQrCode(
                json.toJSONString(),
                PromptSoundPlayer.dp2px(model.appContext, 200f),
                BitmapFactory.decodeResource(model.appContext.resources, R.drawable.ic_user_default_avatar)
            )
            if (bitmap != null) {
                model.qrCodeLiveData.value = bitmap
            }
        }
    }
}
