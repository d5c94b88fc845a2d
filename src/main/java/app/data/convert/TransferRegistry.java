/*
 * Keeps one process-wide set of CallInfo entries and two URI lists behind a lazily created
 * instance. Each instance method is synchronized on that instance, and each add skips values
 * already present, so a list never holds two equal entries added through these methods.
 */
package app.data.convert;

import android.net.Uri;

import java.util.ArrayList;

/**
 * Synchronized in-memory registry of {@link CallInfo} entries and two URI lists.
 */
public class TransferRegistry {

    private static TransferRegistry instance;

    private final ArrayList<CallInfo> transfers      = new ArrayList<CallInfo>();
    private final ArrayList<Uri>      pendingUris    = new ArrayList<Uri>();
    private final ArrayList<Uri>      activeUris     = new ArrayList<Uri>();

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance.
     */
    public static synchronized TransferRegistry getInstance() {
        if (instance == null) {
            instance = new TransferRegistry();
        }
        return instance;
    }

    // ── Mutations ─────────────────────────────────────────────────────────────

    public synchronized void addTransfer(CallInfo info) {
        // contains uses equals, so an equal entry already present is not added again.
        if (!transfers.contains(info)) {
            transfers.add(info);
        }
    }

    public synchronized void addActiveUri(Uri uri) {
        if (!activeUris.contains(uri)) {
            activeUris.add(uri);
        }
    }

    public synchronized void addPendingUri(Uri uri) {
        if (!pendingUris.contains(uri)) {
            pendingUris.add(uri);
        }
    }

    public synchronized boolean hasTransfer(Uri uri) {
        for (CallInfo info : transfers) {
            // Matches by photo URI, using equals on the stored URI.
            if (info.getPhotoUri().equals(uri)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void removeActiveUri(Uri uri) {
        // Removes one equal entry; since adds skip duplicates, there is at most one.
        activeUris.remove(uri);
    }

    public synchronized void removePendingUri(Uri uri) {
        pendingUris.remove(uri);
    }

    public synchronized void removeTransfer(CallInfo info) {
        transfers.remove(info);
    }

    public synchronized ArrayList<CallInfo> getTransfers() {
        // Returns the internal list, not a copy, so later registry changes show up in it.
        return transfers;
    }

    // ── Queries ───────────────────────────────────────────────────────────────

    public synchronized boolean isActive(Uri uri) {
        return activeUris.contains(uri);
    }

    public synchronized boolean isPending(Uri uri) {
        return pendingUris.contains(uri);
    }
}
