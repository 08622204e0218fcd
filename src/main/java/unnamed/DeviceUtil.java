/*
 * Builds the identity this device reports. getDeviceUUID turns ANDROID_ID into a name-based UUID.
 * getDevice puts that UUID into a new Device on each call, together with the OS release, the app
 * version name, the maker and model, and the default language.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.solrerel.voice.projector.entity.Device;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * 设备信息：本机的 UUID 与登录时上报的 Device。
 */
public final class DeviceUtil {

    /**
     * 由 ANDROID_ID 生成的 UUID，同一设备上保持不变。
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceUUID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // String.valueOf turns a null ANDROID_ID into the text "null", so this line never fails on
        // null. UUID.nameUUIDFromBytes is deterministic, so the same id always gives the same UUID
        // string.
        return UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static Device getDevice(Context context) {
        Device device = new Device();
        device.devUUID = getDeviceUUID(context);
        device.osVer = Build.VERSION.RELEASE;
        device.fwVer = BroadcastSender.getVersionName(context);
        // Maker and model are joined by a single space into one text field.
        device.ext = Build.MANUFACTURER + " " + Build.MODEL;
        device.devLanguage = Locale.getDefault().getLanguage();
        return device;
    }
}
