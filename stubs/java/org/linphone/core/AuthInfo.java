// Stand-in for org.linphone.core.AuthInfo of the SIP stack (no registry serves it): the
// credentials a Core keeps for registering and calling.
package org.linphone.core;

public class AuthInfo {
    private final String username;
    private final String password;
    private final String domain;

    /**
     * Carries no user id, ha1 or realm, which liblinphone's AuthInfo also has.
     */
    public AuthInfo(String username, String password, String domain) {
        this.username = username;
        this.password = password;
        this.domain = domain;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }
}
