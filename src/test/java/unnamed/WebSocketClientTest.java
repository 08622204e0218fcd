/*
 * Exercises the WebSocketClient request builder against a MockWebServer. Four queued responses and
 * a final shutdown cover each outcome of the response envelope: success with data, success without
 * data, a rescode other than 100, an HTTP error, and no server at all. post blocks the test thread
 * and pumps the main looper, because the callbacks must run on the main thread and would otherwise
 * never be delivered.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class WebSocketClientTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /** Posts to url and returns "ok:data" or "fail:code:text", asserting the callback ran on the main thread. */
    private static String post(String url) throws InterruptedException {
        // A one-element array lets the anonymous callback store its result; null means no callback
        // has run yet.
        String[] result = new String[1];
        WebSocketClient.getInstance().url(url).addParam("friendUserId", 10002).execute(new ApiCallback() {
            @Override
            public void onSuccess(String text) {
                assertTrue(Looper.getMainLooper().isCurrentThread());
                result[0] = "ok:" + text;
            }

            @Override
            public void onFailure(int code, String text) {
                assertTrue(Looper.getMainLooper().isCurrentThread());
                result[0] = "fail:" + code + ":" + text;
            }
        });
        // Polls for up to 10 s and idles the main looper each round so posted callbacks run; on
        // timeout it returns null, so the assertion that follows fails.
        long end = System.currentTimeMillis() + 10_000;
        while (result[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    // rescode 100 gives the data (never null); another rescode, an HTTP error or no server is a failure
    @Test
    public void envelopeDecidesSuccessOrFailure() throws Exception {
        // Set before any request, so the token header can be checked on the first recorded
        // request.
        AccountPrefs.getInstance().setToken("tok");
        String denied = "{\"rescode\":102,\"msg\":\"token invalid\"}";
        // MockWebServer serves queued responses in order, one for each post below.
        server.enqueue(new MockResponse().setBody("{\"rescode\":100,\"data\":{\"uid\":1}}"));
        server.enqueue(new MockResponse().setBody("{\"rescode\":100}"));
        server.enqueue(new MockResponse().setBody(denied));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("down"));
        server.start();
        String url = server.url("/app/user/v1/getUser").toString();

        assertEquals("ok:{\"uid\":1}", post(url));
        // takeRequest returns the earliest recorded request, the one made by the first post.
        RecordedRequest request = server.takeRequest();
        assertEquals("tok", request.getHeader("token"));
        // addParam is sent as a form-encoded body.
        assertEquals("friendUserId=10002", request.getBody().readUtf8());
        // rescode 100 with no data gives an empty string, not null.
        assertEquals("ok:", post(url));
        // On a rescode failure the callback receives the whole response body as its text.
        assertEquals("fail:102:" + denied, post(url));
        assertEquals("fail:500:down", post(url));
        server.shutdown();
        // With the server shut down the connection fails, which is reported with code −1.
        assertTrue(post(url).startsWith("fail:-1:"));
    }
}
