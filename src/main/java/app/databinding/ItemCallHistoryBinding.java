package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.callback.ClickHandler;
import app.calls.CallRecord;
import app.data.convert.CoreStateListener;

/**
 * Binding of a call history row (item_call_history), drawn through CallRecord's view helpers. A
 * tap on the card opens the call's details; a tap on the call button goes to the listener.
 */
public class ItemCallHistoryBinding extends ViewDataBinding implements ClickHandler.ClickCallback {

    public final CardView card;
    public final ImageView callTypeIcon;
    public final TextView nameText;
    public final TextView numberText;
    public final TextView timeText;
    public final ImageView callButton;
    private CallRecord mCallRecord;
    private CoreStateListener mListener;
    private boolean mDirty;

    public ItemCallHistoryBinding(final DataBindingComponent component, final View root) {
        this(component, root, ViewDataBinding.mapBindings(component, root, 6, null, null));
    }

    private ItemCallHistoryBinding(final DataBindingComponent component, final View root, final Object[] views) {
        super(component, root, 0);
        card = (CardView) views[0];
        callTypeIcon = (ImageView) views[1];
        nameText = (TextView) views[2];
        numberText = (TextView) views[3];
        timeText = (TextView) views[4];
        callButton = (ImageView) views[5];
        for (Object view : views) {
            ((View) view).setTag(null);
        }
        setRootTag(root);
        callButton.setOnClickListener(new ClickHandler(this, 1));
        invalidateAll();
    }

    @Override
    public void handleClick(final int id, final View view) {
        if (mListener != null) {
            mListener.onStateChanged(mCallRecord);
        }
    }

    public void setCallRecord(final CallRecord callRecord) {
        mCallRecord = callRecord;
        invalidateAll();
    }

    public CallRecord getRecord() {
        return mCallRecord;
    }

    public void setListener(final CoreStateListener listener) {
        mListener = listener;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirty = false;
        }
        final CallRecord record = mCallRecord;
        if (record == null) {
            return;
        }
        CallRecord.bindClickListener(card, record);
        CallRecord.setCallIcon(callTypeIcon, record.getCallType());
        CallRecord.bindName(nameText, record.contact, record.number);
        CallRecord.bindNumber(numberText, record);
        CallRecord.setTimeText(timeText, record.getTimeStart());
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirty = true;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirty;
        }
    }

    @Override
    public boolean setVariable(final int variableId, final Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        return false;
    }
}
