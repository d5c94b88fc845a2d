/*
 * Checks that a CircleAnimation drives a CircleView's angle in proportion to elapsed time. With a
 * 360 degree target and a 60 second duration, the start, midpoint and end give 0, about 180 and
 * 360 degrees.
 */
package animation;

import static org.junit.Assert.assertEquals;

import android.view.animation.Transformation;

import com.lanralin.snapmobileandroid.utilities.uicomponents.CircleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CircleAnimationTest {
    @Test
    public void recordingRingSweepsFullCircleOverTheRecording() {
        CircleView ring = new CircleView(RuntimeEnvironment.getApplication());
        CircleAnimation animation = new CircleAnimation(ring, 360);
        animation.setDuration(60 * 1000);
        animation.setRepeatCount(0);
        // Starting at time 0 makes each getTransformation argument the elapsed milliseconds, so 30
        // * 1000 is exactly halfway through the 60 000 ms run.
        animation.setStartTime(0);
        Transformation transformation = new Transformation();

        animation.getTransformation(0, transformation);
        assertEquals(0f, ring.getAngle(), 0.01f);
        animation.getTransformation(30 * 1000, transformation);
        assertEquals(180f, ring.getAngle(), 1f);
        animation.getTransformation(60 * 1000, transformation);
        assertEquals(360f, ring.getAngle(), 0.01f);
    }
}
