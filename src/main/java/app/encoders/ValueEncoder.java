package app.encoders;

/**
 * Encodes a value as a single JSON value through a ValueWriter.
 */
public interface ValueEncoder<T> extends ContextEncoder<T, ValueWriter> {
}
