/*
 * Holds direct references to the views of a media-player layout plus one bound VoicemailRecord
 * variable, on top of the androidx ViewDataBinding base class. A concrete subclass collects the
 * views and hands them to the protected constructor, which stores each in a final public field,
 * and supplies setPlayerState. Callers then reach the views through those fields.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import app.calls.VoicemailRecord;

public abstract class AbstractPlayerBinding extends ViewDataBinding {

    public final ProgressBar progressBarLeft;
    public final RelativeLayout overlayLeft;
    public final RelativeLayout overlayRight;
    public final ProgressBar progressBarRight;
    public final ImageView coverImage;
    public final TextView titleText;
    public final ImageView playButton;
    public final TextView subtitleText;
    public final LinearLayout controlsLayout;
    public final ImageView nextButton;
    public final TextView elapsedText;
    public final TextView durationText;
    public final ImageView shuffleButton;
    public final ImageView repeatButton;
    public final ImageView previousButton;
    public final TextView queueLabelText;
    public final ImageView queueButton;
    public final SeekBar seekBar;
    public final ImageView moreButton;
    public final TextView artistText;
    public final TextView albumText;
    public final TextView tagText;
    public final LinearLayout footerLayout;
    public final TextView footerText;
    /**
     * Protected so the subclass that implements setPlayerState can store and read it; Java leaves
     * it null until something assigns it.
     */
    protected VoicemailRecord mPlayerState;

    /**
     * Views arrive in a fixed order that every subclass must match; each argument goes straight
     * into the field of the same name with no null check, so a view passed as null stays null in
     * its field.
     */
    protected AbstractPlayerBinding(final Object obj, final View view, final int count, final ProgressBar progressBarLeft, final RelativeLayout overlayLeft, final RelativeLayout overlayRight, final ProgressBar progressBarRight, final ImageView coverImage, final TextView titleText, final ImageView playButton, final TextView subtitleText, final LinearLayout controlsLayout, final ImageView nextButton, final TextView elapsedText, final TextView durationText, final ImageView shuffleButton, final ImageView repeatButton, final ImageView previousButton, final TextView queueLabelText, final ImageView queueButton, final SeekBar seekBar, final ImageView moreButton, final TextView artistText, final TextView albumText, final TextView tagText, final LinearLayout footerLayout, final TextView footerText) {
        // obj, view and count go to ViewDataBinding unchanged; count is the number of observable
        // fields the base class tracks for this binding.
        super(obj, view, count);
        this.progressBarLeft = progressBarLeft;
        this.overlayLeft = overlayLeft;
        this.overlayRight = overlayRight;
        this.progressBarRight = progressBarRight;
        this.coverImage = coverImage;
        this.titleText = titleText;
        this.playButton = playButton;
        this.subtitleText = subtitleText;
        this.controlsLayout = controlsLayout;
        this.nextButton = nextButton;
        this.elapsedText = elapsedText;
        this.durationText = durationText;
        this.shuffleButton = shuffleButton;
        this.repeatButton = repeatButton;
        this.previousButton = previousButton;
        this.queueLabelText = queueLabelText;
        this.queueButton = queueButton;
        this.seekBar = seekBar;
        this.moreButton = moreButton;
        this.artistText = artistText;
        this.albumText = albumText;
        this.tagText = tagText;
        this.footerLayout = footerLayout;
        this.footerText = footerText;
    }

    /**
     * Abstract so each concrete binding decides how the state reaches the views; the parameter is
     * an object type, so null is a possible argument.
     */
    public abstract void setPlayerState(final VoicemailRecord playerState);
}
