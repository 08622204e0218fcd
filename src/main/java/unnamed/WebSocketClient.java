/*
 * Chains a URL and form fields into one POST, or opens a web socket to that URL. execute() posts
 * onLoading, sends the form with the stored token on the shared OkHttpClient, and delivers the
 * outcome on the main thread. A reply with rescode 100 goes to onSuccess with its data. Anything
 * else goes to onFailure with the HTTP code, the rescode, or -1 for an I/O or parse error. Calls
 * cancelled through bindLifecycle report nothing.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Builder of one API request (a form POST carrying the login token as header "token") or of one
 * web socket. getInstance() returns a fresh builder each time.
 */
public class WebSocketClient {
    /**
     * One client shared by every builder, so all requests and sockets use the same connection pool
     * and dispatcher threads.
     */
    public static final OkHttpClient client = new OkHttpClient();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public String url;
    public final FormBody.Builder form = new FormBody.Builder();
    /**
     * Set by execute() and read by the lifecycle observer; it stays null until execute() runs, so
     * a destroy before that cancels nothing.
     */
    public Call call;

    public static WebSocketClient getInstance() {
        return new WebSocketClient();
    }

    public WebSocketClient url(String url) {
        this.url = url;
        return this;
    }

    public WebSocketClient addParam(String key, Object value) {
        // Every value goes through String.valueOf, so a null is sent as the text "null" and
        // numbers as decimal text.
        form.add(key, String.valueOf(value));
        return this;
    }

    /**
     * The request is cancelled, and its callback dropped, once the activity is destroyed.
     */
    public WebSocketClient bindLifecycle(FragmentActivity activity) {
        activity.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY && call != null) call.cancel();
        });
        return this;
    }

    public void execute(ApiCallback callback) {
        // Posted rather than called, so onLoading runs on the main thread ahead of the result
        // callback, which is posted later to the same handler.
        mainHandler.post(callback::onLoading);
        Request.Builder builder = new Request.Builder().url(url).post(form.build());
        String token = AccountPrefs.getInstance().getToken();
        if (!TextUtils.isEmpty(token)) builder.header("token", token);
        call = client.newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Cancelling also ends in onFailure, so the isCanceled check keeps a cancelled
                // call from reaching the callback.
                if (!call.isCanceled()) mainHandler.post(() -> callback.onFailure(-1, String.valueOf(e.getMessage())));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (call.isCanceled()) return;
                    // Read before the status check so that an HTTP error hands its body to
                    // onFailure.
                    String body = response.body().string();
                    if (!response.isSuccessful()) {
                        mainHandler.post(() -> callback.onFailure(response.code(), body));
                        return;
                    }
                    // 服务器的返回格式：{"rescode":100,"data":...}
                    JSONObject json = JsonUtils.parseObject(body);
                    int rescode = json.getIntValue("rescode");
                    String data = json.getString("data");
                    if (rescode == 100) {
                        // A reply without data gives onSuccess an empty string instead of null.
                        mainHandler.post(() -> callback.onSuccess(data == null ? "" : data));
                    } else {
                        mainHandler.post(() -> callback.onFailure(rescode, body));
                    }
                } catch (Exception e) {
                    mainHandler.post(() -> callback.onFailure(-1, String.valueOf(e.getMessage())));
                } finally {
                    // Runs on every path, including the early return for a cancelled call, so the
                    // response is always released.
                    response.close();
                }
            }
        });
    }

    public WebSocket connect(WebSocketListener listener) {
        // A plain GET upgrade to url; the form fields and the token header are not part of this
        // request.
        return client.newWebSocket(new Request.Builder().url(url).build(), listener);
    }
}
