// Stand-in for org.linphone.core.RegistrationState of the SIP stack (no registry serves it).
package org.linphone.core;

public enum RegistrationState {
    None,
    Ok,
    Cleared
}
