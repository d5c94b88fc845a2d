/*
 * Animates a CircleView's angle in a straight line from the angle it has at construction to a
 * target, and redraws the view on every frame.
 */
package animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.lanralin.snapmobileandroid.utilities.uicomponents.CircleView;

/**
 * Sweeps a CircleView's arc from its current angle to the given one over the animation's
 * duration; a new greeting's recording runs it for the length of the recording.
 */
public class CircleAnimation extends Animation {
    private final CircleView circle;
    private final float oldAngle;
    private final float newAngle;

    public CircleAnimation(CircleView circle, int newAngle) {
        this.circle = circle;
        // The start angle is read once, here, so build the animation only after the view holds the
        // angle it should start from.
        this.oldAngle = circle.getAngle();
        this.newAngle = newAngle;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // For example, going from 0 to 360, an interpolatedTime of 0.25 sets the angle to 90.
        circle.setAngle(oldAngle + (newAngle - oldAngle) * interpolatedTime);
        circle.invalidate();
    }
}
