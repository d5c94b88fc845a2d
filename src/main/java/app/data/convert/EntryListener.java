/*
 * Callback contract that hands the selected Contact to its implementer.
 */
package app.data.convert;

import app.calls.Contact;

public interface EntryListener {

	void onEntrySelected(Contact contact);
}
