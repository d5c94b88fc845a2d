// Stand-in for org.linphone.core.RegistrationState of the SIP stack (no registry serves it):
// the states of a SIP account's registration that the app reads.
package org.linphone.core;

public enum RegistrationState {
    /**
     * liblinphone also has Progress, Cleared and Failed.
     */
    None, Ok
}
