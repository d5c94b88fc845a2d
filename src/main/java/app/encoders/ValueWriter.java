/*
 * The primitive output used by value encoders: quoted strings and booleans.
 */
package app.encoders;

import java.io.IOException;

/**
 * Writes one JSON value.
 */
public interface ValueWriter {
    void writeString(String value) throws IOException;

    void writeBoolean(boolean value) throws IOException;
}
