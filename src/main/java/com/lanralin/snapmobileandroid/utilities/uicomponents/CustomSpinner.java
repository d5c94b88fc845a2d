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
    /** True while the listener is told of a reselection, as it may select the same entry again. */
    private boolean reselecting;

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
        boolean reselected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (reselected && listener != null && !reselecting) {
            reselecting = true;
            listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
            reselecting = false;
        }
    }
}
