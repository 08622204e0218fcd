/*
 * Feeds numbered text parts of one session into MessageAssembler and records what it delivers and
 * acknowledges. The overridden deliverMessage and sendAck only append to events, so each test
 * compares that list. The assembler keeps pendingBuilders and pendingSessionIds as static state
 * keyed by the session's text. Each test therefore uses a fresh random UUID, and it checks that
 * the session's entry is gone once the last part is handled.
 */
package com.solrerel.voice.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.protobuf.ByteString;
import com.solrerel.voice.network.Payload.NewmineMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import unnamed.MessageSender;

@RunWith(RobolectricTestRunner.class)
public class MessageAssemblerTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Records instead of acting, so the order of deliveries and acks is what the assertions see.
     */
    private final MessageAssembler assembler = new MessageAssembler() {
        @Override
        public void deliverMessage(NewmineMsg msg) {
            events.add("deliver " + msg.getPayloadBytes().toStringUtf8());
        }

        @Override
        public void sendAck(boolean ok, String sessionId) {
            events.add("ack " + ok + " " + sessionId);
        }
    };

    /**
     * Every part comes from uid 2 to uid 1 as text, with the session UUID split into its two
     * 64-bit halves, as the assembler keys sessions by them.
     */
    private void receive(UUID session, int partNumber, String text) {
        assembler.receive(NewmineMsg.newBuilder()
                .setSourceId(2).setTargetId(1).setTargetType(NewmineMsg.TargetType.ToUser)
                .setPayloadType(NewmineMsg.PayloadType.Text)
                .setSessionIdMost(session.getMostSignificantBits()).setSessionIdLeast(session.getLeastSignificantBits())
                .setPartNumber(partNumber).setPayloadBytes(ByteString.copyFromUtf8(text)).build());
    }

    // parts 1, 2 and the marked last are joined in order, delivered once and acked; a one-part message too
    @Test
    public void partsAreJoinedOnceAndAcked() {
        UUID s = UUID.randomUUID();
        receive(s, 1, "ab");
        receive(s, 2, "cd");
        // Parts without the last-part mark only accumulate; nothing is delivered or acked before
        // the marked part arrives.
        assertEquals(0, events.size());
        receive(s, MessageSender.markLastPart(3), "ef");
        assertEquals(Arrays.asList("deliver abcdef", "ack true " + s), events);
        assertFalse(MessageAssembler.pendingBuilders.containsKey(s.toString()));

        UUID single = UUID.randomUUID();
        receive(single, MessageSender.markLastPart(1), "hi");
        // The first message already left two events, so the single-part message's deliver and ack
        // are the entries at 2 and 3.
        assertEquals(Arrays.asList("deliver hi", "ack true " + single), events.subList(2, 4));
    }

    // a middle part whose first part never came: nothing is delivered, the last part gets a failure ack
    @Test
    public void missingFirstPartEndsInFailureAck() {
        UUID s = UUID.randomUUID();
        receive(s, 2, "cd");
        receive(s, 3, "ef");
        receive(s, MessageSender.markLastPart(4), "gh");
        assertEquals(Arrays.asList("ack false " + s), events);
        // A failed session is also dropped from the pending set, so a later part of it would not
        // find stale state.
        assertFalse(MessageAssembler.pendingSessionIds.contains(s.toString()));
    }
}
