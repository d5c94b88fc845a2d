// Stand-in for org.linphone.core.ProxyConfig of the SIP stack (no registry serves it): one SIP
// account of a Core: its identity, registration server ("sip:host[:port];transport=...") and
// expiry. A change to the register flag made between edit() and done() takes effect at
// done(). No network is reached, so a refresh sends nothing and an enabled registration is
// at once in state Ok.
package org.linphone.core;

public class ProxyConfig {
    private Address identityAddress;
    private String serverAddr;
    private int expires = 3600;
    private boolean registerEnabled;
    private boolean pendingRegister;
    private boolean editing;

    ProxyConfig() {
    }

    public void setIdentityAddress(Address identityAddress) {
        this.identityAddress = identityAddress;
    }

    public Address getIdentityAddress() {
        return identityAddress;
    }

    public void setServerAddr(String serverAddr) {
        // Any text is kept; liblinphone returns -1 for text that is not an address.
        this.serverAddr = serverAddr;
    }

    public String getServerAddr() {
        return serverAddr;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    public int getExpires() {
        return expires;
    }

    public void edit() {
        editing = true;
        pendingRegister = registerEnabled;
    }

    public void enableRegister(boolean enable) {
        if (editing) {
            pendingRegister = enable;
        } else {
            registerEnabled = enable;
        }
    }

    public boolean registerEnabled() {
        return registerEnabled;
    }

    public RegistrationState getState() {
        // Turning registration off gives None here, where liblinphone reports Cleared.
        return registerEnabled ? RegistrationState.Ok : RegistrationState.None;
    }

    public void done() {
        if (!editing) return;
        editing = false;
        registerEnabled = pendingRegister;
    }

    public void refreshRegister() {
    }
}
