/*
 * Starts the chat, IM and TTS servers in process and points the app's host and TTS URL at them. It
 * also plays the system's part for Robolectric. await() runs the main looper and turns the
 * services and activities the app starts into controllers, and destroys those it stops or
 * finishes, until a condition holds. logIn() and boot() put the seed's account on the device, the
 * way the login and boot paths would. close() destroys everything await() built, then the
 * database, then the servers.
 */
package com.solrerel.voice.projector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import androidx.lifecycle.ViewModelProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.solrerel.voice.projector.entity.Account;
import com.solrerel.voice.stubs.ChatStandIn;
import com.solrerel.voice.stubs.ImStandIn;
import com.solrerel.voice.stubs.StandInData;
import com.solrerel.voice.stubs.TtsStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import unnamed.AccountPrefs;
import unnamed.ApiConfig;
import unnamed.DatabaseHolder;
import unnamed.DeviceUtil;
import unnamed.JsonUtils;
import unnamed.SettingsPrefs;
import unnamed.TestRig;

/**
 * Chat, IM and TTS stand-ins with the app's settings pointed at them (127.0.0.1), and the system's part:
 * await() builds the services and activities the app starts and destroys what it stops or finishes.
 */
public final class StandIns implements Closeable {
    /**
     * The Application Robolectric built for the current test; broadcasts and the shadow's
     * started-service and activity queues go through it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final StandInData data;
    public final ChatStandIn chat;
    public final TtsStandIn tts = new TtsStandIn();
    public final ImStandIn im;
    /**
     * Controllers of the running services, keyed by class name; the map keeps start order, and a
     * stop removes the entry so a later start builds a new service.
     */
    public final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Launched activities still alive, in launch order; find() searches them first.
     */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    /**
     * androidx keeps the first AndroidViewModelFactory, with the Application it was made for, in a static field; as
     * Robolectric makes an Application per test, view models would get an earlier test's. Use with
     * {@code @Config(shadows = StandIns.ViewModelFactoryPerApp.class, instrumentedPackages = "androidx.lifecycle")}.
     */
    @Implements(className = "androidx.lifecycle.ViewModelProvider$AndroidViewModelFactory$Companion", isInAndroidSdk = false)
    public static class ViewModelFactoryPerApp {
        @Implementation
        protected ViewModelProvider.AndroidViewModelFactory getInstance(Application application) {
            // A new factory on every call, always bound to the Application passed in, so nothing
            // from an earlier test carries over.
            return new ViewModelProvider.AndroidViewModelFactory(application);
        }
    }

    public StandIns() throws IOException {
        this(seed());
    }

    public StandIns(JSONObject seed) throws IOException {
        // Shared state is reset first, and the settings singleton is dropped, so nothing from a
        // previous test leaks into this one.
        TestRig.reset();
        SettingsPrefs.instance = null;
        data = new StandInData(seed);
        chat = new ChatStandIn(data);
        // The chat server starts before the IM server because the IM server is given
        // chat.getPort() to hand out to clients.
        chat.start(0);
        im = new ImStandIn(data, chat.getPort());
        im.start();
        tts.start(0);
        // From here on the app's API requests go to the local IM server.
        ApiConfig.setHost("127.0.0.1");
        // commit() writes at once, so the TTS URL is in place before any code reads it.
        AccountPrefs.getInstance().editor.putString("key_tts_server_url", tts.url()).commit();
    }

    /** The stand-ins' seed (seed.json), to change before passing it to the constructor. */
    public static JSONObject seed() throws IOException {
        // Read as UTF-8 on every call, so each test gets its own object that it can edit before
        // passing to the constructor.
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(StandInData.SEED)), "UTF-8"));
    }

    /** The seed's account logged in on this device and stored as the QR login stores it. */
    public Account logIn() {
        // The device UUID is the one the app reports for itself, so the session the IM server
        // issues matches this device.
        String uuid = DeviceUtil.getDeviceUUID(app);
        Account account = JsonUtils.fromJson(im.loginUser(data.accountUid, uuid).toJSONString(), Account.class);
        AccountPrefs.getInstance().saveAccount(account);
        return account;
    }

    /** logIn(), then the device boots (SystemReceiver starts the services); returns once the sign-in syncs are stored. */
    public void boot() throws Exception {
        logIn();
        // With a saved token, the boot broadcast makes the app start its services, which await()
        // then builds.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        long me = data.accountUid;
        // Done once the chat server has answered at least two syncs and the peer user is stored.
        // The stored quick contacts must also match the account's keyboard entries in number, and
        // every group of the account must exist locally.
        await("the sign-in syncs", () -> chat.syncReplies(me) >= 2 && DatabaseHolder.getInstance().getUserDao().getUser(data.peerUid) != null
                && DatabaseHolder.getInstance().getQuickContactDao().getAll().size() == data.keyboard(me).size()
                && data.groupsOf(me).stream().allMatch(g -> DatabaseHolder.getInstance().getGroupDao().existsGroup(g.getLongValue("gid"))));
        // what the link does 500 ms after connecting: ask for offline messages, resend unanswered ones
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    public <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        // The activity class comes from the intent's component, so an intent without one cannot be
        // launched here.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so it is visible when
        // returned.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        @SuppressWarnings("unchecked") T activity = (T) controller.get();
        return activity;
    }

    public <T> T find(Class<T> type) {
        // Returns the first activity, then the first service, of the type; null if neither holds
        // one.
        for (ActivityController<? extends Activity> c : activities) if (type.isInstance(c.get())) return type.cast(c.get());
        for (ServiceController<? extends Service> c : services.values()) if (type.isInstance(c.get())) return type.cast(c.get());
        return null;
    }

    /** Runs the main looper (its clock moving on with real time) and the system's part until done holds, or fails after 20 s. */
    public void await(String what, BooleanSupplier done) throws Exception {
        // The deadline is wall-clock time, since servers on other threads do the work being waited
        // for.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Advances the main looper 10 ms per round, so delayed messages fire as real time
            // passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    // A service is created only on its first start; later starts reuse it and only
                    // deliver another startCommand.
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
                }
                // The start id passed is the number of services now held, not a count of starts.
                services.get(name).withIntent(intent).startCommand(0, services.size());
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                // null when the service was never built here, in which case there is nothing to
                // destroy.
                ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
                if (service != null) service.destroy();
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null) launch(intent); // else the system's own screen (permissions, settings)
            }
            // Iterates a copy because finished activities are removed from the list inside the
            // loop.
            for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
                if (c.get().isFinishing()) {
                    activities.remove(c);
                    c.pause().stop().destroy();
                }
            }
            // Checked only after the queues are drained, so at least one full round runs even when
            // done already holds.
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + what + " within 20 s");
            // Sleeping gives server and player threads time between rounds instead of spinning.
            Thread.sleep(10);
        }
    }

    /** The text of the QR code an ImageView shows, or null. Needs @GraphicsMode(NATIVE). */
    public static String qrText(ImageView view) {
        // Also null when the view has no drawable.
        if (!(view.getDrawable() instanceof BitmapDrawable)) return null;
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // The stride is the width, so rows are packed one after another with no gaps.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
        } catch (ReaderException e) {
            // A picture with no readable QR code gives null instead of an exception.
            return null;
        }
    }

    @Override
    public void close() throws IOException {
        // Activities, then services, are torn down before the database closes, so nothing still
        // using it outlives it.
        for (ActivityController<? extends Activity> c : activities) c.pause().stop().destroy();
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        if (DatabaseHolder.instance != null) DatabaseHolder.instance.closeDatabase();
        tts.stop();
        im.stop();
        // The servers stop in the reverse of their start order.
        chat.stop();
    }
}
