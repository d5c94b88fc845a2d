/*
 * Callback that receives a single int value.
 */
package app.data.convert;

public interface IntListener {
    void onIntValue(int val);
}
