/*
 * The entry point that turns an object into JSON text, streamed or returned.
 */
package app.encoders;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes an object as JSON, to a Writer or to a String.
 */
public interface Encoder {
    void encode(Object object, Writer writer) throws IOException;

    String encodeToString(Object object);
}
