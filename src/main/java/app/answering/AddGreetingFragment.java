/*
 * Records a named voice greeting in a full-height bottom sheet and lets the user play it back,
 * redo it, or upload it. One record control drives a state machine over isRecording, hasRecording
 * and isPlaying: the first tap starts recording, the second stops it and shows a preview, and
 * later taps toggle playback. Redo resets to the start; save uploads on a background executor,
 * then closes the sheet and refetches the greeting list. While recording or playing, a circle
 * animation sweeps and a Handler-driven timer rewrites the elapsed time. The Greeting recorder is
 * created in onCreate and released in onDestroy, and window focus changes are forwarded to
 * LinphoneService.
 */
package app.answering;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import animation.CircleAnimation;

import app.api.ApiManager;

import app.calls.Greeting;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.lanralin.snapmobileandroid.utilities.uicomponents.CircleView;
import com.redcloud.mobile.R;

import de.KeyboardUtils;
import de.hdodenhof.circleimageview.CircleImageView;

import logging.Logger;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;

public class AddGreetingFragment extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {
    private static final String TAG = "AddGreetingFragment";
    /**
     * A new dialog is made on each save tap and dismissed on the UI thread once the upload call
     * returns.
     */
    ProgressDialog uploadDialog;
    private final Handler handler = new Handler();
    private CircleImageView fab;
    private ImageView recordIcon;
    private TextView recordLabel;
    private TextView durationText;
    private CircleView recordCircle;
    /**
     * Uptime at which the current sweep began; the timer measures elapsed time from it.
     */
    private long recordStartTime = 0L;
    Greeting recorder;
    private CircleAnimation circleAnimation;
    long elapsedMillis = 0L;
    long lastElapsedMillis = 0L;
    /**
     * These three flags choose what the next record tap does in onRecordButtonClick; the redo
     * button clears all of them.
     */
    private boolean isRecording = false;
    private boolean hasRecording = false;
    private boolean isPlaying = false;
    private EditText nameInput;
    private View rootView;
    private LinearLayout bottomBar;
    /**
     * Length of the last finished clip as mm:ss. It is shown again after playback ends and
     * appended to the running timer; redo sets it to "0:00" to mean no clip.
     */
    private String lastDuration;

    // forwards window focus changes to the service
    private final ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener =
            new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    Logger.debug(TAG, "hasFocus: " + hasFocus);
                    LinphoneService.setWindowFocused(hasFocus);
                }
            };

    /**
     * Turns an mm:ss string into the clip length in milliseconds, capped at one minute: "00:42"
     * gives 42 * 1000 = 42000, while "01:05" or any minutes part other than "00" gives 60000. The
     * string must contain a ':' followed by the seconds, or indexing the split result throws.
     */
    private long parseDuration(String duration) {
        String leadMinutes = duration.split(":")[0];
        String leadSeconds = duration.split(":")[1];
        if (leadMinutes.equals("00")) {
            return Long.parseLong(leadSeconds) * 1000;
        } else {
            return 60 * 1000;
        }
    }

    /**
     * Ends recording and turns the control into a play button. The recorder's clip length is
     * stored in lastDuration and also becomes the circle animation's duration, so a playback sweep
     * lasts as long as the clip.
     */
    private void showRecordingPreview() {
        recorder.stopRecording();
        isRecording = false;
        hasRecording = true;
        hideRecordingAnimation();
        recordLabel.setText(R.string.tap_to_listen);
        durationText.setText(lastDuration);
        recordIcon.setImageResource(R.drawable.ic_play_arrow_white_48dp);
        recordIcon.setColorFilter(
                androidx.core.content.ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
        durationText.setVisibility(View.VISIBLE);
        durationText.setText(recorder.getDuration());
        String duration = recorder.getDuration();
        lastDuration = duration;
        circleAnimation.setDuration(parseDuration(duration));
        // The redo and save bar appears only once a clip exists.
        bottomBar.setVisibility(View.VISIBLE);
        if (recordCircle != null && recordCircle.getAnimation() != null) {
            recordCircle.getAnimation().cancel();
        }
    }

    /**
     * Resets the player, restores the play icon and label, and stops the sweep and the timer.
     */
    private void stopPlayback() {
        recordIcon.setImageResource(R.drawable.ic_play_arrow_white_48dp);
        recordIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), R.color.white),
                PorterDuff.Mode.SRC_ATOP);
        recorder.resetPlayer();
        recordLabel.setText(R.string.tap_to_listen);
        durationText.setText(lastDuration);
        hideRecordingAnimation();
        isPlaying = false;
    }

    private void startPlayback() {
        // getPlayer() starts the player; it gives null when the recording cannot be played.
        MediaPlayer player = recorder.getPlayer();
        // Without a player, the UI and isPlaying stay unchanged, so the next tap tries playback
        // again.
        if (player == null) {
            return;
        }
        recordLabel.setText(R.string.greeting_sound_good);
        recordIcon.setImageResource(R.drawable.ic_stop_white_48dp);
        recordIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), R.color.secondary),
                PorterDuff.Mode.SRC_ATOP);
        showRecordingAnimation();
        // Restores the idle play state when the clip ends on its own; getContext() is checked
        // because playback can finish after the fragment detaches.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                    recordIcon.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                    if (getContext() != null) {
                        recordIcon.setColorFilter(
                                androidx.core.content.ContextCompat.getColor(getContext(), R.color.white),
                                PorterDuff.Mode.SRC_ATOP);
                    }
                    isPlaying = false;
                    recordLabel.setText(R.string.tap_to_listen);
                    durationText.setText(lastDuration);
                    hideRecordingAnimation();
            }
        });
        isPlaying = true;
    }

    /**
     * A greeting name is required before any step runs; after that check the keyboard is hidden.
     */
    private void onRecordButtonClick() {
        if ("".equals(nameInput.getText().toString())) {
            showSnackbar(getString(R.string.must_name_new_greeting));
            return;
        }
        if (getActivity() != null) {
            KeyboardUtils.hideKeyboard((androidx.appcompat.app.AppCompatActivity) getActivity());
        }
        // With no clip, a tap starts recording or, if recording is running, stops it. With a clip,
        // a tap starts playback or, if it is playing, stops it.
        if (!hasRecording) {
            if (!isRecording) {
                startRecording();
            } else {
                showRecordingPreview();
            }
        } else {
            if (!isPlaying) {
                startPlayback();
            } else {
                stopPlayback();
            }
        }
    }

    /**
     * Wires the redo and save buttons in the bottom bar, which stays hidden until a clip exists.
     */
    private void setupBottomButtons(View view) {
        bottomBar = view.findViewById(R.id.greeting_new_bottom_bar);
        final Button redoButton = view.findViewById(R.id.new_greeting_redo_button);
        final Button saveButton = view.findViewById(R.id.new_greeting_save_button);

        redoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //cancel the playback and reset the ui back to original
                isRecording = false;
                hasRecording = false;
                isPlaying = false;
                recordIcon.setImageResource(R.drawable.ic_mic_white_48dp);
                recordIcon.setColorFilter(
                        androidx.core.content.ContextCompat.getColor(getContext(), R.color.white),
                        PorterDuff.Mode.SRC_ATOP);
                recordLabel.setText(R.string.touch_to_record);
                // With hasRecording and isRecording now false, the next record tap goes to
                // startRecording; the sweep returns to its one-minute length below.
                recorder.release();
                lastDuration = "0:00";
                durationText.setVisibility(View.INVISIBLE);
                circleAnimation.setDuration(60 * 1000);
                bottomBar.setVisibility(View.INVISIBLE);
                hideRecordingAnimation();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-cancelable progress dialog blocks the sheet while the upload runs.
                uploadDialog = new ProgressDialog(getActivity());
                uploadDialog.setMessage(getActivity().getString(R.string.uploading_greeting));
                uploadDialog.setIndeterminate(true);
                uploadDialog.setCancelable(false);
                uploadDialog.show();
                // The name is read on the UI thread before the work is handed to the executor.
                final String name = nameInput.getText().toString();
                LinphoneActivity.executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on LinphoneActivity.executor, off the main thread; the UI follow-up
                        // is skipped if the fragment no longer has an activity by then.
                        ApiManager.uploadGreeting(name, "upload", "", true, getContext());
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    uploadDialog.dismiss();
                                    // The snackbar is made before dismiss(), since showSnackbar
                                    // needs this dialog's window.
                                    showSnackbar(getString(R.string.uploaded_greeting));
                                    dismiss();
                                    // Asks the shared Greeting instance to fetch the greetings
                                    // again once the upload call has returned.
                                    Greeting.getInstance().fetchGreetings();
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Display height in pixels from the host activity's window manager; the context must be an
     * Activity or the cast throws.
     */
    private int getScreenHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Activity activity = (Activity) getContext();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Gives the sheet container the full display height and expands it; nothing changes when the
     * container is not found.
     */
    private void expandBottomSheet(final com.google.android.material.bottomsheet.BottomSheetDialog dialog) {
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            final BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            final ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
            int screenHeight = getScreenHeight();
            if (layoutParams != null) {
                layoutParams.height = screenHeight;
            }
            bottomSheet.setLayoutParams(layoutParams);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Anchors the snackbar to the dialog window's decor view so it shows over the sheet; any
     * failure, such as there being no dialog, only prints a trace.
     */
    private void showSnackbar(String messageString) {
        try {
            Window window = getDialog().getWindow();
            View view = window.getDecorView();
            Snackbar.make(view, messageString, Snackbar.LENGTH_SHORT).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * If recorder.startRecording throws, the rest of the block is skipped, so the flags and the UI
     * stay in the idle state and the error is logged.
     */
    private void startRecording() {
        try {
            recorder.startRecording();
            durationText.setVisibility(View.VISIBLE);
            recordLabel.setText(getString(R.string.recording));
            recordIcon.setImageResource(R.drawable.ic_stop_white_48dp);
            recordIcon.setColorFilter(
                    androidx.core.content.ContextCompat.getColor(getContext(), R.color.secondary),
                    PorterDuff.Mode.SRC_ATOP);
            isRecording = true;
            hasRecording = false;
            showRecordingAnimation();
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                expandBottomSheet((com.google.android.material.bottomsheet.BottomSheetDialog) d);
            }
        });
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The recorder exists before any view is created, so every click handler can use it;
        // onDestroy releases it.
        recorder = new Greeting("New Greeting", -1);
        recorder.initRecorder(getContext());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_new_greeting, container, false);
        recordIcon = rootView.findViewById(R.id.greetings_recording_icon);
        recordLabel = rootView.findViewById(R.id.greeting_record_text);
        durationText = rootView.findViewById(R.id.greeting_recording_duration);
        nameInput = rootView.findViewById(R.id.greeting_name);
        recordCircle = rootView.findViewById(R.id.greetings_recording_circle);

        recordCircle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onRecordButtonClick();
            }
        });

        // By default one full turn of the circle lasts 60 seconds; showRecordingPreview changes
        // this to the clip length and redo sets it back.
        circleAnimation = new CircleAnimation(recordCircle, 360);
        circleAnimation.setDuration(60 * 1000);
        circleAnimation.setRepeatCount(0);

        fab = rootView.findViewById(R.id.greetings_fab);
        // The floating button and the circle share one handler, so either one moves to the next
        // step.
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onRecordButtonClick();
            }
        });

        setupBottomButtons(rootView);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_new_greeting));
        toolbar.setNavigationIcon(R.drawable.baseline_close_24);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddGreetingFragment.this.dismiss();
            }
        });

        // Registered here and removed in onPause, onDismiss and onDestroy.
        rootView.getViewTreeObserver().addOnWindowFocusChangeListener(windowFocusListener);
        return rootView;
    }

    @Override
    public void onDestroy() {
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Stops the timer so it no longer writes to the views once the fragment is destroyed.
        handler.removeCallbacks(timerRunnable);
        if (isRecording) {
            try {
                recorder.stopRecording();
            } catch (RuntimeException ex) {
                // stop fails when nothing was recorded yet; the recorder is released all the same
                ex.printStackTrace();
            }
        }
        recorder.release();
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The listener has just been removed, so focus lost is reported directly.
        LinphoneService.setWindowFocused(false);
        super.onDismiss(dialog);

        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    @Override
    public void onPause() {
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onPause();
    }

    /**
     * Shows the circle and hides the floating button, starts the sweep, records the start time,
     * and starts the timer at once.
     */
    private void showRecordingAnimation() {
        recordCircle.setVisibility(View.VISIBLE);
        fab.setVisibility(View.INVISIBLE);
        recordCircle.startAnimation(circleAnimation);
        recordStartTime = SystemClock.uptimeMillis();
        handler.postDelayed(timerRunnable, 0L);
    }

    /**
     * Reverses showRecordingAnimation and removes any pending timer runs.
     */
    private void hideRecordingAnimation() {
        recordCircle.setVisibility(View.GONE);
        if (recordCircle != null && recordCircle.getAnimation() != null) {
            recordCircle.getAnimation().cancel();
        }
        fab.setVisibility(View.VISIBLE);
        handler.removeCallbacks(timerRunnable);
    }

    /**
     * Formats the time since recordStartTime as mm:ss: 75300 ms gives 75 s, which is 1 min and 15
     * s, shown as "01:15", or as "01:15/00:42" when lastDuration is "00:42". It reposts itself
     * with no delay, so it keeps running until its callbacks are removed.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            elapsedMillis = (SystemClock.uptimeMillis() - recordStartTime);
            lastElapsedMillis = elapsedMillis;
            long secs = (int) (lastElapsedMillis / 1000);
            long mins = secs / 60;
            secs = secs % 60;

            if (lastDuration != null && !lastDuration.equals("0:00")) {
                durationText
                        .setText(String.format("%02d", mins) + ":" + String.format("%02d", secs)
                                + "/" + lastDuration);
            } else {
                durationText
                        .setText(String.format("%02d", mins) + ":" + String.format("%02d", secs));
            }

            handler.postDelayed(this, 0);
        }
    };
}
