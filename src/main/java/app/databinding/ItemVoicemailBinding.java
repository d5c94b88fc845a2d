package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.calls.VoicemailRecord;

/**
 * Binding of a voicemail row (item_voicemail): caller, time, duration, transcription and the
 * forwarded mark of one voicemail, drawn through VoicemailRecord's view helpers.
 */
public class ItemVoicemailBinding extends AbstractPlayerBinding {

    private boolean mDirty;

    public ItemVoicemailBinding(final DataBindingComponent component, final View root) {
        this(component, root, ViewDataBinding.mapBindings(component, root, 25, null, null));
    }

    private ItemVoicemailBinding(final DataBindingComponent component, final View root, final Object[] views) {
        super(component, root, 0, (ProgressBar) views[1], (RelativeLayout) views[2], (RelativeLayout) views[3], (ProgressBar) views[4], (ImageView) views[5], (TextView) views[6], (ImageView) views[7], (TextView) views[8], (LinearLayout) views[9], (ImageView) views[10], (TextView) views[11], (TextView) views[12], (ImageView) views[13], (ImageView) views[14], (ImageView) views[15], (TextView) views[16], (ImageView) views[17], (SeekBar) views[18], (ImageView) views[19], (TextView) views[20], (TextView) views[21], (TextView) views[22], (LinearLayout) views[23], (TextView) views[24]);
        for (Object view : views) {
            ((View) view).setTag(null);
        }
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void setPlayerState(final VoicemailRecord playerState) {
        mPlayerState = playerState;
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirty = false;
        }
        final VoicemailRecord voicemail = mPlayerState;
        if (voicemail == null) {
            return;
        }
        VoicemailRecord.bindName(titleText, voicemail.fromName, voicemail.fromNumber, false);
        VoicemailRecord.setText(subtitleText, voicemail.fromNumber);
        VoicemailRecord.bindRelativeTime(artistText, voicemail.recordTime);
        VoicemailRecord.bindDuration(queueLabelText, voicemail.duration);
        VoicemailRecord.bindDuration(durationText, voicemail.duration);
        VoicemailRecord.bindText(albumText, voicemail.getTranscription());
        VoicemailRecord.setText(tagText, voicemail.getTranscription());
        VoicemailRecord.bindForwarded(footerText, voicemail);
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
