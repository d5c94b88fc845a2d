// Stand-in for org.linphone.core.Reason of the SIP stack (no registry serves it): why a call was
// refused or failed, as the app reads it.
package org.linphone.core;

public enum Reason {
    /**
     * liblinphone has many more reasons, such as NoResponse and Forbidden.
     */
    None,
    Declined,
    NotFound,
    NotAcceptable,
    Busy
}
