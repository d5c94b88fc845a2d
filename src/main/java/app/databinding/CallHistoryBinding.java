/*
 * Binds one call history card. Six tagged views are mapped, the card itself at index 0, and
 * executeBindings hands each view with the record to CallRecord's static binders. setCallRecord
 * triggers a rebind; setListener takes effect at the next tap. getRecord lets row handlers read
 * the record currently shown.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;

import app.calls.CallRecord;
import app.data.convert.CoreStateListener;

/**
 * Binding of a call history row (item_call_history, views tagged binding_1 to binding_5 under the
 * card): the call type icon, the name, the number and the time of the record; a tap on the card
 * opens the call's details, a tap on the call button tells the listener.
 */
public class CallHistoryBinding extends ItemBinding {

    public final CardView card;
    public final ImageView callTypeIcon;
    public final TextView nameText;
    public final TextView numberText;
    public final TextView timeText;
    public final ImageView callButton;
    private CallRecord mCallRecord;
    private CoreStateListener mListener;

    public CallHistoryBinding(DataBindingComponent component, View root) {
        // Six entries: the card at index 0, then binding_1 to binding_5.
        this(component, root, mapBindings(component, root, 6, null, null));
    }

    private CallHistoryBinding(DataBindingComponent component, View root, Object[] views) {
        super(component, root);
        card = (CardView) views[0];
        callTypeIcon = (ImageView) views[1];
        nameText = (TextView) views[2];
        numberText = (TextView) views[3];
        timeText = (TextView) views[4];
        callButton = (ImageView) views[5];
        for (Object view : views) ((View) view).setTag(null);
        setRootTag(root);
        // Wired once; when tapped it reads the fields, so it always uses the current record and
        // listener.
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is ignored while either the record or the listener is null.
                if (mListener != null && mCallRecord != null) mListener.onStateChanged(mCallRecord);
            }
        });
        invalidateAll();
    }

    public CallRecord getRecord() {
        return mCallRecord;
    }

    public void setCallRecord(CallRecord callRecord) {
        mCallRecord = callRecord;
        invalidateAll();
    }

    public void setListener(CoreStateListener listener) {
        mListener = listener;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            dirty = false;
        }
        CallRecord record = mCallRecord;
        // A null record leaves the previous row's content in place.
        if (record == null) return;
        // Unlike the call button, the card's click is bound per record, so it is replaced on every
        // rebind.
        CallRecord.bindClickListener(card, record);
        CallRecord.setCallIcon(callTypeIcon, record.getCallType());
        CallRecord.bindName(nameText, record.contact, record.getNumber());
        CallRecord.bindNumber(numberText, record);
        CallRecord.setTimeText(timeText, record.getTimeStart());
    }
}
