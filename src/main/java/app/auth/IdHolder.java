/*
 * A mutable int box that a callee writes for its caller to read.
 */
package app.auth;

/**
 * Carries a value out of a call: the HTTP status code of an ApiManager request.
 */
public class IdHolder {

    public int value;

    public IdHolder(int value) {
        this.value = value;
    }
}
