/*
 * An immutable record of an SMS number with its destination, carrier and MMS support; the number
 * counts as enabled when its destination is not empty.
 */
package app.calls;

/**
 * One of the user's SMS numbers (smsnumber read): the number, how it is routed and whether it
 * can send MMS.
 */
public class AccountInfo {

    private final String number;
    private final String dest;
    private final String carrier;
    private final boolean mmsSupported;

    public AccountInfo(String number, String application, String domain, String dest, String carrier,
                       boolean mmsSupported, boolean groupMmsSupported) {
        this.number = number;
        this.dest = dest;
        this.carrier = carrier;
        this.mmsSupported = mmsSupported;
    }

    public String getNumber() {
        return number;
    }

    /** The number as an SMS address, for session ids and participant matching. */
    public String getAddress() {
        // Returns the raw number, the same value as getNumber, so addresses match numbers exactly
        // as stored.
        return number;
    }

    public String getCarrier() {
        return carrier;
    }

    public boolean isMmsSupported() {
        return mmsSupported;
    }

    /** A number with no destination is not routed to anyone, so it is out of service. */
    public boolean isEnabled() {
        // For example, a number whose dest is "" or null reports false, whatever its carrier or
        // MMS support.
        return dest != null && !dest.isEmpty();
    }
}
