package lazy;

/**
 * A value that is only made when first asked for.
 */
public interface Lazy<T> {
    T get();
}
