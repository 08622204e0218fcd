/*
 * A checked exception that may carry a message; because it is checked, callers must catch it or
 * declare it.
 */
package unnamed;

public final class AppException extends Exception {
    public AppException() {
    }

    public AppException(String message) {
        super(message);
    }
}
