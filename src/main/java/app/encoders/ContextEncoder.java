/*
 * The common shape of object and value encoders: a value is encoded by writing through a context.
 */
package app.encoders;

import java.io.IOException;

/**
 * Encodes a value through a context: a JSON object's fields or a single JSON value. The context
 * is a type parameter, so that a raw encoder declares encode(Object, Object).
 */
public interface ContextEncoder<T, C> {
    void encode(T value, C context) throws IOException;
}
