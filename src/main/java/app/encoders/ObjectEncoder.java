package app.encoders;

/**
 * Encodes an object as a JSON object, adding its fields to the context.
 */
public interface ObjectEncoder<T> extends ContextEncoder<T, ObjectEncoderContext> {
}
