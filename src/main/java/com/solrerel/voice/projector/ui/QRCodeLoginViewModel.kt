/*
 * Runs a QR-code login over two WebSockets. connectSocket asks one socket URL for a random value.
 * generateQrCode encrypts the device UUID with that value, publishes a QR bitmap of a login link,
 * and opens a second socket keyed by the encrypted UUID plus the device JSON. LoginSocketListener
 * saves the account and posts loginSucceeded when a text message reports rescode 100. On close or
 * failure it posts reconnecting true, waits 5 seconds and starts again from connectSocket, so each
 * reconnect brings a fresh random value and QR code. The cleared flag and each listener's closed
 * flag stop that loop.
 */
package com.solrerel.voice.projector.ui

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.solrerel.voice.projector.entity.Account
import com.solrerel.voice.projector.entity.Device
import java.net.URLEncoder
import kotlin.concurrent.thread
import unnamed.AccountPrefs
import unnamed.ApiConfig
import unnamed.AppLogger
import unnamed.DeviceUtil
import unnamed.EncryptUtil
import unnamed.ApiCallback
import unnamed.JsonUtils
import unnamed.PromptSoundPlayer
import unnamed.QrCodeUtil
import okhttp3.Response
import okhttp3.WebSocket
import unnamed.WebSocketClient
import okhttp3.WebSocketListener
import okio.ByteString

class QRCodeLoginViewModel(private val application: Application) : AndroidViewModel(application) {
    val qrBitmap = MutableLiveData<Bitmap>()
    val reconnecting = MutableLiveData<Boolean>()
    val loginSucceeded = MutableLiveData<Boolean>()
    private var socket: WebSocket? = null
    private var listener = LoginSocketListener()
    /**
     * Volatile because it is written in onCleared and read on socket and retry threads.
     */
    @Volatile
    private var cleared = false
    fun connectSocket() {
        // Once the view model is cleared, a pending retry or reconnect opens nothing.
        if (cleared) return
        // Marks the old listener closed before closing its socket, so the onClosed this triggers
        // does not start a second reconnect loop.
        socket?.let {
            listener.markClosed()
            it.close(1000, "CLOSE_NORMAL")
        }
        WebSocketClient.getInstance()
            .url(ApiConfig.websocketRandomUrl)
            .execute(object : ApiCallback() {
                override fun onFailure(code: Int, msg: String?) {
                    // Retries every 5 seconds until the view model is cleared, sleeping on a new
                    // thread rather than the callback thread.
                    thread {
                        Thread.sleep(5000L)
                        connectSocket()
                    }
                }

                override fun onSuccess(result: String?) {
                    // With no body, or once cleared, no QR code is made and no retry is scheduled.
                    if (result == null || cleared) return
                    val json = JsonUtils.parseObject(result)
                    val random = json.getString("random")
                    // The random value becomes the encryption key, so every successful fetch
                    // yields a different QR code.
                    generateQrCode(random)
                }
            })
    }

    fun generateQrCode(random: String) {
        val deviceUUID = DeviceUtil.getDeviceUUID(application)
        AppLogger.d("deviceUUID:${deviceUUID}")
        // The encrypted UUID is used twice: inside the QR link and as the u parameter of the login
        // socket.
        val encryptUUID = EncryptUtil.encrypt(deviceUUID, random)
        AppLogger.d("encryptUUID:${encryptUUID}")
        // The QR image is 200 dp square, converted to pixels for this display.
        val bitmap = QrCodeUtil.createQrCode(
            "http://app.vendor.example?login=${encryptUUID}",
            PromptSoundPlayer.dp2px(application, 200f)
        )
        // A null bitmap leaves the previous QR code showing, but the socket below is still opened.
        if (bitmap != null) {
            qrBitmap.setValue(bitmap)
        }
        //创建websocket
        val device = DeviceUtil.getDevice(application)
        device.devType = 201
        val deviceJson = JsonUtils.toJSONString(device)
        AppLogger.d("device: $deviceJson")
        // URL-encoding keeps the JSON's quotes, braces and commas intact as a single query value.
        val encodedDevice = URLEncoder.encode(deviceJson, "UTF-8")
        val url = "${ApiConfig.websocketUrl}?u=${encryptUUID}&device=${encodedDevice}"
        // Each socket gets its own listener, so the flag set on an old one silences only that socket.
        listener = LoginSocketListener()
        socket = WebSocketClient.getInstance().url(url).connect(listener)
    }

    override fun onCleared() {
        super.onCleared()
        cleared = true
        listener.markClosed()
        socket?.close(1000, "CLOSE_NORMAL")
    }

    inner class LoginSocketListener : WebSocketListener() {
        /**
         * Set only through markClosed; once true, this listener's onClosed and onFailure skip the
         * reconnect.
         */
        var closed = false
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            super.onClosed(webSocket, code, reason)
            if (closed) return
            AppLogger.d("WebSocket->onClosed code:$code reason:$reason")
            //断开重连
            reconnecting.postValue(true)
            Thread.sleep(5000L)
            // Sleeps on the callback thread before reconnecting; the new socket replaces the
            // listener, so this one is not consulted again.
            connectSocket()
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            super.onClosing(webSocket, code, reason)
            AppLogger.d("WebSocket->onClosing code:$code reason:$reason")
            // Answers the server's close with the same code and reason, which completes the
            // handshake and leads to onClosed.
            webSocket.close(code, reason)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            super.onFailure(webSocket, t, response)
            if (closed) return
            AppLogger.d("WebSocket->onFailure error:${t.message} code:${response?.code()}")
            //断开重连
            reconnecting.postValue(true)
            Thread.sleep(5000L)
            connectSocket()
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            super.onMessage(webSocket, bytes)
            AppLogger.d("WebSocket->onMessage bytes:${bytes}")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            super.onMessage(webSocket, text)
            AppLogger.d("WebSocket->onMessage text:$text")
            val respObj = JsonUtils.parseObject(text)
            // Messages with any other rescode are only logged.
            if (respObj.getIntValue("rescode") == 100) {// 登录成功
                AppLogger.d("登录成功，跳转到主页")
                val account = JsonUtils.fromJson(respObj.getString("data"), Account::class.java)
                // An account with a null or empty token is dropped: nothing is saved and the
                // socket stays open waiting for another message.
                if (account.getToken().isNullOrEmpty()) return
                AccountPrefs.getInstance().saveAccount(account)
                loginSucceeded.postValue(true)
            }
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            super.onOpen(webSocket, response)
            AppLogger.d("WebSocket->onOpen code:${response.code()}")
            // Clears the reconnecting state that onClosed or onFailure set.
            reconnecting.postValue(false)
        }

        fun markClosed() {
            closed = true
        }
    }
}
