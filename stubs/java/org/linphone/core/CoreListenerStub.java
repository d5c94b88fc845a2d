// Stand-in for org.linphone.core.CoreListenerStub of the SIP stack (no registry serves it): the
// listener that a Core tells of each call's state change.
package org.linphone.core;

public class CoreListenerStub {
    /**
     * liblinphone's listener also has other callbacks, such as onRegistrationStateChanged.
     */
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
    }
}
