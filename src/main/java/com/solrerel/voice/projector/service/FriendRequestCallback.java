/*
 * Carries the service, the original notice and friendState from fetchFriendInfo to the friend-info
 * request. On success it hands the response text to a FriendAcceptTask on the shared executor, so
 * the database work runs off the callback's thread.
 */
package com.solrerel.voice.projector.service;

import com.solrerel.voice.network.Payload;

import unnamed.ApiCallback;
import unnamed.ExecutorProvider;

public class FriendRequestCallback extends ApiCallback {

    public final NetWorkerService service;
    public final Payload.NewmineMsg msg;
    public final int friendState;

    public FriendRequestCallback(NetWorkerService service, Payload.NewmineMsg msg, int friendState) {
        this.service = service;
        this.msg = msg;
        this.friendState = friendState;
    }

    @Override
    public void onSuccess(String res) {
        ExecutorProvider.getInstance()
                .getExecutor()
                .execute(new FriendAcceptTask(this, res));
    }
}
