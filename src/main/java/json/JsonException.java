/*
 * A checked exception that takes both the cause and the cause's message as its own.
 */
package json;

/**
 * A JSON text that does not parse, or a key or index that is missing or of another type.
 */
public class JsonException extends Exception {

    public JsonException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
