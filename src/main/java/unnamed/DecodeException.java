/*
 * A runtime exception for decode failures that carries a message and, optionally, the underlying
 * cause.
 */
package unnamed;

public class DecodeException extends AppRuntimeException {
    public DecodeException(String detailMessage) {
        super(detailMessage);
    }

    public DecodeException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
