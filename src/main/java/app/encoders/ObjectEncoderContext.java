package app.encoders;

import java.io.IOException;

/**
 * The JSON object an ObjectEncoder writes into.
 */
public interface ObjectEncoderContext {
    /**
     * Adds a field; the value is encoded by the encoder registered for its type.
     */
    ObjectEncoderContext add(String name, Object value) throws IOException;
}
