/*
 * A singleton with mutable state. Callers set the context and flags through withContext and the
 * setters, then call checkUpdate, which can show a progress dialog. On success it compares the
 * returned versionName with the installed one. It then shows the update dialog at most once or,
 * when tips are on, an up-to-date toast. resetDialogState dismisses both dialogs, re-arms the
 * dialog and drops the context.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSON;
import com.solrerel.voice.projector.tv.R;

/**
 * 版本检查：向 IM 服务器查询最新版本，比当前版本新时弹窗提示。
 * 服务器返回的 data 为 {"versionName":"x.y.z"}。
 */
public class UpdateManager {
    private static final UpdateManager instance = new UpdateManager();

    private Context context;
    private boolean showCheckDialog = false;
    private boolean showTips = false;
    private ProgressDialog checkDialog;
    private AlertDialog updateDialog;
    /**
     * The update dialog is shown once until resetDialogState, so checks on every resume do not
     * show it again.
     */
    private boolean dialogShown = false;

    public static UpdateManager getInstance() {
        return instance;
    }

    public UpdateManager withContext(Context context) {
        this.context = context;
        return this;
    }

    public boolean getShowCheckDialog() {
        return showCheckDialog;
    }

    public void setShowCheckDialog(boolean showCheckDialog) {
        this.showCheckDialog = showCheckDialog;
    }

    public boolean getShowTips() {
        return showTips;
    }

    public void setShowTips(boolean showTips) {
        this.showTips = showTips;
    }

    public void checkUpdate() {
        // The context and tips flag are copied now, so the callback uses the values from the time
        // of the call even if the fields are later changed or reset.
        Context ctx = context;
        boolean tips = showTips;
        if (showCheckDialog) {
            // withContext must be called first; the progress dialog needs a non-null context.
            checkDialog = ProgressDialog.show(ctx, null, ctx.getString(R.string.update_checking));
        }
        WebSocketClient.getInstance()
                .url(ApiConfig.baseUrl + "/app/common/v1/getNewestVersion")
                .execute(new ApiCallback() {
                    @Override
                    public void onSuccess(String text) {
                        dismissCheckDialog();
                        // An empty response leaves newest null, which gives no dialog, only the
                        // toast when tips are on.
                        String newest = TextUtils.isEmpty(text) ? null : JSON.parseObject(text).getString("versionName");
                        String current = BroadcastSender.getVersionName(ctx);
                        // Only a strictly newer version opens the dialog; an equal version takes
                        // the toast branch.
                        if (newest != null && compareVersion(newest, current) > 0) {
                            showUpdateDialog(ctx, newest, current);
                        } else if (tips) {
                            ToastHelper.show(ctx, R.string.update_is_latest);
                        }
                    }

                    @Override
                    public void onFailure(int code, String text) {
                        // A failure dismisses the progress dialog but shows neither the dialog nor
                        // the toast.
                        super.onFailure(code, text);
                        dismissCheckDialog();
                    }
                });
    }

    private void showUpdateDialog(Context ctx, String newest, String current) {
        // Skipped when the dialog has already been shown or the activity is finishing, since a
        // dialog cannot be shown on a finishing window.
        if (dialogShown || (ctx instanceof Activity && ((Activity) ctx).isFinishing())) {
            return;
        }
        dialogShown = true;
        updateDialog = new AlertDialog.Builder(ctx)
                .setTitle(R.string.update_new_version_title)
                .setMessage(ctx.getString(R.string.update_new_version_message, newest, current))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void dismissCheckDialog() {
        if (checkDialog != null) {
            checkDialog.dismiss();
            checkDialog = null;
        }
    }

    /**
     * 关闭显示过的对话框，下次检查可再次提示。
     */
    public void resetDialogState() {
        dismissCheckDialog();
        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }
        dialogShown = false;
        // The context is dropped, so the next check needs withContext again.
        context = null;
    }

    /**
     * 按点分的数字逐段比较，例如 1.10.0 比 1.9.2 新。
     */
    private static int compareVersion(String a, String b) {
        // The regex splits on a literal dot.
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        // Missing parts count as 0, so 1.2 and 1.2.0 compare equal.
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parsePart(x[i]) : 0;
            int q = i < y.length ? parsePart(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int parsePart(String part) {
        // Non-digits are stripped: "2-beta" reads as 2, and a part with no digits such as "rc"
        // reads as 0.
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
