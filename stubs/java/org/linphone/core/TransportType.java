// Stand-in for org.linphone.core.TransportType of the SIP stack (no registry serves it).
package org.linphone.core;

public enum TransportType {
    /**
     * liblinphone also has Dtls.
     */
    Udp,
    Tcp,
    Tls
}
