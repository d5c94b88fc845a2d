/*
 * Filters selection callbacks by the current page of MainTabsFragment.viewPager. setListener and
 * setAdapter each record the page at that moment, and a selection reaches the tab's listener only
 * while both records equal the current page. setSelection also reports a selection of the entry
 * already shown, which the base spinner does not report. It also guards against the listener
 * selecting that same entry again inside its own callback.
 */
package com.lanralin.snapmobileandroid.utilities.uicomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import app.chat.participants.MainTabsFragment;

/**
 * The toolbar's navigation spinner (nav_spinner), shared by the tabs. Each tab takes it over with
 * setListener, which is also told when the selected entry is selected again, so a tab can restore
 * its list even when the entry did not change. A tab's listener is told only of selections made
 * while its tab's page shows with that page's entries (the page current when it took the spinner
 * and when the entries were set), so tabs built again and tab switches leave each tab's choice as
 * it was.
 */
public class CustomSpinner extends AppCompatSpinner {
    /**
     * The tab's own listener; the one given to the base spinner wraps it.
     */
    private AdapterView.OnItemSelectedListener listener;
    /** The tab page that was current when the listener took the spinner, and when its entries were set. */
    private int listenerPage = -1;
    /**
     * Starts at -1, the value page() gives while no pager exists. So before any pager is built,
     * all three pages agree and selections pass.
     */
    private int entriesPage = -1;
    /** The entry the listener is being told of; it may select that entry again, which is then done. */
    private int notifying = -1;

    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(AdapterView.OnItemSelectedListener listener) {
        this.listener = listener;
        listenerPage = page();
        // Ownership is checked on each callback, not when the listener is registered, so
        // selections made while another page is current are dropped.
        setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (ownEntries()) {
                    listener.onItemSelected(parent, view, position, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Unlike selections, nothing-selected is passed on without the page check.
                listener.onNothingSelected(parent);
            }
        });
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(adapter);
        entriesPage = page();
    }

    private boolean ownEntries() {
        return listenerPage == entriesPage && entriesPage == page();
    }

    private static int page() {
        return MainTabsFragment.viewPager == null ? -1 : MainTabsFragment.viewPager.getCurrentItem();
    }

    @Override
    public void setSelection(int position) {
        // A re-entrant call for the entry being reported returns at once, so a listener that
        // selects the same entry again cannot loop.
        if (position == notifying) {
            return;
        }
        // Read before super.setSelection changes it. For an unchanged entry the base spinner sends
        // no callback, so the listener is called directly below.
        boolean reselected = position == getSelectedItemPosition();
        // The previous value is restored in finally. Nested selections of different entries each
        // keep their own guard, and an exception cannot leave the guard set.
        int outer = notifying;
        notifying = position;
        try {
            super.setSelection(position);
            if (reselected && listener != null && ownEntries()) {
                listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
            }
        } finally {
            notifying = outer;
        }
    }
}
