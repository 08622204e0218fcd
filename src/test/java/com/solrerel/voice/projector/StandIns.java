package com.solrerel.voice.projector;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solrerel.voice.projector.entity.Account;
import com.solrerel.voice.stubs.ChatStandIn;
import com.solrerel.voice.stubs.ImStandIn;
import com.solrerel.voice.stubs.StandInData;
import com.solrerel.voice.stubs.TtsStandIn;

import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import unnamed.AccountPrefs;
import unnamed.ApiConfig;
import unnamed.DatabaseHolder;
import unnamed.DeviceUtil;
import unnamed.JsonUtils;
import unnamed.TestRig;

/** Chat, IM and TTS stand-ins with the app's settings pointed at them (127.0.0.1); close() stops them. */
public final class StandIns implements Closeable {
    public final StandInData data = StandInData.load();
    public final ChatStandIn chat = new ChatStandIn(data);
    public final TtsStandIn tts = new TtsStandIn();
    public final ImStandIn im;

    public StandIns() throws IOException {
        TestRig.reset();
        chat.start(0);
        im = new ImStandIn(data, chat.getPort());
        im.start();
        tts.start(0);
        ApiConfig.setHost("127.0.0.1");
        AccountPrefs.getInstance().editor.putString("key_tts_server_url", tts.url()).commit();
    }

    /** The seed's account logged in on this device and stored as the QR login stores it. */
    public Account logIn() {
        String uuid = DeviceUtil.getDeviceUUID(RuntimeEnvironment.getApplication());
        Account account = JsonUtils.fromJson(im.loginUser(data.accountUid, uuid).toJSONString(), Account.class);
        AccountPrefs.getInstance().saveAccount(account);
        return account;
    }

    /** Runs the main looper's due work until done holds, or fails after 20 s. */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + what + " within 20 s");
            Thread.sleep(10);
        }
    }

    @Override
    public void close() throws IOException {
        if (DatabaseHolder.instance != null) DatabaseHolder.instance.closeDatabase();
        tts.stop();
        im.stop();
        chat.stop();
    }
}
