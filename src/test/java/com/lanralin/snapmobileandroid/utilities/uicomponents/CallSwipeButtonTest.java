/*
 * Checks that CallSwipeButton reports true for a swipe to its right end, false for a swipe to its
 * left end, and nothing for a short swipe, by dispatching touch gestures to a button laid out 400
 * by 100.
 */
package com.lanralin.snapmobileandroid.utilities.uicomponents;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallSwipeButtonTest {
    /**
     * Each swipe is a down, a single move and an up at y 50 (mid-height), spread over 20 ms.
     */
    private static void swipe(CallSwipeButton button, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, 50, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 50, 0));
    }

    @Test
    public void answersAtTheRightEndDeclinesAtTheLeftAndIgnoresAShortSwipe() {
        CallSwipeButton button = new CallSwipeButton(RuntimeEnvironment.getApplication(), null);
        List<Boolean> toggles = new ArrayList<>();
        button.setOnStateChangeListener(toggles::add);
        button.measure(0, 0);
        // Laying the button out at width 400 makes x 400 its right end and x 0 its left end.
        button.layout(0, 0, 400, 100);

        // A 60-pixel move from the middle reaches neither end.
        swipe(button, 200, 260);
        swipe(button, 200, 400);
        swipe(button, 200, 0);

        // The listener records true for the right-end swipe and then false for the left-end swipe,
        // and nothing for the short one.
        assertEquals(List.of(true, false), toggles);
    }
}
