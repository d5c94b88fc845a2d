package com.lanralin.snapmobileandroid.utilities.uicomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;
import java.util.List;

/**
 * The toolbar's navigation spinner (nav_spinner), shared by the tabs. Each tab takes it over with
 * setListener, which is also told when the selected entry is selected again, so a tab can restore
 * its list even when the entry did not change. A tab's listener is told only of selections on its
 * own entries: those of the first adapter set after it took the spinner, so tabs built again (the
 * contacts' entries first) leave the other tabs' choices as they were.
 */
public class CustomSpinner extends AppCompatSpinner {
    private AdapterView.OnItemSelectedListener listener;
    /** The listener's tab's entries; null until its tab sets them. */
    private List<Object> listenerEntries;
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
        listenerEntries = null;
        setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (ownEntries()) {
                    listener.onItemSelected(parent, view, position, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(parent);
            }
        });
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(adapter);
        if (listener != null && listenerEntries == null) {
            listenerEntries = entries();
        }
    }

    private boolean ownEntries() {
        return listenerEntries == null || listenerEntries.equals(entries());
    }

    private List<Object> entries() {
        List<Object> entries = new ArrayList<>();
        for (int i = 0; getAdapter() != null && i < getAdapter().getCount(); i++) {
            entries.add(getAdapter().getItem(i));
        }
        return entries;
    }

    @Override
    public void setSelection(int position) {
        if (position == notifying) {
            return;
        }
        boolean reselected = position == getSelectedItemPosition();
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
