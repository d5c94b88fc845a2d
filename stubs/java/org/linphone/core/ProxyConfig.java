// Stand-in for org.linphone.core.ProxyConfig of the SIP stack (no registry serves it): one SIP
// account of a Core. Changes made between edit() and done() take effect at done(); registration
// follows the register flag and refreshRegister(). No network is reached.
package org.linphone.core;

public class ProxyConfig {
    private Address identityAddress;
    private String serverAddr;
    private int expires = 3600;
    private boolean registerEnabled;
    private boolean pendingRegister;
    private boolean editing;
    private RegistrationState state = RegistrationState.None;
    private int refreshCount;

    ProxyConfig() {
    }

    public void setIdentityAddress(Address identityAddress) {
        this.identityAddress = identityAddress;
    }

    public Address getIdentityAddress() {
        return identityAddress;
    }

    public void setServerAddr(String serverAddr) {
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
            applyRegistration();
        }
    }

    public boolean registerEnabled() {
        return registerEnabled;
    }

    public void done() {
        if (!editing) return;
        editing = false;
        registerEnabled = pendingRegister;
        applyRegistration();
    }

    /** Registers again when registration is on; counted, as each refresh is a new REGISTER. */
    public void refreshRegister() {
        if (registerEnabled) {
            refreshCount++;
            state = RegistrationState.Ok;
        }
    }

    public int getRefreshCount() {
        return refreshCount;
    }

    public RegistrationState getState() {
        return state;
    }

    void unregister() {
        if (state == RegistrationState.Ok) state = RegistrationState.Cleared;
    }

    private void applyRegistration() {
        if (registerEnabled) {
            state = RegistrationState.Ok;
        } else {
            unregister();
        }
    }
}
