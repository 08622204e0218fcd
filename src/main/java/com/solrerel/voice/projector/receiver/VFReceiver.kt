/*
 * Answers a group-info request broadcast by fetching that group from the server and rewriting its
 * local copy. The reply is processed on a shared executor: the group row is stored, the group's
 * old members are deleted and the returned ones saved, and a recent-chat-list broadcast then asks
 * listeners to reload.
 */
package com.solrerel.voice.projector.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.solrerel.voice.projector.entity.Group

import unnamed.ApiCallback
import unnamed.ApiConfig
import unnamed.BroadcastSender
import unnamed.DatabaseHolder
import unnamed.ExecutorProvider
import unnamed.JsonUtils
import unnamed.WebSocketClient

class VFReceiver: BroadcastReceiver() {

    private var context: Context? = null

    override fun onReceive(context: Context, intent: Intent) {
        this.context = context

        when (intent.action) {
            "com.solrerel.voice.ACTION_REQUEST_GROUP_INFO" -> requestGroupInfo(intent.getLongExtra("key_group_id", -1))
        }
    }

    private fun requestGroupInfo(groupId: Long) {
        // A missing extra yields the default -1, so broadcasts without a group id stop here.
        if (groupId < 0) {
            return
        }
        WebSocketClient.getInstance()
            .url(ApiConfig.getGroupUrl)
            .addParam("groupId", groupId)
            .execute(GroupInfoCallback(groupId))
    }

    private class GroupInfoCallback(private val groupId: Long): ApiCallback() {
        companion object {
            fun updateGroup(text: String, groupId: Long) {
                // 更新群组信息
                val group = JsonUtils.fromJson(text, Group::class.java)
                DatabaseHolder.getInstance().groupDao.insertGroups(group)
                // 清空所有群聊成员
                DatabaseHolder.getInstance().groupMemberDao.deleteByGroupId(groupId)
                // 添加群组成员
                val members = group.groupMembers
                members.forEach {
                    // Stamped with the requested id so the saved rows match the ones just deleted.
                    it.groupId = groupId
                    DatabaseHolder.getInstance().groupMemberDao.save(it)
                }
                // 更新群列表
                BroadcastSender.send("com.solrerel.voice.ACTION_UPDATE_RECENT_CHAT_LIST")
            }
        }

        override fun onSuccess(text: String) {
            // Database writes run on the executor, not on the thread that delivers the reply.
            ExecutorProvider.getInstance().executor.execute { updateGroup(text, groupId) }
        }
    }

}
