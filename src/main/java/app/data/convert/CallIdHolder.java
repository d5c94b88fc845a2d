/*
 * Holds one call ID string, set at construction and only read afterwards.
 */
package app.data.convert;

public class CallIdHolder {
    private String value;
    public CallIdHolder(String value) { this.value = value; }
    public String getValue() { return value; }
}
