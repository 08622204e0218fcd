/*
 * Room entity for one chat message in table Message, keyed by sessionId, targetId, sourceId and
 * targetType together, and Parcelable so it can be passed between Android components. Incoming
 * network messages enter through the NewmineMsg constructor, which picks the conversation id and
 * rewrites some payload types into local ones; toPayloadMessage goes the other way and maps the
 * local codes back to network payload types. writeToParcel and the Parcel constructor must handle
 * the same fields in the same order.
 */
package com.solrerel.voice.projector.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.room.Entity;

import com.alibaba.fastjson.JSONObject;
import com.solrerel.voice.network.MessageAssembler;
import com.solrerel.voice.network.Payload.NewmineMsg;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.UUID;

import unnamed.AccountPrefs;
import unnamed.JsonUtils;

@Entity(tableName = "Message",
        primaryKeys = {"sessionId", "targetId", "sourceId", "targetType"})  //sourceGroupId好友消息没有，群消息才有
public class VFMessage implements Parcelable {
    // Status codes: 0 for draft, 10 to 14 for the sending side, 20 to 22 for the receiving side;
    // the MessageStatus annotation below lists them for lint.
    public static final int MESSAGE_STATUS_DRAFT = 0;           //草稿箱
    public static final int MESSAGE_STATUS_SENDING = 10;        //发送中
    public static final int MESSAGE_STATUS_SEND_SUCCEED = 11;   //发送成功
    public static final int MESSAGE_STATUS_SEND_FAILED = 12;    //发送失败
    public static final int MESSAGE_STATUS_SEND_ARRIVED = 13;   //已送达
    public static final int MESSAGE_STATUS_SEND_LISTENED = 14;   //已收听
    public static final int MESSAGE_STATUS_RECEIVED = 20;       //收到了
    public static final int MESSAGE_STATUS_RECEIVED_READ = 21;      //已读
    public static final int MESSAGE_STATUS_RECEIVED_LISTENED = 22;    //已收听

    // Local payload codes outside the network enum; toPayloadMessage maps them back to Notice and
    // HypertextLink before sending.
    public static final int PAYLOAD_TYPE_NOTICE = -101;
    public static final int PAYLOAD_TYPE_SIGN_IN = -102;

    // Part of the primary key, which is why it must be non-null for Room; toPayloadMessage also
    // expects it to hold a UUID string.
    @NonNull
    private String sessionId = "";
    private boolean mySent;             //是我的消息
    private long targetId;         //好友：对方的Id,自己的消息用TargetId标识
    private long sourceId;
    private int targetType;
    private int payloadType;        //消息类型
    private int messageStatus;      //消息状态
    private String content;         //内容
    private long duration;          //长度
    private long timestamp;         //时间戳
    private boolean offline;        //离线消息
    private boolean complete;       //消息是否完整

    public VFMessage() {

    }

    public String getContent() {
        return content;
    }

    public long getDuration() {
        return duration;
    }

    public int getMessageStatus() {
        return messageStatus;
    }

    public int getPayloadType() {
        return payloadType;
    }

    @NonNull
    public String getSessionId() {
        return sessionId;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    public int getTargetType() {
        return targetType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isMySent() {
        return mySent;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setMessageStatus(int messageStatus) {
        this.messageStatus = messageStatus;
    }

    public void setMySent(boolean mySent) {
        this.mySent = mySent;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public void setPayloadType(int payloadType) {
        this.payloadType = payloadType;
    }

    public void setSessionId(@NonNull String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSourceId(long sourceId) {
        this.sourceId = sourceId;
    }

    public void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    // Builds the network message header from this entity. For group targets the group id held in
    // targetId also goes into sourceGroupId. Only ids, types, session id and timestamp are set;
    // content, duration and status are not copied into the builder.
    public NewmineMsg.Builder toPayloadMessage() {
        NewmineMsg.Builder builder = NewmineMsg.newBuilder();
        builder.setSourceId(getSourceId());
        builder.setTargetId(getTargetId());
        NewmineMsg.TargetType targetType = NewmineMsg.TargetType.forNumber(getTargetType());
        if (targetType == NewmineMsg.TargetType.ToGroup) {
            builder.setSourceGroupId(getTargetId());
        }
        builder.setTargetType(targetType);
        // Example: a sign-in link stored as -102 goes out as HypertextLink; any other code is
        // passed to forNumber unchanged.
        if (getPayloadType() == PAYLOAD_TYPE_NOTICE) {
            builder.setPayloadType(NewmineMsg.PayloadType.Notice);
        } else if (getPayloadType() == PAYLOAD_TYPE_SIGN_IN) {
            builder.setPayloadType(NewmineMsg.PayloadType.HypertextLink);
        } else {
            builder.setPayloadType(NewmineMsg.PayloadType.forNumber(getPayloadType()));
        }
        // Splits the session UUID into its two 64-bit halves; UUID.fromString throws
        // IllegalArgumentException if sessionId is not in UUID text form.
        UUID sessionId = UUID.fromString(getSessionId());
        builder.setSessionIdLeast(sessionId.getLeastSignificantBits());
        builder.setSessionIdMost(sessionId.getMostSignificantBits());
        builder.setTimeStamp(getTimestamp());
        return builder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.sessionId);
        dest.writeByte(this.mySent ? (byte) 1 : (byte) 0);
        dest.writeLong(this.targetId);
        dest.writeLong(this.sourceId);
        dest.writeInt(this.targetType);
        dest.writeInt(this.payloadType);
        dest.writeInt(this.messageStatus);
        dest.writeString(this.content);
        dest.writeLong(this.duration);
        dest.writeLong(this.timestamp);
        dest.writeByte(this.offline ? (byte) 1 : (byte) 0);
        dest.writeByte(this.complete ? (byte) 1 : (byte) 0);
    }

    // Converts a network message. mySent is true when the sender is the logged-in account.
    // targetId names the conversation: the recipient for own messages, the sender for one-to-one
    // and sourceGroupId for group messages; other target types leave it 0. messageStatus and
    // duration are not set and stay 0.
    public VFMessage(NewmineMsg vfMessage) {
        this.sessionId = MessageAssembler.sessionIdOf(vfMessage);
        this.mySent =  vfMessage.getSourceId() == AccountPrefs.getInstance().getUserId();
        if (mySent) {
            this.targetId = vfMessage.getTargetId();
        } else {
            if (vfMessage.getTargetType() == NewmineMsg.TargetType.ToUser) {
                this.targetId = vfMessage.getSourceId();
            } else if (vfMessage.getTargetType() == NewmineMsg.TargetType.ToGroup) {
                this.targetId = vfMessage.getSourceGroupId();
            }
        }
        this.sourceId = vfMessage.getSourceId();
        this.targetType = vfMessage.getTargetTypeValue();
        this.payloadType = vfMessage.getPayloadTypeValue();
        this.content = vfMessage.getPayloadBytes().toStringUtf8();
        this.timestamp = vfMessage.getTimeStamp();
        this.offline = vfMessage.getIsNRT();
        this.complete = true;       //正常信息
        // TextAt content is JSON with text and atIds: content becomes the plain text, and the type
        // stays TextAt only when the mention applies to this user, otherwise it drops to Text. If
        // atIds fails after content was replaced, content is the text but the type stays TextAt.
        if (vfMessage.getPayloadType() == NewmineMsg.PayloadType.TextAt) {
            try {
                JSONObject jsonObject = JsonUtils.parseObject(this.content);
                this.content = jsonObject.getString("text");
                List<Long> atIds = JsonUtils.fromJsonList(jsonObject.getString("atIds"), Long.class);
                // mentions of everyone (-1) or of the current user count as "at me"
                if (atIds.contains(-1L) || atIds.contains(AccountPrefs.getInstance().getUserId())) {
                    this.payloadType = NewmineMsg.PayloadType.TextAt_VALUE;
                } else {
                    this.payloadType = NewmineMsg.PayloadType.Text_VALUE;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (vfMessage.getPayloadType() == NewmineMsg.PayloadType.HypertextLink) {
            try {
                HypertextLink hypertextLink = JsonUtils.fromJson(this.content, HypertextLink.class);
                if (hypertextLink.getLinkType() == 0) {
                    this.payloadType = PAYLOAD_TYPE_SIGN_IN;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Reads the fields back in writeToParcel's order.
    public VFMessage(Parcel in) {
        this.sessionId = in.readString();
        this.mySent = in.readByte() != 0;
        this.targetId = in.readLong();
        this.sourceId = in.readLong();
        this.targetType = in.readInt();
        this.payloadType = in.readInt();
        this.messageStatus = in.readInt();
        this.content = in.readString();
        this.duration = in.readLong();
        this.timestamp = in.readLong();
        this.offline = in.readByte() != 0;
        this.complete = in.readByte() != 0;
    }

    public static final Parcelable.Creator<VFMessage> CREATOR = new Parcelable.Creator<VFMessage>() {
        @Override
        public VFMessage createFromParcel(Parcel source) {
            return new VFMessage(source);
        }

        @Override
        public VFMessage[] newArray(int size) {
            return new VFMessage[size];
        }
    };

    // Source-retained IntDefs, used only for lint checks on int values.
    @IntDef({MESSAGE_STATUS_DRAFT, MESSAGE_STATUS_SENDING, MESSAGE_STATUS_SEND_SUCCEED,
            MESSAGE_STATUS_SEND_FAILED, MESSAGE_STATUS_SEND_ARRIVED, MESSAGE_STATUS_SEND_LISTENED,
            MESSAGE_STATUS_RECEIVED, MESSAGE_STATUS_RECEIVED_READ, MESSAGE_STATUS_RECEIVED_LISTENED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface MessageStatus {
    }

    @IntDef({PAYLOAD_TYPE_NOTICE, PAYLOAD_TYPE_SIGN_IN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PayloadType {
    }
}
