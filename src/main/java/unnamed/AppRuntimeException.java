/*
 * Unchecked exception type whose three constructors pass an optional message and cause straight to
 * RuntimeException.
 */
package unnamed;

public class AppRuntimeException extends RuntimeException {

    public AppRuntimeException() {
        super();
    }

    public AppRuntimeException(String detailMessage) {
        super(detailMessage);
    }

    public AppRuntimeException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
