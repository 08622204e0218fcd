package com.solrerel.voice.stubs;

import com.solrerel.voice.network.NewmineNetLink;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for libNewmineNetLink, the native half of NewmineNetLink, as a Robolectric shadow (registered
 * in src/test/resources/robolectric.properties): the native methods done in Java over TCP to the chat
 * stand-in, with its framing (see ChatStandIn). nativeConnect blocks until connected and authenticated;
 * one nativeSendData sends one message; each whole message arrives through onNetWorkerEvent as event 1,
 * a lost link as event -1.
 */
@Implements(NewmineNetLink.class)
public class ShadowNewmineNetLink {
    @RealObject
    private NewmineNetLink realObject;
    private volatile Socket socket;
    private volatile DataOutputStream out;

    @Implementation
    protected String nativeGetVersion() {
        return "stand-in 1.0";
    }

    @Implementation
    protected synchronized boolean nativeConnect(String host, int port, long clientId, String token) {
        nativeDisconn();
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), 5000);
            s.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream o = new DataOutputStream(s.getOutputStream());
            ChatStandIn.writeFrame(o, ChatStandIn.authFrame(clientId, token));
            byte[] answer = ChatStandIn.readFrame(in);
            if (answer == null || !"OK".equals(new String(answer, StandardCharsets.UTF_8))) {
                s.close();
                return false;
            }
            s.setSoTimeout(0);
            socket = s;
            out = o;
            Thread reader = new Thread(() -> read(s, in), "NewmineNetLink-reader");
            reader.setDaemon(true);
            reader.start();
            return true;
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignored) {
                // nothing more to close
            }
            return false;
        }
    }

    private void read(Socket s, DataInputStream in) {
        try {
            byte[] frame;
            while ((frame = ChatStandIn.readFrame(in)) != null) {
                realObject.onNetWorkerEvent(1, frame);
            }
        } catch (IOException e) {
            // link lost
        }
        // -1 only for a link that was not closed by nativeDisconn
        if (socket == s) {
            socket = null;
            closeQuietly(s);
            realObject.onNetWorkerEvent(-1, new byte[0]);
        }
    }

    @Implementation
    protected boolean nativeDisconn() {
        Socket s = socket;
        socket = null;
        if (s != null) closeQuietly(s);
        return true;
    }

    /** A heartbeat (empty frame); a failed write shows the link is lost. */
    @Implementation
    protected void nativeDetectConn() {
        nativeSendFrame(new byte[0]);
    }

    @Implementation
    protected boolean nativeSendData(byte[] data) {
        return nativeSendFrame(data);
    }

    private boolean nativeSendFrame(byte[] data) {
        Socket s = socket;
        if (s == null || data == null) return false;
        try {
            ChatStandIn.writeFrame(out, data);
            return true;
        } catch (IOException e) {
            closeQuietly(s);
            return false;
        }
    }

    @Implementation
    protected boolean nativeIsConnected() {
        Socket s = socket;
        return s != null && !s.isClosed();
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
