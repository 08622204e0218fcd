/*
 * The harness builds a started activity with setup(), which takes it to resumed, and leaves the
 * earlier ones resumed. Android pauses and stops the activity in front when another starts. Here
 * earlier activities are paused, stopped and destroyed only once they are finishing or when the
 * run ends.
 */
package com.solrerel.voice.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.solrerel.voice.network.Payload.NewmineMsg;
import com.solrerel.voice.projector.tv.R;
import com.solrerel.voice.projector.ui.MainActivity;
import com.solrerel.voice.projector.ui.QRCodeLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import unnamed.AccountPrefs;

/**
 * Starts the program in its host, Robolectric, with the stand-ins of stubs/ in front of it:
 * VFApplication, then QRCodeLoginActivity with no stored token. It reads the login link from the QR code
 * on the screen, lets the IM stand-in approve it as the phone would, goes on to MainActivity (and the
 * services the app starts), then the peer sends a text and a voice message. It saves a PNG of each
 * screen under target/screens and prints where they are; it ends by itself within two minutes.
 * Acting as the system, it builds each activity and service the app starts and destroys what it
 * finishes or stops; Robolectric's clock follows real time (see ShadowRealSleep).
 * Run: mvn -q test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = ShadowRealSleep.class)
public class StartProgram {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final long deadline = System.currentTimeMillis() + 75_000;
    private int startId;
    private long lastStep = System.currentTimeMillis();

    @Test
    public void start() throws Exception {
        File screens = new File("target/screens").getAbsoluteFile();
        screens.mkdirs();
        StandInData data = StandInData.load();
        ChatStandIn chat = new ChatStandIn(data);
        chat.start(0);
        ImStandIn im = new ImStandIn(data, chat.getPort());
        im.start();
        TtsStandIn tts = new TtsStandIn();
        tts.start(0);
        PeerClient peer = null;
        try {
            // what the user set up on the TV: the IM server's host and the TTS service; the permissions granted
            AccountPrefs.getInstance().setApiServerHost("127.0.0.1");
            AccountPrefs.getInstance().editor.putString("key_tts_server_url", tts.url()).commit();
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.POST_NOTIFICATIONS);
            ShadowSettings.setCanDrawOverlays(true);

            Activity login = launch(new Intent(app, QRCodeLoginActivity.class)).get();
            ImageView qrImage = login.findViewById(R.id.iv_qr_code);
            String[] link = new String[1];
            await("the QR code on the login screen", () -> (link[0] = readQrCode(qrImage)) != null);
            await("the login socket", () -> login.findViewById(R.id.v_mask).getVisibility() == View.GONE);
            System.out.println("QR code: " + link[0]);
            File loginScreen = screenshot(login, new File(screens, "1-qrcode-login.png"));

            String loginValue = HttpUrl.parse(link[0]).queryParameter("login");
            JSONObject[] account = new JSONObject[1];
            await("the phone's approval", () -> (account[0] = im.approveLogin(loginValue)) != null);
            System.out.println("phone approved the login: uid " + account[0].getLong("uid") + ", device " + account[0].getLong("devid"));
            await("MainActivity", () -> find(MainActivity.class) != null);
            await("the chat link and the sync", () -> chat.isOnline(data.accountUid) && chat.syncReplies(data.accountUid) >= 2);
            pump(1500);

            peer = new PeerClient(im.loginUser(data.peerUid, "peer-phone"));
            String text = peer.sendText(data.accountUid, "你好，我是小明");
            String voice = peer.sendVoice(data.accountUid, 1200);
            PeerClient p = peer;
            awaitQuietly(() -> receipt(p, NewmineMsg.PayloadType.ArriveFlag, text) != null
                    && receipt(p, NewmineMsg.PayloadType.Listened, voice) != null, 30_000);
            pump(1000);
            File mainScreen = screenshot(find(MainActivity.class), new File(screens, "2-main.png"));

            System.out.println("peer sent text " + text + ": arrived " + (receipt(peer, NewmineMsg.PayloadType.ArriveFlag, text) != null));
            System.out.println("peer sent voice " + voice + ": listened " + (receipt(peer, NewmineMsg.PayloadType.Listened, voice) != null));
            for (NewmineMsg msg : peer.received) {
                System.out.println("peer read: " + msg.getPayloadType() + " from " + msg.getSourceId() + " " + PeerClient.text(msg));
            }
            System.out.println("IM stand-in calls: " + im.calls);
            System.out.println("TTS stand-in spoke: " + tts.texts);
            System.out.println("screen: " + loginScreen);
            System.out.println("screen: " + mainScreen);
        } finally {
            if (peer != null) peer.close();
            for (ActivityController<? extends Activity> controller : activities) controller.pause().stop().destroy();
            for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
            tts.stop();
            im.stop();
            chat.stop();
        }
    }

    private static NewmineMsg receipt(PeerClient peer, NewmineMsg.PayloadType type, String sessionId) {
        for (NewmineMsg msg : peer.received) {
            if (msg.getPayloadType() == type && PeerClient.text(msg).equals(sessionId)) return msg;
        }
        return null;
    }

    // ---------------------------------------------------------------- the system's part

    /** Moves the main looper's clock on with real time and runs what is due, then starts / stops what the app asked for. */
    private void step() throws Exception {
        if (System.currentTimeMillis() > deadline) throw new AssertionError("the start program ran out of time");
        Thread.sleep(10);
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastStep));
        lastStep = now;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            service.get().onStartCommand(intent, 0, ++startId);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            launch(intent);
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                activities.remove(controller);
                controller.pause().stop().destroy();
            }
        }
    }

    private ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        return controller;
    }

    private Activity find(Class<? extends Activity> type) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (type.isInstance(controller.get())) return controller.get();
        }
        return null;
    }

    private void await(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + what + " within 30 s");
            step();
        }
    }

    private void awaitQuietly(BooleanSupplier done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) step();
    }

    private void pump(long millis) throws Exception {
        awaitQuietly(() -> false, millis);
    }

    // ---------------------------------------------------------------- the screen

    private static String readQrCode(ImageView image) {
        Drawable drawable = image.getDrawable();
        if (!(drawable instanceof BitmapDrawable)) return null;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    private static File screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
