/*
 * Checked exception base that offers a message-only constructor and a message-with-cause
 * constructor.
 */
package app.core;

/**
 * Base class of the app's library exceptions.
 */
public class BaseException extends Exception {
    public BaseException(String message) {
        super(message);
    }

    public BaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
