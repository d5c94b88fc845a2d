/*
 * Picks a label for a SIP address: the display name when set, otherwise the username.
 */
package app.contacts;

import org.linphone.core.Address;

/** The name to show for a SIP address that matches no contact. */
public final class AddressNames {
    private AddressNames() {
    }

    /** The address's display name, or its user part when it has none. */
    public static String getDisplayName(Address address) {
        if (address == null) {
            return null;
        }
        String name = address.getDisplayName();
        // An empty display name counts as missing, so "" falls through to the username.
        return name != null && !name.isEmpty() ? name : address.getUsername();
    }
}
