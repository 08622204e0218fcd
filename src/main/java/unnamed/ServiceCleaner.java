/*
 * Resets process-wide state between sessions: it clears the reply and intercom targets,
 * unassembled fragments, unacknowledged messages with their timed resends, current playback and
 * notifications. The four methods are independent of one another. Single eager instance.
 */
package unnamed;

import androidx.core.app.NotificationManagerCompat;

import com.solrerel.voice.network.MessageAssembler;
import com.solrerel.voice.projector.application.VFApplication;
import com.solrerel.voice.projector.service.NetWorkerService;

/**
 * 进入主界面前清理上一次会话遗留的状态。
 */
public final class ServiceCleaner {
    private static final ServiceCleaner instance = new ServiceCleaner();

    public static ServiceCleaner getInstance() {
        return instance;
    }

    /**
     * 清空回复目标与对讲目标。
     */
    public void reset() {
        MessageSender.replyTarget.targetType = 0;
        MessageSender.replyTarget.targetId = 0;
        MessageSender.replyTarget.intercomTime = 0;
        MessageSender.intercomTarget.targetType = 0;
        MessageSender.intercomTarget.targetId = 0;
        MessageSender.intercomTarget.intercomTime = 0;
    }

    /**
     * 清空未拼完的分片、等待回执的消息及其超时重发。
     */
    public void clear() {
        MessageAssembler.pendingBuilders.clear();
        MessageAssembler.pendingSessionIds.clear();
        // A null token removes every pending callback and message on that handler, not only
        // resends.
        MessageSender.mainHandler.removeCallbacksAndMessages(null);
        MessageSender.pendingMessages.clear();
        NetWorkerService.pendingSessions.clear();
    }

    /**
     * 停止正在进行的播放。
     */
    public void release() {
        // If no controller exists yet, getInstance creates one first.
        PttController.getInstance().stop();
    }

    /**
     * 清除本应用的全部通知。
     */
    public void cancelAll() {
        // The application context lets this run without an activity.
        NotificationManagerCompat.from(VFApplication.Companion.getApplication()).cancelAll();
    }
}
