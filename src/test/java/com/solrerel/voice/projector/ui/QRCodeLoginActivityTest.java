package com.solrerel.voice.projector.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSONObject;
import com.solrerel.voice.projector.StandIns;
import com.solrerel.voice.projector.tv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import okhttp3.HttpUrl;
import unnamed.AccountPrefs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeLoginActivityTest {
    private StandIns st;

    @Before
    public void setUp() throws Exception {
        st = new StandIns();
        shadowOf(st.app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() throws Exception {
        st.close();
    }

    /** Starts the login screen and returns the login value of the QR link once its socket is open. */
    private String showQrCode(QRCodeLoginActivity[] login) throws Exception {
        login[0] = st.launch(new Intent(st.app, QRCodeLoginActivity.class));
        String[] link = new String[1];
        st.await("the QR code and its socket", () -> (link[0] = StandIns.qrText(login[0].findViewById(R.id.iv_qr_code))) != null
                && login[0].findViewById(R.id.v_mask).getVisibility() == View.GONE);
        return HttpUrl.parse(link[0]).queryParameter("login");
    }

    @Test
    public void qrLoginApprovedByPhoneSavesAccountAndOpensMain() throws Exception {
        QRCodeLoginActivity[] login = new QRCodeLoginActivity[1];
        JSONObject account = st.im.approveLogin(showQrCode(login));
        assertNotNull("no login socket opened with the QR code's value", account);
        st.await("MainActivity", () -> st.find(MainActivity.class) != null);
        assertTrue(login[0].isFinishing());
        AccountPrefs prefs = AccountPrefs.getInstance();
        assertEquals(account.getString("token"), prefs.getToken());
        assertEquals(st.data.accountUid, prefs.getUserId());
        assertEquals("127.0.0.1", prefs.getChatServerAddress());
        assertEquals(String.valueOf(st.chat.getPort()), prefs.getChatServerPort());

        int sockets = Collections.frequency(st.im.calls, "/websocket");
        QRCodeLoginActivity again = st.launch(new Intent(st.app, QRCodeLoginActivity.class));
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(st.app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(sockets, Collections.frequency(st.im.calls, "/websocket"));
    }

    @Test
    public void keySequenceOpensServerDialogAndChoiceReconnectsToThatHost() throws Exception {
        QRCodeLoginActivity[] login = new QRCodeLoginActivity[1];
        String oldLogin = showQrCode(login);
        for (int key : new int[]{KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT}) {
            login[0].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            login[0].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // the network as a proxy: the first request line the app sends after the choice
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
            dialog.getListView().performItemClick(null, 0, 0);
            st.await("the old login socket closed", () -> st.im.approveLogin(oldLogin) == null);
            assertEquals("primary.example", AccountPrefs.getInstance().getApiServerHost());
            proxy.setSoTimeout(10_000);
            try (Socket request = proxy.accept()) {
                String line = new BufferedReader(new InputStreamReader(request.getInputStream())).readLine();
                assertEquals("POST http://primary.example:8978/app/common/v1/getWebsocketRandom HTTP/1.1", line);
            }
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        assertFalse(dialog.isShowing());
    }
}
