package com.lanralin.snapmobileandroid.utilities.uicomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * The toolbar's navigation spinner (nav_spinner), shared by the tabs. Each tab takes it over with
 * setListener, which is also told when the selected entry is selected again, so a tab can restore
 * its list even when the entry did not change.
 */
public class CustomSpinner extends AppCompatSpinner {
    private AdapterView.OnItemSelectedListener listener;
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
        setOnItemSelectedListener(listener);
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
            if (reselected && listener != null) {
                listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
            }
        } finally {
            notifying = outer;
        }
    }
}
