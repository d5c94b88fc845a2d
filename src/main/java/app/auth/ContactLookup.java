/*
 * Finds the Contact for a number by trying each static contact list in a fixed order and returning
 * the first match, or null when none matches. The four public lookup methods all go through
 * findContact. loadContacts fills LocalContact.contacts from the Room database by observing the
 * stored query once on the main thread.
 */
package app.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.lanralin.snapmobileandroid.data.ContactRoomDatabase;

import java.util.ArrayList;
import java.util.List;

import app.calls.Contact;
import app.calls.LocalContact;
import app.calls.ServerContact;

/**
 * Finds the contact for a number or extension across the contact lists: the user's server
 * contacts, then the shared and other server contacts, then the phone's contacts.
 */
public class ContactLookup {

    public static Contact findContact(String number) {
        // The order matters: a number held in several lists resolves to the first list that has
        // it, so the user's server contacts win over the phone's.
        Contact contact = ServerContact.findByNumber(number);
        if (contact == null) contact = ServerContact.findShared(number);
        if (contact == null) contact = ServerContact.findOther(number);
        if (contact == null) contact = LocalContact.findContact(number);
        return contact;
    }

    public static Contact find(String number) {
        return findContact(number);
    }

    public static Contact findByNumber(String number) {
        return findContact(number);
    }

    public static Contact lookup(String number) {
        return findContact(number);
    }

    /**
     * Fills the phone contacts from the ones stored in the contact database, for screens that
     * open before the contacts tab has read the address book (such as an incoming call).
     */
    public static void loadContacts(Context context) {
        final LiveData<List<LocalContact>> stored = ContactRoomDatabase.getInstance(context).contactDao().getAll();
        // observeForever must be called on the main thread, so the observer is registered through
        // a main-looper Handler even when loadContacts runs elsewhere.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                stored.observeForever(new Observer<List<LocalContact>>() {
                    @Override
                    public void onChanged(List<LocalContact> contacts) {
                        // The observer removes itself on the first delivery, so later database
                        // changes do not overwrite the list.
                        stored.removeObserver(this);
                        // Only a null or empty list is filled, so contacts already read from the
                        // address book are kept.
                        if (contacts != null && (LocalContact.contacts == null || LocalContact.contacts.isEmpty())) {
                            LocalContact.contacts = new ArrayList<Contact>(contacts);
                        }
                    }
                });
            }
        });
    }
}
