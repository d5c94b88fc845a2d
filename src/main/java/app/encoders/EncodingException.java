/*
 * An IOException, so encoding failures pass through the same throws clauses.
 */
package app.encoders;

import java.io.IOException;

/**
 * Thrown when an object can't be encoded.
 */
public class EncodingException extends IOException {
    public EncodingException(String message) {
        super(message);
    }
}
