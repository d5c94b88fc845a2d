/*
 * Shows an about screen as a bottom sheet that opens at full display height. It lists the app's
 * version name and a voice version, and has rows that send feedback or open the corporate site
 * through the hosting LinphoneActivity. When the dialog shows, its sheet container is resized to
 * the display height and expanded. Window focus changes go to LinphoneService while the view
 * lives. The listener is added in onCreateView and removed on pause, dismiss and destroy.
 * Dismissal also reports focus lost and forwards the event to the host activity when it listens
 * for dismissals.
 */
package app.answering;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.redcloud.mobile.R;

import logging.Logger;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;

import app.calls.UserSession;

public class AboutFragment extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {

    /**
     * Kept so the focus listener can be removed in later lifecycle callbacks; it is null until
     * onCreateView runs.
     */
    private View rootView;

    // forwards window focus changes to the service
    private final ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            Logger.debug("AboutFragment", "hasFocus: " + hasFocus);
            LinphoneService.setWindowFocused(hasFocus);

        }
    };


    /**
     * Reads the display height in pixels through the host activity's window manager; the context
     * must be an Activity or the cast throws.
     */
    private int getScreenHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Activity activity = (Activity) getContext();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Finds the sheet container by Material's design_bottom_sheet id, gives it the full display
     * height and expands it, so the sheet opens at full height rather than at its peek height; if
     * the container is not found, nothing changes.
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
            // Setting the params back on the view makes it lay out again with the new height.
            bottomSheet.setLayoutParams(layoutParams);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The sheet is expanded from the show listener, once the shown dialog's container can be
        // looked up.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                expandBottomSheet((com.google.android.material.bottomsheet.BottomSheetDialog) d);
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_about, container, false);

        TextView version = rootView.findViewById(R.id.fragment_about_version);
        TextView versionVoice = rootView.findViewById(R.id.fragment_about_voice_version);

        PackageInfo packageInfo;
        String versionName = null;
        String voiceVersion = null;
        try {
            // Reads the installed package's versionName; a NameNotFoundException leaves both
            // values null, so neither label is set.
            packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName = packageInfo.versionName;

            voiceVersion = "1";
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }

        // A label keeps its layout text when its value is null.
        if (versionName != null) {
            version.setText(getString(R.string.version) + ": " + versionName);
        }

        if (voiceVersion != null) {
            versionVoice.setText(getString(R.string.voice_version) + ": " + voiceVersion);
        }

        RelativeLayout submitTicketButton = rootView.findViewById(R.id.fragment_about_submit_layout);
        View submitTicketLine = rootView.findViewById(R.id.submit_layout_line);

        String feedbackEmail = UserSession.instance.feedbackEmail;

        if ((feedbackEmail != null &&
                !feedbackEmail.equals("") &&
                !feedbackEmail.equalsIgnoreCase("null"))) {
            // the submit entry is shown whether or not a feedback address is set
        }
        submitTicketLine.setVisibility(View.VISIBLE);
        submitTicketButton.setVisibility(View.VISIBLE);

        // Both click handlers cast the host to LinphoneActivity, so the fragment must be hosted by
        // one.
        submitTicketButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((LinphoneActivity) getActivity()).sendFeedback();
            }
        });

        RelativeLayout fragment_about_corp =
                rootView.findViewById(R.id.fragment_about_corp);
        fragment_about_corp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((LinphoneActivity) getActivity()).openCorporateSite();
            }
        });

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_about));
        toolbar.setNavigationIcon(R.drawable.baseline_close_24);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AboutFragment.this.dismiss();
            }
        });

        // Registered here; each later removal is wrapped in a try so a failure such as a null
        // rootView only prints a trace.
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
        super.onDestroy();
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);

        } catch (Exception ex){
            ex.printStackTrace();
        }
        // The listener is already removed, so the service is told directly that focus is lost.
        LinphoneService.setWindowFocused(false);
        super.onDismiss(dialog);

        // After the fragment's own dismiss handling, the event is passed on to the host when it
        // implements OnDismissListener.
        FragmentActivity activity = getActivity();
        if(activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }

    }

    @Override
    public void onPause() {
        try {

            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        super.onPause();
    }
}
