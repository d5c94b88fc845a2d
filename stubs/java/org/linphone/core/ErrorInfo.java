// Stand-in for org.linphone.core.ErrorInfo of the SIP stack (no registry serves it): the reason a
// call failed or was ended by the other side.
package org.linphone.core;

public class ErrorInfo {
    /**
     * Carries only a reason; liblinphone's also gives the SIP status code and phrase.
     */
    private Reason reason = Reason.None;

    public Reason getReason() {
        return reason;
    }

    void setReason(Reason reason) {
        this.reason = reason;
    }
}
