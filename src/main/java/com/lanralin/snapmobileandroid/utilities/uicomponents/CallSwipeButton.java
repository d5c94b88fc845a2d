/*
 * A horizontal swipe control. The thumb view is centred in the layout and follows the finger
 * between two ends. A release at least nine tenths of the way to an end reports that side to the
 * ToggleListener. The two drawables must be set beforehand, since the thumb's look is chosen from
 * them by the drag direction.
 */
package com.lanralin.snapmobileandroid.utilities.uicomponents;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.data.convert.ToggleListener;

/**
 * The incoming call's swipe control for a locked screen: a thumb in the middle of a track. Swiped
 * to the right end it reports true (answer), to the left end false (decline); let go before an
 * end, it goes back to the middle. It shows the enabled drawable while it leans right or rests,
 * and the disabled one while it leans left.
 */
public class CallSwipeButton extends RelativeLayout {
    private final ImageView thumb;
    private ToggleListener listener;
    private Drawable enabledDrawable;
    private Drawable disabledDrawable;
    /**
     * The x where the finger went down. Moves are measured from it, so the thumb moves with the
     * drag instead of jumping under the finger.
     */
    private float downX;

    public CallSwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumb = new ImageView(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(thumb, params);
    }

    public void setOnStateChangeListener(ToggleListener listener) {
        this.listener = listener;
    }

    /**
     * The enabled drawable is shown at once as the resting look. The disabled one appears only
     * during a leftward drag.
     */
    public void setEnabledDrawable(Drawable drawable) {
        enabledDrawable = drawable;
        thumb.setImageDrawable(drawable);
    }

    public void setDisabledDrawable(Drawable drawable) {
        disabledDrawable = drawable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // How far the thumb may go each way before it reaches an end of the track
        float limit = (getWidth() - thumb.getWidth()) / 2f;
        // With a 300 px wide layout and a 60 px thumb the limit is 120 px, so the thumb may move
        // from -120 to 120.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Clamped on both sides, so the thumb never leaves the track however far the
                // finger goes.
                float dx = Math.max(-limit, Math.min(limit, event.getX() - downX));
                thumb.setTranslationX(dx);
                thumb.setImageDrawable(dx < 0 ? disabledDrawable : enabledDrawable);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The translation is read before the reset, because the last clamped drag distance
                // decides the outcome.
                float moved = thumb.getTranslationX();
                thumb.setTranslationX(0);
                thumb.setImageDrawable(enabledDrawable);
                // Only a real lift counts, not a cancel. With a limit of 120, a release at 108 px
                // or more (0.9 × 120) fires: right gives true, left gives false. A zero or
                // negative limit, as before layout, never fires.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && limit > 0
                        && Math.abs(moved) >= limit * 0.9f && listener != null) {
                    listener.onToggle(moved > 0);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
