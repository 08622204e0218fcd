/*
 * Runs the QR login screen against a local IM server (st.im) and chat server (st.chat) held by
 * StandIns. showQrCode starts the screen and waits until the QR image decodes and the mask hides,
 * then returns the link's login parameter. The tests feed that value to the server, drive the
 * hidden server-switch key sequence, and close the screen while the server is down. Each test
 * waits on conditions through st.await rather than fixed sleeps, except where a span of time is
 * itself the check.
 */
package com.solrerel.voice.projector.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.solrerel.voice.stubs.ImStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import okhttp3.HttpUrl;
import unnamed.AccountPrefs;
import unnamed.ApiConfig;

/**
 * The ViewModel factory shadow and the instrumented androidx.lifecycle package let each app
 * instance get its own view models. Native graphics mode lets the QR bitmap be drawn and read
 * back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StandIns.ViewModelFactoryPerApp.class, instrumentedPackages = "androidx.lifecycle")
public class QRCodeLoginActivityTest {
    /**
     * Owns the app, servers and launched activities; it is closed after every test so ports and
     * threads do not carry over.
     */
    private StandIns st;

    @Before
    public void setUp() throws Exception {
        st = new StandIns();
        // Permissions and overlay drawing are granted up front so the login screen does not hand
        // off to the permission screen tested in RequestPermissionsActivityTest.
        shadowOf(st.app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() throws Exception {
        st.close();
    }

    /** Starts the login screen and returns the login value of its QR link once the app has its login socket open. */
    private String showQrCode(QRCodeLoginActivity[] login) throws Exception {
        // The activity is handed back through the one-element array so the wait lambda and the
        // caller can both reach it.
        login[0] = st.launch(new Intent(st.app, QRCodeLoginActivity.class));
        String[] link = new String[1];
        // Both conditions are needed: a QR code can be shown before its socket is up, and the
        // mask's going away marks the socket being open.
        st.await("the QR code and its socket", () -> (link[0] = StandIns.qrText(login[0].findViewById(R.id.iv_qr_code))) != null
                && login[0].findViewById(R.id.v_mask).getVisibility() == View.GONE);
        // The login value sits in the "login" query parameter of the QR link; an unparsable link
        // would make HttpUrl.parse return null and fail here.
        return HttpUrl.parse(link[0]).queryParameter("login");
    }

    @Test
    public void qrLoginApprovedByPhoneSavesAccountAndOpensMain() throws Exception {
        QRCodeLoginActivity[] login = new QRCodeLoginActivity[1];
        String loginValue = showQrCode(login);
        JSONObject[] account = new JSONObject[1];
        // approveLogin returns null until a login socket with this value is open, so the wait ends
        // when st.im has approved it and returned the account JSON.
        st.await("a login socket opened with the QR code's value", () -> (account[0] = st.im.approveLogin(loginValue)) != null);
        st.await("MainActivity", () -> st.find(MainActivity.class) != null);
        assertTrue(login[0].isFinishing());
        AccountPrefs prefs = AccountPrefs.getInstance();
        assertEquals(account[0].getString("token"), prefs.getToken());
        assertEquals(st.data.accountUid, prefs.getUserId());
        assertEquals("127.0.0.1", prefs.getChatServerAddress());
        // The chat server saved is whatever st.chat listens on, so the port is compared as text
        // against its live value.
        assertEquals(String.valueOf(st.chat.getPort()), prefs.getChatServerPort());

        // The count of "/websocket" calls before the second launch; it must not grow, so a
        // logged-in start opens no new login socket.
        int sockets = Collections.frequency(st.im.calls, "/websocket");
        QRCodeLoginActivity again = st.launch(new Intent(st.app, QRCodeLoginActivity.class));
        // With an account saved, the screen finishes at once and forwards to MainActivity, which
        // is the next activity started.
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(st.app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(sockets, Collections.frequency(st.im.calls, "/websocket"));
    }

    @Test
    public void keySequenceOpensServerDialogAndChoiceReconnectsToThatHost() throws Exception {
        QRCodeLoginActivity[] login = new QRCodeLoginActivity[1];
        String oldLogin = showQrCode(login);
        // Up, up, down, down, left, each as a down and up event, is the sequence that opens the
        // server dialog.
        for (int key : new int[]{KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT}) {
            login[0].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            login[0].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // the network as a proxy: it sees the request the app makes after the choice and answers as that host
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The standard Java proxy properties route the app's HTTP requests to this socket, so
            // the request for the chosen host arrives here without any name lookup.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
            // Item 0 is the first server in the list; choosing it sets the host at once, which the
            // next two asserts check before any network traffic.
            dialog.getListView().performItemClick(null, 0, 0);
            assertEquals("primary.example", AccountPrefs.getInstance().getApiServerHost());
            assertEquals("http://primary.example:8978/app/account/v1/login", ApiConfig.loginUrl);
            // A ten-second accept timeout makes the test fail instead of hanging if no request
            // comes.
            proxy.setSoTimeout(10_000);
            try (Socket request = proxy.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8));
                // Through a proxy the request line carries the full URL, so it shows both the
                // chosen host and the random-value endpoint.
                assertEquals("POST http://primary.example:8978/app/common/v1/getWebsocketRandom HTTP/1.1", in.readLine());
                while (!in.readLine().isEmpty()) continue;
                // rescode 100 with a random value is the reply the app takes as success, so it
                // goes on to build a new QR code.
                String body = "{\"rescode\":100,\"data\":{\"random\":\"00ff\"}}";
                request.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length()
                        + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
            }
            st.await("the QR code from the chosen host", () -> {
                String link = StandIns.qrText(login[0].findViewById(R.id.iv_qr_code));
                // The old login value must vanish from the link, which proves the code was rebuilt
                // from the new random value.
                return link != null && !link.contains(oldLogin);
            });
        } finally {
            // Cleared in finally so later tests and retries are not sent to a closed proxy.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        assertFalse(dialog.isShowing());
        // that host's login socket fails: the spinner shows and the socket is retried, here against the stand-in
        st.await("the spinner", () -> login[0].findViewById(R.id.v_mask).getVisibility() == View.VISIBLE);
        // Pointing the host back at the local server lets the retried socket connect, which hides
        // the mask again.
        ApiConfig.setHost("127.0.0.1");
        st.await("a login socket again", () -> login[0].findViewById(R.id.v_mask).getVisibility() == View.GONE);
    }

    // the screen closed while the random value is being retried: no request and no login socket follow
    @Test
    public void closedScreenEndsTheRandomRetry() throws Exception {
        // With st.im stopped, the screen's request for the random value fails and goes into its
        // retry.
        st.im.stop();
        st.launch(new Intent(st.app, QRCodeLoginActivity.class)).finish();
        st.await("the screen closed", () -> st.find(QRCodeLoginActivity.class) == null);
        // A new server on the same data and chat port records every call it gets after the screen
        // is gone.
        ImStandIn im = new ImStandIn(st.data, st.chat.getPort());
        im.start();
        try {
            // About six seconds is waited so a retry, had it stayed scheduled, would have fired
            // and reached im.
            long end = System.currentTimeMillis() + 6_000;
            st.await("the retry's time", () -> System.currentTimeMillis() > end);
            assertEquals(Collections.emptyList(), im.calls);
        } finally {
            im.stop();
        }
    }
}
