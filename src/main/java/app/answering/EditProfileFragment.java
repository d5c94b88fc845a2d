/*
 * Shows a full-height bottom-sheet form for editing the user's first name, last name, status
 * message and email, prefilled from UserSession. It sends the non-empty fields as a subscriber
 * update request through AuthManager. When the dialog is shown, the sheet is stretched to the
 * screen height. The avatar is loaded through ImageLoader only when a Gravatar URL exists and
 * Gravatar is enabled. Submitting from the toolbar writes each non-empty value into UserSession,
 * sends the request, notifies LinphoneActivity and dismisses, while the fragment itself receives
 * the request's success, error and interceptor callbacks and only logs them. While the view
 * exists, a window-focus listener mirrors the dialog window's focus into LinphoneService.
 */
package app.answering;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.redcloud.mobile.R;

import de.hdodenhof.circleimageview.CircleImageView;

import app.auth.AuthManager;
import app.auth.ImageLoader;
import app.calls.UserSession;
import app.chat.participants.MainTabsFragment;

import com.bumptech.glide.load.engine.GlideException;

import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.request.RequestListener;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.util.HashMap;

import logging.Logger;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;

/**
 * Implements the three AuthManager callback interfaces so that submitProfile can pass this same
 * instance as success handler, error handler and response interceptor.
 */
public class EditProfileFragment extends BottomSheetDialogFragment implements AuthManager.SuccessHandler, AuthManager.ErrorHandler, AuthManager.ResponseInterceptor {

    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText statusMessageEdit;
    private EditText emailEdit;
    private CircleImageView gravatarImage;
    private View rootView;

    /**
     * Added to the root view's ViewTreeObserver in onCreateView; each focus change of this sheet's
     * window is pushed to LinphoneService as a plain boolean.
     */
    private final ViewTreeObserver.OnWindowFocusChangeListener focusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            Logger.info("EditUserProfileFragment", "hasFocus: " + hasFocus);
            LinphoneService.setWindowFocused(hasFocus);
        }
    };

    /**
     * Casts the context to Activity, so the fragment must be attached to an Activity host; returns
     * the default display's full height in pixels, which expandBottomSheet uses as the sheet
     * height.
     */
    private int getScreenHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Activity activity = (Activity) getContext();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Click handler for the change-gravatar text; hands the Gravatar URL to whichever app handles
     * ACTION_VIEW for it.
     */
    private void openGravatarSite(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://en.gravatar.com/ "));
        startActivity(browserIntent);
    }

    /**
     * Forces the sheet fully open: the design_bottom_sheet frame is the container
     * BottomSheetDialog places the content in, so giving it the screen height and then setting
     * STATE_EXPANDED skips the collapsed peek height. If the frame is not found, nothing changes.
     */
    private void expandBottomSheet(BottomSheetDialog dialog) {
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
            int height = getScreenHeight();
            if (layoutParams != null) {
                layoutParams.height = height;
            }
            // Setting the params again makes the frame request a layout pass with the new height.
            bottomSheet.setLayoutParams(layoutParams);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Expansion is deferred to the show callback, when the dialog's sheet container is in
        // place, rather than being done at creation.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {
                expandBottomSheet((BottomSheetDialog) dialog);
            }
        });
        return dialog;

    }

    /**
     * Builds a form map with fixed object and action values plus the current user id and domain,
     * then adds message, first_name, last_name and email only for fields that are not empty. An
     * empty field is left out and its UserSession value is kept, so no field can be cleared from
     * here. For example, with only the email filled, the map holds five entries.
     */
    public void submitProfile() {

        Logger.info("EditUserProfileFragment", "Tried to submit....");
        HashMap<String, String> params = new HashMap<>();
        params.put("object", "subscriber");
        params.put("action", "update");
        params.put("user", UserSession.getUserId());
        params.put("domain", UserSession.getDomain());
        if (!"".equals(statusMessageEdit.getText().toString())) {
            String message =  statusMessageEdit.getText().toString();
            UserSession.setMessage(message);
            params.put("message", message);
        }
        if (!"".equals(firstNameEdit.getText().toString())) {
            String firstName =  firstNameEdit.getText().toString();
            UserSession.setFirstName(firstName);
            params.put("first_name", firstName);
        }
        if (!"".equals(lastNameEdit.getText().toString())) {
            String lastName =  lastNameEdit.getText().toString();
            UserSession.setLastName(lastName);
            params.put("last_name", lastName);
        }
        if (!"".equals(emailEdit.getText().toString())) {
            String email =  emailEdit.getText().toString();
            UserSession.setEmail(email);
            params.put("email", email);
        }


        // The request is asynchronous; the steps below run at once, so the sheet is closed before
        // any response or error reaches the handlers.
        AuthManager.sendRequest(getContext(), UserSession.instance.getApiBaseUrl(), params, this, this, this);
        // Hides the soft keyboard through whichever view in the activity holds focus; skipped when
        // there is no host or no focused view.
        if ((getActivity() != null) && (getActivity().getCurrentFocus() != null)) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
        // The cast throws if the host is not a LinphoneActivity, and getActivity() is null once
        // detached; either exception is caught and logged, and dismiss() is then skipped too,
        // leaving the sheet open.
        try {
            ((LinphoneActivity) getActivity()).onProfileUpdated();
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void intercept(@Nullable final NetworkResponse response, final int requestCode, @Nullable final Object tag) {
        if (response != null) {
            Logger.info("Volley response code update subscriber", response.statusCode + response.data.toString());
        }
    }

    @Override
    public void handleSuccess(String response, int requestCode, @Nullable Object tag) {
        Logger.info("EditUserProfileFragment", "Volley update successful");
    }

    @Override
    public void handleError(VolleyError error, int requestCode, @Nullable Object tag) {
        if ((error != null) && (error.networkResponse != null) && (error.networkResponse.data != null)) {
            Logger.error("Volley Error Update Subscriber", error.getMessage() + " " + error.networkResponse.data.toString());
        } else if ((error != null) && (error.getMessage() != null)) {
            Logger.error("Volley Error Update Subscriber", error.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if ((MainTabsFragment.optionsMenu != null) &&
                (MainTabsFragment.optionsMenu.findItem(R.id.action_bar_search) != null)) {
            MenuItemCompat.collapseActionView(MainTabsFragment.optionsMenu.findItem(R.id.action_bar_search));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Making the root focusable in touch mode and requesting focus on it means focus starts on
        // the root rather than on one of the text fields.
        rootView = inflater.inflate(R.layout.fragment_edit_user_profile, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        firstNameEdit = rootView.findViewById(R.id.user_profile_first_name_edit);
        lastNameEdit = rootView.findViewById(R.id.user_profile_last_name_edit);
        statusMessageEdit = rootView.findViewById(R.id.user_profile_status_message_edit);
        // The login name is shown from UserSession but kept only as a local variable, so
        // submitProfile never reads or sends it.
        EditText loginNameEdit = rootView.findViewById(R.id.user_profile_login_name_edit);
        emailEdit = rootView.findViewById(R.id.user_profile_email_edit);
        gravatarImage = rootView.findViewById(R.id.profile_gravatar);
        TextView gravatarDescription = rootView.findViewById(R.id.change_gravatar_description);
        TextView gravatarTextView = rootView.findViewById(R.id.change_gravatar);

        // Set EditText and TextView
        firstNameEdit.setText(UserSession.getFirstName());
        lastNameEdit.setText(UserSession.getLastName());
        loginNameEdit.setText(UserSession.getUsername());
        statusMessageEdit.setText(UserSession.getMessageText());
        // Email is set only when non-null; the other fields are set from whatever UserSession
        // returns.
        if (UserSession.getEmail() != null) {
            emailEdit.setText(UserSession.getEmail());
        }

        // Remote loading needs a non-null, non-empty Gravatar URL and Gravatar enabled in
        // ImageLoader; otherwise the default drawable is shown directly.
        if ((UserSession.instance.getGravatarUrl() != null) && (!UserSession.instance.getGravatarUrl().equals("")) && (ImageLoader.isGravitarEnabled(getContext()))) {
            ImageLoader.load(new ImageLoader.ImageRequest(getContext())
                    .setUrl(UserSession.instance.getGravatarUrl())
                    .setPlaceholderId(R.drawable.gravitar_default)
                    .setDrawableListener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException glideException, Object model, Target<Drawable> target, boolean isFirstResource) {
                            gravatarImage.setImageResource(R.drawable.gravitar_default);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets Glide put the loaded drawable into the image
                            // view itself.
                            return false;
                        }
                    })
                    .setImageView(gravatarImage));
        } else {
            gravatarImage.setImageResource(R.drawable.gravitar_default);
        }

        // With Gravatar disabled the change link is hidden, though its click listener is still
        // attached on the next line.
        if (!ImageLoader.isGravitarEnabled(getContext())) {
            gravatarTextView.setVisibility(View.GONE);
        }
        gravatarTextView.setOnClickListener((v) -> openGravatarSite(v));
        // The description is assembled from three string resources, and only the Gravatar name
        // gets the secondary colour. Each grey span also covers the space padded onto its part:
        // for a part2 of length 10, ssb2 holds 11 characters and its span covers 0 to 11.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        String part1 = getResources().getString(R.string.gravatar);
        String part2 = getResources().getString(R.string.change_gravatar_desc_1);
        String part3 = getResources().getString(R.string.change_gravatar_desc_2);
        SpannableString ssb1 = new SpannableString(part1);
        ssb1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.secondary, getContext().getTheme())), 0, part1.length(), 0);
        SpannableString ssb2 = new SpannableString(part2 + " ");
        ssb2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.grey_text_color, getContext().getTheme())), 0, part2.length() + 1, 0);
        SpannableString ssb3 = new SpannableString(" " + part3);
        ssb3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.grey_text_color, getContext().getTheme())), 0, part3.length() + 1, 0);
        
        // The append order differs from the part numbering: desc_1, then the Gravatar name, then
        // desc_2, giving desc_1 + space + name + space + desc_2.
        spannableStringBuilder.append(ssb2);
        spannableStringBuilder.append(ssb1);
        spannableStringBuilder.append(ssb3);

        gravatarDescription.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
        if (!ImageLoader.isGravitarEnabled(getContext())) {
            gravatarDescription.setVisibility(View.GONE);
        }

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_my_profile));
        toolbar.setNavigationIcon(R.drawable.baseline_close_24);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Submit lives in the toolbar's own menu, not the activity's options menu; returning false
        // reports the click as not consumed.
        toolbar.inflateMenu(R.menu.submit_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                if (itemId == R.id.action_bar_submit) {
                    submitProfile();
                }
                return false;
            }
        });

        // Removed again in onPause, onDismiss and onDestroy, each inside a try because rootView is
        // null there if onCreateView never ran.
        rootView.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
        return rootView;
    }

    @Override
    public void onDestroy() {
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onDismiss(final DialogInterface dialogInterface) {
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LinphoneService.setWindowFocused(false);
        super.onDismiss(dialogInterface);
        FragmentActivity activity = getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialogInterface);
        }
    }

    @Override
    public void onPause() {
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }
}
