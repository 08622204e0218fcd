/*
 * Reassembles messages split into numbered parts, keyed by the session UUID each part carries.
 * Part 1 stores a builder copied from it, later parts append their payload bytes, and the part
 * MessageSender.isLastPart accepts builds, delivers and acks the whole unless the target is
 * ToOwnOther. Both static collections are shared by every instance; pendingSessionIds marks
 * sessions whose middle parts came with no part 1, so their last part gets a failed ack.
 */
package com.solrerel.voice.network;

import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import unnamed.MessageSender;

public class MessageAssembler {
    // 使用Map存储每个会话的消息构造器
    public static final Map<String, Payload.NewmineMsg.Builder> pendingBuilders = new HashMap<>();
    public static final List<String> pendingSessionIds = new ArrayList<>();
    // 拼接字节数组
    public final byte[] concatBytes(byte[] a, byte[] b){
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * 处理接收到的单个消息分片
     * @param msg 收到的消息
     */
    public void receive(Payload.NewmineMsg msg) {
        if (msg == null) return;
        String sessionId = sessionIdOf(msg);

        // 首包：创建新的构造器
        if (msg.getPartNumber() == 1) {
            // 创建新的Builder实例
            // A part 1 replaces any builder already held for this session, dropping the bytes
            // gathered so far.
            pendingBuilders.put(sessionId, Payload.NewmineMsg.newBuilder(msg));
        }else {
            // 检查是否已存在构造器
            boolean hasBuilder = pendingBuilders.containsKey(sessionId);

            // The append runs before the last-part check below, so a completed message already
            // includes the final part's payload.
            if (hasBuilder) {
                // 获取现有的Builder
                Payload.NewmineMsg.Builder existingBuilder = pendingBuilders.get(sessionId);
                // 只有当builder不为null时才进行合并
                if (existingBuilder != null) {
                    // 获取已有的和当前消息的payload字节
                    byte[] existingBytes = existingBuilder.getPayloadBytes().toByteArray();
                    byte[] newBytes = msg.getPayloadBytes().toByteArray();

                    // 合并字节数组
                    byte[] combined = concatBytes(existingBytes, newBytes);
                    existingBuilder.setPayloadBytes(ByteString.copyFrom(combined));

                    pendingBuilders.put(sessionId, existingBuilder);
                }
            }

            // 中间包且没有构造器（有数据丢失）：记录会话，收到最后一个包时发送失败回报
            if (!MessageSender.isLastPart(msg.getPartNumber()) && !hasBuilder) {
                // Only middle parts mark a session as broken, and this check keeps each session id
                // in the list at most once.
                if (!pendingSessionIds.contains(sessionId)) {
                    pendingSessionIds.add(sessionId);
                }
            }

            // 最后一个包：构建完整消息并发送ack
            if (MessageSender.isLastPart(msg.getPartNumber())) {
                if (hasBuilder) {
                    // 获取Builder并构建完整消息
                    Payload.NewmineMsg.Builder builder = pendingBuilders.get(sessionId);
                    if (builder != null) {
                        Payload.NewmineMsg completeMsg = builder.build();
                        // 处理完整的消息
                        deliverMessage(completeMsg);
                        if(msg.getTargetType() != Payload.NewmineMsg.TargetType.ToOwnOther)//ToOwnOther不需要发送ack
                            sendAck(true, sessionId);
                    }
                    // 清理资源
                    pendingBuilders.remove(sessionId);
                } else {
                    // Example: parts 2 and 3 (the last) of a session arrive without part 1; part 2
                    // records the id, so part 3 sends a failed ack and clears the record.
                    if (pendingSessionIds.contains(sessionId)) {
                        if(msg.getTargetType() != Payload.NewmineMsg.TargetType.ToOwnOther) {//ToOwnOther不需要发送ack
                            sendAck(false, sessionId);
                        }
                        pendingSessionIds.remove(sessionId);
                    }else {
                        // A last part with no builder and no record of lost middle parts is
                        // delivered on its own as the whole message.
                        deliverMessage(Payload.NewmineMsg.newBuilder(msg).build());
                        if(msg.getTargetType() != Payload.NewmineMsg.TargetType.ToOwnOther) {//ToOwnOther不需要发送ack
                            sendAck(true, sessionId);
                        }
                    }

                }
            }
        }
    }


    /**
     * 会话ID：两个半段组成的UUID文本（与MessageSender发送时相同）
     */
    public static String sessionIdOf(Payload.NewmineMsg msg) {
        // Gives the standard 36-character hyphenated UUID text, so parts with equal halves map to
        // the same key.
        return new UUID(msg.getSessionIdMost(), msg.getSessionIdLeast()).toString();
    }

    public void deliverMessage(Payload.NewmineMsg completeMsg) {
        throw null;
    }

    public void sendAck(boolean ok, String sessionId) {
        throw null;
    }
}
