package app.encoderconfig;

import app.encoders.ObjectEncoder;

/**
 * A builder that object encoders can be registered with.
 */
public interface Configurable<B> {
    <T> B registerObjectEncoder(Class<T> type, ObjectEncoder<? super T> encoder);
}
