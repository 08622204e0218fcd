/*
 * Singleton JNI bridge to the native NewmineNetLink library, loaded when the class is initialized.
 * Java calls the native connect, send and status methods on the shared instance, and the native
 * layer reports events through onNetWorkerEvent, which hands them to the one registered listener.
 */
package com.solrerel.voice.network;

public class NewmineNetLink {
    public interface TcpEventListener {
        void onEvent(int eventType, byte[] data);
    }

    public native String nativeGetVersion();
    public native boolean nativeConnect(String host, int port, long clientId, String token);
    public native boolean nativeDisconn();
    public native void nativeDetectConn();
    public native boolean nativeSendData(byte[] data);
    public native boolean nativeIsConnected();

    static {
        System.loadLibrary("NewmineNetLink");
    }

    private static final NewmineNetLink instance = new NewmineNetLink();
    private NewmineNetLink() {}
    public static NewmineNetLink getInstance() { return instance; }

    private TcpEventListener tcpEventListener;

    /**
     * JNI 回调方法，由 native 层调用
     * @param event 事件类型
     * @param data  二进制数据（可能为 null）
     */
    public int onNetWorkerEvent(int event, byte[] data) {
        if (tcpEventListener != null) {
            tcpEventListener.onEvent(event, data);
        }
        // Returns 1 whether or not a listener is set.
        return 1;
    }

    // 设置监听器
    public void setOnTcpEventListener(TcpEventListener listener) {
        this.tcpEventListener = listener;
    }
}
