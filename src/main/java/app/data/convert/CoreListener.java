/*
 * Callback handed a Contact on each core update.
 */
package app.data.convert;

import app.calls.Contact;

public interface CoreListener {
    void onCoreUpdate(Contact contact);
}
