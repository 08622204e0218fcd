/*
 * Only onSuccess must be overridden; by default onLoading does nothing and onFailure only logs a
 * warning.
 */
package unnamed;

/**
 * Result of one API request, called on the main thread. onSuccess gets the `data` of the server's
 * {"rescode":100,"data":...} envelope as text; any other rescode or an HTTP/IO error goes to
 * onFailure. No text is ever null.
 */
public abstract class ApiCallback {
    public void onLoading() {
    }

    public abstract void onSuccess(String text);

    public void onFailure(int code, String text) {
        AppLogger.warn("请求失败：" + code + " " + text);
    }
}
