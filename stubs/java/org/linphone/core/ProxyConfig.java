// Stand-in for org.linphone.core.ProxyConfig of the SIP stack (no registry serves it): one SIP
// account of a Core. A change to the register flag made between edit() and done() takes effect at
// done(). No network is reached, so a refresh sends nothing.
package org.linphone.core;

public class ProxyConfig {
    private Address identityAddress;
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

    public void done() {
        if (!editing) return;
        editing = false;
        registerEnabled = pendingRegister;
    }

    public void refreshRegister() {
    }
}
