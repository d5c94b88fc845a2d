// Stand-in for org.linphone.core.CallLog of the SIP stack (no registry serves it): the record a
// Core keeps of each call, its status written when the call ends.
package org.linphone.core;

import java.util.Date;

public class CallLog {
    private final String callId;
    private final boolean incoming;
    private final Address remoteAddress;
    private final long startDate = System.currentTimeMillis();
    private long answeredDate;
    private long endDate;
    private Call.Status status = Call.Status.Success;

    CallLog(String callId, boolean incoming, Address remoteAddress) {
        this.callId = callId;
        this.incoming = incoming;
        this.remoteAddress = remoteAddress;
    }

    public String getCallId() {
        return callId;
    }

    public Call.Status getStatus() {
        return status;
    }

    /** Seconds from answer to end; 0 for a call never answered. */
    private int duration() {
        // Private here; liblinphone gives the duration through getDuration().
        if (answeredDate == 0) return 0;
        long end = endDate != 0 ? endDate : System.currentTimeMillis();
        return (int) ((end - answeredDate) / 1000);
    }

    public String toStr() {
        // Builds a layout of its own, not the text that liblinphone's toStr() gives.
        return "Call id: " + callId + "\nDirection: " + (incoming ? "incoming" : "outgoing")
                + "\nRemote: " + remoteAddress.asStringUriOnly() + "\nStatus: " + status
                + "\nStart: " + new Date(startDate) + "\nDuration: " + duration() + " s";
    }

    void answered() {
        answeredDate = System.currentTimeMillis();
    }

    boolean wasAnswered() {
        return answeredDate != 0;
    }

    void ended(Call.Status status) {
        this.status = status;
        endDate = System.currentTimeMillis();
    }
}
