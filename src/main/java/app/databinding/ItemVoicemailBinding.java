/*
 * Fills a voicemail row's views from one VoicemailRecord. setPlayerState stores the record and
 * marks the binding dirty. requestRebind later runs executeBindings, which clears the flag and
 * writes the record's fields into the views held by AbstractPlayerBinding. The dirty flag is read
 * and written under the object's lock, and hasPendingBindings reports it.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import app.auth.NumberFormatter;
import app.calls.VoicemailRecord;

/**
 * Binding of a voicemail row (item_voicemail, views tagged binding_1 to binding_24 in the order of
 * AbstractPlayerBinding's views): the caller, the number, when it was left, its length, the
 * transcription (one line, and in full when expanded) and whether it was forwarded.
 */
public class ItemVoicemailBinding extends AbstractPlayerBinding {

    /**
     * Starts true, so a binding made before any record is set still reports pending work.
     */
    private boolean dirty = true;

    public ItemVoicemailBinding(DataBindingComponent component, View root) {
        // mapBindings fills a 25-slot array from the root's tagged views, and slots 1 to 24 go to
        // the superclass in order.
        this(component, root, mapBindings(component, root, 25, null, null));
    }

    private ItemVoicemailBinding(DataBindingComponent component, View root, Object[] v) {
        // Each cast must match the view type at that slot of the layout, or construction throws
        // ClassCastException.
        super(component, root, 0, (ProgressBar) v[1], (RelativeLayout) v[2], (RelativeLayout) v[3], (ProgressBar) v[4],
                (ImageView) v[5], (TextView) v[6], (ImageView) v[7], (TextView) v[8], (LinearLayout) v[9], (ImageView) v[10],
                (TextView) v[11], (TextView) v[12], (ImageView) v[13], (ImageView) v[14], (ImageView) v[15], (TextView) v[16],
                (ImageView) v[17], (SeekBar) v[18], (ImageView) v[19], (TextView) v[20], (TextView) v[21], (TextView) v[22],
                (LinearLayout) v[23], (TextView) v[24]);
        // The tags were needed only to find the views, so they are cleared before the root is
        // tagged with this binding.
        for (Object view : v) ((View) view).setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void setPlayerState(VoicemailRecord playerState) {
        mPlayerState = playerState;
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Cleared before the record is read, so a setPlayerState that runs during this pass
            // sets the flag again and schedules another pass.
            dirty = false;
        }
        VoicemailRecord vm = mPlayerState;
        // With no record, the views keep whatever they last showed.
        if (vm == null) return;
        VoicemailRecord.bindName(titleText, vm.fromName, vm.fromNumber, false);
        VoicemailRecord.setText(subtitleText, NumberFormatter.format(vm.fromNumber));
        VoicemailRecord.bindRelativeTime(artistText, vm.recordTime);
        // The duration goes to two views, and so does the transcription below.
        VoicemailRecord.bindDuration(queueLabelText, vm.duration);
        VoicemailRecord.bindDuration(durationText, vm.duration);
        VoicemailRecord.bindText(albumText, vm.getTranscription());
        VoicemailRecord.setText(tagText, vm.getTranscription());
        VoicemailRecord.bindForwarded(footerText, vm);
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirty = true;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirty;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variable is bound by id; the record comes in only through setPlayerState, so every id
        // is refused.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable field is watched, so nothing here triggers a rebind.
        return false;
    }
}
