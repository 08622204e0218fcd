/*
 * Reacts only to boot completion, restarting the audio receiving service and, for a stored login
 * token, the network service.
 */
package com.solrerel.voice.projector.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.solrerel.voice.projector.service.NetWorkerService
import com.solrerel.voice.projector.service.ReceiveAudioService

import unnamed.AccountPrefs
import unnamed.AppLogger

class SystemReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action

        AppLogger.d("系统广播: $action")
        if (action == Intent.ACTION_BOOT_COMPLETED) {
            // A throw from either start is logged and ends the block without crashing the
            // receiver.
            try {
                ReceiveAudioService.start(context)
                val token = AccountPrefs.getInstance().getToken()
                // Null or empty means no session, so the network service stays stopped.
                if (!token.isNullOrEmpty()) {
                    NetWorkerService.startNetService(context)
                }
            } catch (e: Exception) {
                AppLogger.error("开机启动服务失败: $e")
            }
        }
    }

}
