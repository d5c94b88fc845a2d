package com.lanralin.snapmobileandroid.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import logging.Logger;

import com.redcloud.mobile.R;

import org.linphone.LinphoneService;

/**
 * An example full-screen activity that shows and hides the system UI (i.e.
 * status bar and navigation/system bar) with user interaction.
 */
public class FullscreenActivity extends AppCompatActivity {
    /**
     * When false, touching the controls no longer delays the auto hide.
     */
    private static final boolean AUTO_HIDE = true;
    /**
     * Idle time after a touch on the controls before the UI is hidden again.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    /**
     * Gap between hiding the action bar and controls and hiding the system bars, and the reverse
     * on show, so the two steps animate in order.
     */
    private static final int UI_ANIMATION_DELAY = 300;

    private boolean visible;
    private final Handler handler = new Handler();
    private View fullscreenContent;
    private View controlsView;

    @SuppressLint("InlinedApi")
    private final Runnable hidePart2Runnable = new Runnable() {
        @Override
        public void run() {
            // Sticky immersive mode lets a swipe show the bars for a moment without clearing these
            // flags.
            fullscreenContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        }
    };
    private final Runnable showPart2Runnable = new Runnable() {
        @Override
        public void run() {
            // Delayed display of UI elements
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            controlsView.setVisibility(View.VISIBLE);
        }
    };
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    private final View.OnTouchListener delayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (AUTO_HIDE) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        delayedHide(AUTO_HIDE_DELAY_MILLIS);
                        break;
                    case MotionEvent.ACTION_UP:
                        view.performClick();
                        break;
                    default:
                        break;
                }
            }
            // Returns false so the view still handles the touch normally after the hide is
            // postponed.
            return false;
        }
    };

    /**
     * Schedules a call to hide() in delay milliseconds, canceling any
     * previously scheduled calls.
     */
    private void delayedHide(int delayMillis) {
        // Removes the pending hide first, so only the latest request counts and repeated touches
        // keep pushing the hide back.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, delayMillis);
    }

    private void hide() {
        // Hide UI first
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        controlsView.setVisibility(View.GONE);
        visible = false;

        // Schedule a runnable to remove the status and navigation bar after a delay
        handler.removeCallbacks(showPart2Runnable);
        handler.postDelayed(hidePart2Runnable, UI_ANIMATION_DELAY);
    }

    @SuppressLint("InlinedApi")
    private void show() {
        // Show the system bar
        fullscreenContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        visible = true;

        // Schedule a runnable to display UI elements after a delay
        handler.removeCallbacks(hidePart2Runnable);
        handler.postDelayed(showPart2Runnable, UI_ANIMATION_DELAY);
    }

    private void toggle() {
        if (visible) {
            hide();
        } else {
            show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        setContentView(R.layout.activity_fullscreen);

        // The UI starts visible, so the first toggle hides it.
        visible = true;
        controlsView = findViewById(R.id.fullscreen_content_controls);
        fullscreenContent = findViewById(R.id.fullscreen_content);


        // Set up the user interaction to manually show or hide the system UI.
        fullscreenContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle();
            }
        });

        // Upon interacting with UI controls, delay any scheduled hide()
        // operations to prevent the jarring behavior of controls going away
        // while interacting with the UI.
        findViewById(R.id.dummy_button).setOnTouchListener(delayHideTouchListener);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Trigger the initial hide() shortly after the activity has been
        // created, to briefly hint to the user that UI controls
        // are available.
        delayedHide(100);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        Logger.log("FullscreenActivity", "onWindowFocusChanged, hasFocus: " + hasFocus);
        // Passes the focus state to the call service on every focus change.
        LinphoneService.setWindowFocused(hasFocus);
    }


}
