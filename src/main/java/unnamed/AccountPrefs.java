/*
 * Keeps the signed-in session in a private SharedPreferences file: the account JSON, token, user
 * id, device id, chat server address and port, and the API host. One lazily created shared
 * instance owns a single Editor, and every setter reuses it and commits at once. saveAccount
 * spreads a login result over the individual setters. handleTokenExpired shows a toast, stops the
 * network service, closes the database, wipes the session keys and opens the QR login screen.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.solrerel.voice.projector.application.VFApplication;
import com.solrerel.voice.projector.entity.Account;
import com.solrerel.voice.projector.service.NetWorkerService;
import com.solrerel.voice.projector.tv.R;
import com.solrerel.voice.projector.ui.QRCodeLoginActivity;

public class AccountPrefs {
    /**
     * The lint warning is suppressed because the editor is created once here and each setter
     * commits it later, not this constructor.
     */
    @SuppressLint({"CommitPrefEdits"})
    public AccountPrefs() {
        this.prefs = VFApplication.Companion.getApplication()
                .getSharedPreferences("vf_account", Context.MODE_PRIVATE);
        this.editor = prefs.edit();
    }

    public final SharedPreferences prefs;
    public final SharedPreferences.Editor editor;
    /**
     * Volatile so that the double-checked lock in getInstance hands other threads a fully
     * constructed instance.
     */
    public volatile static AccountPrefs instance;

    public static AccountPrefs getInstance() {
        if (instance == null) {
            synchronized (AccountPrefs.class) {
                if (instance == null) {
                    instance = new AccountPrefs();
                }
            }
        }

        return instance;
    }

    public void clearSession() {
        // Passing a null string removes the key, so getToken falls back to "" and getAccount
        // returns null. The user id becomes -1, the same value getUserId returns when the key is
        // absent. The device id, chat server and API host are left as they are.
        editor.putString("key_token", null);
        editor.putLong("key_user_id", -1L);
        editor.putString("key_account", null);
        editor.commit();
    }

    public Account getAccount() {
        String json = prefs.getString("key_account", null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return JsonUtils.fromJson(json, Account.class);
    }

    public String getApiServerHost() {
        return prefs.getString("key_api_server_host", "server.example");
    }

    public String getChatServerAddress() {
        return prefs.getString("key_chat_server_address", "");
    }

    public String getChatServerPort() {
        return prefs.getString("key_chat_server_port", "");
    }

    public long getDeviceId() {
        return prefs.getLong("key_device_id", -1L);
    }

    public String getToken() {
        return prefs.getString("key_token", "");
    }

    public long getUserId() {
        return prefs.getLong("key_user_id", -1L);
    }

    public void saveAccount(Account account) {
        // Each setter commits on its own, so this runs six synchronous writes in this order rather
        // than one batch. account must be non-null because its getters are called directly.
        setAccountJson(JsonUtils.toJSONString(account));
        setToken(account.getToken());
        setUserId(account.getUid());
        setDeviceId(account.getDevid());
        setChatServerAddress(account.getTcpUrl());
        setChatServerPort(account.getTcpPort());
    }

    public void setAccountJson(String json) {
        editor.putString("key_account", json);
        editor.commit();
    }

    public void setApiServerHost(String host) {
        editor.putString("key_api_server_host", host);
        editor.commit();
    }

    public void setChatServerAddress(String address) {
        editor.putString("key_chat_server_address", address);
        editor.commit();
    }

    public void setChatServerPort(String port) {
        editor.putString("key_chat_server_port", port);
        editor.commit();
    }

    public void setDeviceId(long deviceId) {
        editor.putLong("key_device_id", deviceId);
        editor.commit();
    }

    public void setToken(String token) {
        editor.putString("key_token", token);
        editor.commit();
    }

    public void setUserId(long userId) {
        editor.putLong("key_user_id", userId);
        editor.commit();
    }

    /**
     * otherLoginJson is optional JSON about the other login; when present, its time, device, IP
     * and location are logged.
     */
    public void handleTokenExpired(String otherLoginJson) {
        Context context = VFApplication.Companion.getApplication().getApplicationContext();
        ToastHelper.show(context, R.string.token_expired);
        if (!TextUtils.isEmpty(otherLoginJson)) {
            JSONObject jsonObject = JsonUtils.parseObject(otherLoginJson);
            String deviceName = jsonObject.getString("deviceName");
            String location = jsonObject.getString("location");
            AppLogger.info(String.format("你的示例帐号于%s在设备%s上登录，IP地址为%s，登录地址为%s。如果这不是你的操作，你的登录密码已泄露，请尽快修改", jsonObject.getString("loginTime"), deviceName, jsonObject.getString("ip"), location));
        }
        // The network service is stopped and the database closed before the session keys are
        // cleared. Clearing happens even when the login screen is already showing.
        NetWorkerService.stopNetService(context);
        DatabaseHolder.getInstance().closeDatabase();
        AccountPrefs.getInstance().clearSession();
        // If the QR login screen is already on top, this returns without starting another instance
        // of it.
        if (VFApplication.Companion.getApplication().isTopActivity(QRCodeLoginActivity.class)) return;
        Intent intent = new Intent(context, QRCodeLoginActivity.class);
        // NEW_TASK is required to start an activity from the application context. CLEAR_TASK
        // removes the existing task, so back navigation cannot return to earlier screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

}
