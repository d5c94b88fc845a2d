// Stand-in for org.linphone.core.Address of the SIP stack (no registry serves it): a SIP address
// such as "Display Name" <sip:user@domain>, parsed into its parts.
package org.linphone.core;

public class Address {
    private final String displayName;
    private final String username;
    private final String domain;

    Address(String displayName, String username, String domain) {
        this.displayName = displayName;
        this.username = username;
        this.domain = domain;
    }

    /** Parses "sip:user@domain", optionally with a display name before "<...>"; null if not SIP. */
    static Address parse(String text) {
        if (text == null) return null;
        String s = text.trim();
        String name = null;
        int open = s.indexOf('<');
        if (open >= 0) {
            int close = s.indexOf('>', open);
            if (close < 0) return null;
            name = s.substring(0, open).trim();
            if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
                name = name.substring(1, name.length() - 1);
            }
            if (name.isEmpty()) name = null;
            s = s.substring(open + 1, close).trim();
        }
        int params = s.indexOf(';');
        // Parameters are dropped and a port stays part of the domain; liblinphone keeps the
        // parameters and gives the port through getPort().
        if (params >= 0) s = s.substring(0, params);
        if (!s.startsWith("sip:") && !s.startsWith("sips:")) return null;
        s = s.substring(s.indexOf(':') + 1);
        int at = s.indexOf('@');
        if (at <= 0 || at == s.length() - 1) return null;
        return new Address(name, s.substring(0, at), s.substring(at + 1));
    }

    public String asStringUriOnly() {
        // Always writes sip:, where liblinphone keeps a sips: scheme.
        return "sip:" + username + "@" + domain;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public String toString() {
        return displayName == null ? asStringUriOnly() : "\"" + displayName + "\" <" + asStringUriOnly() + ">";
    }
}
