// Stand-in for org.linphone.core.PayloadType of the SIP stack (no registry serves it): one codec
// that the core offers, which can be switched on or off.
package org.linphone.core;

public class PayloadType {
    private final String mimeType;
    private final int clockRate;
    private final int channels;
    private boolean enabled = true;

    PayloadType(String mimeType, int clockRate, int channels) {
        this.mimeType = mimeType;
        this.clockRate = clockRate;
        this.channels = channels;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getClockRate() {
        return clockRate;
    }

    public int getChannels() {
        return channels;
    }

    public void enable(boolean enabled) {
        // Only the flag changes; liblinphone also stops offering a disabled codec.
        this.enabled = enabled;
    }

    public boolean enabled() {
        return enabled;
    }
}
