/*
 * Holds the lists for the contacts tab and the contact shown on the details screens. Phone
 * contacts live in a Room table. Writes to that table run in order on a single background thread,
 * and the table's LiveData refreshes by itself afterwards. The server, shared and saved lists are
 * set together by updateContacts, which also builds the combined "all" list and the residential
 * list. The residential list uses the phone contacts loaded at that moment. The LiveData setters
 * use setValue, so they must be called on the main thread.
 */
package viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.lanralin.snapmobileandroid.data.ContactRoomDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.calls.Contact;
import app.calls.LocalContact;
import app.calls.ServerContact;
import app.dao.ContactDao;

/**
 * The contacts tab's lists and the contact on the details screen. The phone's contacts are kept
 * in the contact database (the tab shows what it holds); the server lists come from
 * updateContacts: "all" joins the user's, the shared and the saved contacts, and the residential
 * list (for domains with chat) joins the saved contacts with the phone's.
 */
public class ContactViewModel extends AndroidViewModel {

    private final ContactRoomDatabase database;
    private final ContactDao dao;
    /**
     * Taken once from the DAO; Room refreshes it after each write, and it is null until the first
     * load finishes.
     */
    private final LiveData<List<LocalContact>> phoneContacts;
    private final MutableLiveData<ArrayList<Contact>> serverContacts = new MutableLiveData<>();
    private final MutableLiveData<ArrayList<Contact>> sharedContacts = new MutableLiveData<>();
    private final MutableLiveData<ArrayList<Contact>> savedContacts = new MutableLiveData<>();
    private final MutableLiveData<ArrayList<Contact>> allContacts = new MutableLiveData<>();
    private final MutableLiveData<ArrayList<Contact>> residentialContacts = new MutableLiveData<>();
    /**
     * Starts at 0, so the first contact type is selected until the screen sets another.
     */
    private final MutableLiveData<Integer> selectedType = new MutableLiveData<>(0);
    /**
     * Starts as an empty map; saveScrollPositions replaces the whole map rather than merging into
     * it.
     */
    private final MutableLiveData<Map<Integer, Integer>> scrollPositions = new MutableLiveData<Map<Integer, Integer>>(new HashMap<Integer, Integer>());
    private final MutableLiveData<Contact> contact = new MutableLiveData<>();
    /**
     * One background thread, so writes are applied in the order they were requested: a clear
     * requested after a replace runs after it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public ContactViewModel(@NonNull Application application) {
        super(application);
        database = ContactRoomDatabase.getInstance(application);
        dao = database.contactDao();
        phoneContacts = dao.getAll();
    }

    public LiveData<List<LocalContact>> getPhoneContacts() { return phoneContacts; }

    public LiveData<ArrayList<Contact>> getServerContacts() { return serverContacts; }

    public LiveData<ArrayList<Contact>> getSharedContacts() { return sharedContacts; }

    public LiveData<ArrayList<Contact>> getSavedContacts() { return savedContacts; }

    public LiveData<ArrayList<Contact>> getAllContacts() { return allContacts; }

    public LiveData<ArrayList<Contact>> getResidentialContacts() { return residentialContacts; }

    public LiveData<Integer> getSelectedType() { return selectedType; }

    public void setSelectedType(int type) { selectedType.setValue(type); }

    public LiveData<Map<Integer, Integer>> getScrollPositions() { return scrollPositions; }

    public void saveScrollPositions(Map<Integer, Integer> positions) { scrollPositions.setValue(positions); }

    public void addPhoneContact(final LocalContact phoneContact) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                dao.insert(phoneContact);
            }
        });
    }

    /** Stores the phone's contacts in place of the stored ones, unless they are the same. */
    public void setPhoneContacts(ArrayList<Contact> contacts) {
        // Compared with the list currently loaded; while nothing has loaded yet (null), the
        // contacts are always written.
        if (contacts.equals(phoneContacts.getValue())) return;
        // The copy is made on the calling thread, so later changes to the caller's list do not
        // reach the write.
        final ArrayList<Contact> copy = new ArrayList<>(contacts);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Done in one transaction, so observers never see the empty table between the
                // clear and the inserts.
                database.runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        dao.clear();
                        for (Contact c : copy) {
                            // Only LocalContact entries are stored; any other kind of contact in
                            // the list is skipped.
                            if (c instanceof LocalContact) dao.insert((LocalContact) c);
                        }
                    }
                });
            }
        });
    }

    public void clearPhoneContacts() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                dao.clear();
            }
        });
    }

    public void updateContacts(ArrayList<Contact> server, ArrayList<Contact> shared, ArrayList<Contact> saved) {
        serverContacts.setValue(server);
        sharedContacts.setValue(shared);
        savedContacts.setValue(saved);
        // The order is server, then shared, then saved: 3, 2 and 1 contacts give a list of 6 in
        // that order.
        ArrayList<Contact> all = new ArrayList<>(server);
        all.addAll(shared);
        all.addAll(saved);
        allContacts.setValue(all);
        ArrayList<Contact> residential = new ArrayList<>(saved);
        // Phone contacts not yet loaded are left out, and they are not added later until
        // updateContacts is called again.
        if (phoneContacts.getValue() != null) residential.addAll(phoneContacts.getValue());
        residentialContacts.setValue(residential);
    }

    /** The contact that the details screens show; an edit sets it again, so they redraw. */
    public LiveData<Contact> getContact() { return contact; }

    /**
     * selectContact, setContact and update all store the given contact the same way.
     */
    public void selectContact(Contact selected) { contact.setValue(selected); }

    public void setContact(Contact selected) { contact.setValue(selected); }

    public void update(ServerContact edited) { contact.setValue(edited); }
}
