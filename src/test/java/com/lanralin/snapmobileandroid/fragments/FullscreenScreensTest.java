/*
 * Robolectric tests of the full-screen activities. One checks FullscreenActivity's controls, which
 * start hidden and are toggled by a tap. The others check MMSFullscreenView showing a saved or
 * server picture, sharing it as a file named by its timestamp, and playing a video. Time advances
 * only through idle, so delayed hide and show steps run on demand.
 */
package com.lanralin.snapmobileandroid.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.redcloud.mobile.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import testsupport.StandInApp;

@RunWith(RobolectricTestRunner.class)
public class FullscreenScreensTest {
    @Before
    public void newProcess() throws Exception {
        // as in a new process: FileProvider keeps the paths of the files dir it saw first, which
        // is another one for each test
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * This advances the main looper's clock by the given time and runs everything posted within
     * it, including delayed hides.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void fullscreenActivityHidesItsControlsAtStartAndATapTogglesThem() {
        FullscreenActivity activity = Robolectric.setupActivity(FullscreenActivity.class);
        View controls = activity.findViewById(R.id.fullscreen_content_controls);
        View content = activity.findViewById(R.id.fullscreen_content);
        // After 500 ms the controls are hidden, without any tap.
        idle(500);
        assertEquals(View.GONE, controls.getVisibility());
        // Each tap flips the controls, and every state is checked only after another 500 ms has
        // run.
        content.performClick();
        idle(500);
        assertEquals(View.VISIBLE, controls.getVisibility());
        content.performClick();
        idle(500);
        assertEquals(View.GONE, controls.getVisibility());
    }

    @Test
    public void mmsImageOpensATapTogglesTheToolbarAndShareOffersTheFile() {
        // a received picture once saved, where MessageSync finds it
        String saved = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                + "/Harbor Talk/Media/1700.png";
        // The url is a local path, and the mime "png" becomes the share type "image/png".
        Intent intent = new Intent().putExtra("url", saved).putExtra("timestamp", "1700")
                .putExtra("isPhoto", true).putExtra("mime", "png");
        ActivityController<MMSFullscreenView> controller = Robolectric.buildActivity(MMSFullscreenView.class, intent).setup();
        MMSFullscreenView activity = controller.get();
        View toolbar = activity.findViewById(R.id.toolbar);
        idle(500);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        View image = activity.findViewById(R.id.imageView);
        long t = SystemClock.uptimeMillis();
        // A down event at (10, 10) followed by an up event 20 ms later makes a single tap on the
        // image.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 10, 0));
        // After 1000 ms the toolbar is gone, so the tap hides it.
        idle(1000);
        assertEquals(View.GONE, toolbar.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.share_mms);
        // The share starts a chooser whose EXTRA_INTENT holds the real ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        // The shared file is named after the timestamp extra.
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("1700.png"));
    }

    @Test
    public void shareOfAPictureFromTheServerOffersItOnceItIsSaved() throws Exception {
        // The picture lives on the test server, so sharing has to fetch and save it before a share
        // can start.
        String url = "https://127.0.0.1:" + StandInApp.servers() + "/media/mms-m4.png";
        Intent intent = new Intent().putExtra("url", url).putExtra("timestamp", "1900")
                .putExtra("isPhoto", true).putExtra("mime", "png");
        MMSFullscreenView activity = Robolectric.buildActivity(MMSFullscreenView.class, intent).setup().get();
        shadowOf(activity).clickMenuItem(R.id.share_mms);
        // The share starts only after the save, so the test waits for a started activity before
        // reading it.
        StandInApp.until("the share", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The file takes its name from the timestamp, 1900.png, not from the server's name for it.
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("1900.png"));
    }

    @Test
    public void mmsVideoFromTheServerPlaysFullScreenInPlaceOfThePicture() {
        // No server is contacted here. The shadow VideoView only records the path it was given and
        // its state.
        String url = "https://127.0.0.1:8443/media/mms-m9.mp4";
        Intent intent = new Intent().putExtra("url", url).putExtra("timestamp", "1800")
                .putExtra("isPhoto", false).putExtra("mime", "mp4");
        MMSFullscreenView activity = Robolectric.buildActivity(MMSFullscreenView.class, intent).setup().get();
        VideoView video = activity.findViewById(R.id.videoView);
        assertEquals(View.GONE, activity.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(url, shadowOf(video).getVideoPath());
        // The video has been told to start as soon as the activity is set up.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }
}
