/*
 * A dialpad key built from XML attributes that sends DTMF during a call, types into a shared
 * address field and plays a local key tone. The constructor picks one of four layouts by
 * buttonType and one of two variants by isDialpad, fills in the text and scaled icons, and
 * attaches a single handler as the click, touch and, for the "0" key, long-click listener. The
 * address field is static and shared by every button, and setAddressWidget must be called before
 * clicks can type into it. All buttons queue their tones on one static background thread.
 */
package com.lanralin.snapmobileandroid.utilities.uicomponents;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import settings.AppSettings;

import com.redcloud.mobile.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.api.AttrIds;

import logging.Logger;

import messaging.CallManager;

import app.chat.participants.DialerBottomSheetFragment;

import org.linphone.LinphoneService;
import org.linphone.call.CallActivity;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.views.AddressText;

// ---------------------------------------------------------------------------------------------------------------------

public class DialpadButton extends RelativeLayout {
    /**
     * inflate is called with attachToRoot true, so it returns the root it was given and this field
     * ends up pointing at this button itself. Only buttonType values 0 to 3 assign it, and the
     * child loop at the end of the constructor depends on it.
     */
    RelativeLayout inflatedLayout = null;
    private String digits;

    /**
     * This executor is static with a single thread, so tones from every button run one at a time
     * in the order they were submitted.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private ToneGenerator toneGenerator;

    /**
     * Static and shared by all buttons, so the most recent setAddressWidget call decides which
     * field every key types into.
     */
    private static AddressText addressWidget;
    public static void setAddressWidget(AddressText awidget) {
        addressWidget = awidget;
    }
    public static void resetAddress() {
        // setAddressWidget must have been called first.
        addressWidget.clear();
    }

    // ---------------------------------------------------------------------------------------------------------------------
    public DialpadButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The indexes read below come from R.styleable.DialpadButton, so this array has to list
        // the same attributes in the same order.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AttrIds.DIALPAD_BUTTON);

        // 0 is a digit with letters and optional extra text, 1 a digit with a small icon on its
        // left, 2 an image or text in its place, 3 a digit with an image.
        int type = typedArray.getInt(R.styleable.DialpadButton_buttonType, 0); // defaults: digit
        digits = typedArray.getString(R.styleable.DialpadButton_digits);
        String letters = typedArray.getString(R.styleable.DialpadButton_letters);
        String additionalText = typedArray.getString(R.styleable.DialpadButton_additionalText);

        Drawable smallIcon = typedArray.getDrawable(R.styleable.DialpadButton_smallIcon);
        // The default of 1 keeps the icon at its intrinsic size. A scale of 1.5 turns a 48x48 icon
        // into 72x72.
        Float iconScale = typedArray.getFloat(R.styleable.DialpadButton_iconScale,1);
        Drawable largeIcon = typedArray.getDrawable(R.styleable.DialpadButton_largeIcon);

        // true selects the dialpad_ layouts and false the dialer_ ones, for each of the four
        // types.
        boolean isDialpad = typedArray.getBoolean(R.styleable.DialpadButton_isDialpad, true);

        final LayoutInflater inflater = (LayoutInflater) getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

//dialer additionalText
        if  (type == 0) {
            if (isDialpad) {
                inflatedLayout = (RelativeLayout) inflater.inflate(R.layout.dialpad_button_digit_additional, this, true);
            }
            else {
                inflatedLayout = (RelativeLayout) inflater.inflate(R.layout.dialer_button_digit_additional, this, true);
            }
            TextView digitsView = inflatedLayout.findViewById(R.id.dialpad_button_text_large);
            TextView lettersView = inflatedLayout.findViewById(R.id.dialpad_button_text_small);
            TextView additionalTextView = inflatedLayout.findViewById(R.id.dialpad_button_text_additional);


            digitsView.setText(digits);
            lettersView.setText(letters);
            // When the attribute is absent, the text from the layout file stays as it is.
            if (additionalText != null)
                additionalTextView.setText(additionalText);
        }
//dialer digit with an icon on the left
        else if (type == 1) {
            if (isDialpad) {
                inflatedLayout = (RelativeLayout) inflater.inflate(R.layout.dialpad_button_text, this, true);
            }
            else {
                inflatedLayout = (RelativeLayout) inflater.inflate(R.layout.dialer_button_text, this, true);
            }
            TextView view = inflatedLayout.findViewById(R.id.dialpad_button_text_large);
            view.setVisibility(VISIBLE);
            view.setText(digits);

            if (smallIcon != null) {
                // The casts truncate toward zero, so a 33 px side at scale 0.5 gives 16, not 17.
                int wSmall = (int) (smallIcon.getIntrinsicWidth() * iconScale);
                int hSmall = (int) (smallIcon.getIntrinsicHeight() * iconScale);
                // The icon has to be a bitmap drawable, because it is cast to BitmapDrawable
                // before its bitmap is rescaled.
                Bitmap bmpSmall = ((BitmapDrawable) smallIcon).getBitmap();
                view.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bmpSmall, wSmall, hSmall, true)), null, null, null);
            }
        }
//dialer image, or the additional text in its place
        else if  (type == 2) {
            if (isDialpad){
                inflatedLayout = (RelativeLayout) inflater.inflate(R.layout.dialpad_button_image, this, true);
            }
            else{
                inflatedLayout = (RelativeLayout) inflater.inflate(R.layout.dialer_button_image, this, true);
            }

            //If text available show it instead of an image
            if(additionalText != null && additionalText.length() > 0 )  {
                TextView textView = inflatedLayout.findViewById(R.id.dialpad_button_text_large);
                ImageView imageViewLarge = inflatedLayout.findViewById(R.id.dialpad_button_image);

                textView.setText(additionalText);
                textView.setVisibility(VISIBLE);
                imageViewLarge.setVisibility(GONE);
            }else {
                ImageView imageViewLarge = inflatedLayout.findViewById(R.id.dialpad_button_image);
                int wLarge = (int) (largeIcon.getIntrinsicWidth() * iconScale);
                int hLarge = (int) (largeIcon.getIntrinsicHeight() * iconScale);
                Bitmap bmpLarge = ((BitmapDrawable) largeIcon).getBitmap();

                imageViewLarge.setImageDrawable(new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bmpLarge, wLarge, hLarge, true)));
                imageViewLarge.setVisibility(VISIBLE);
            }
        }
//dialer digit with an image
        else if  (type == 3) {

            if (isDialpad) {
                inflatedLayout = (RelativeLayout) inflater.inflate(R.layout.dialpad_button_text, this, true);
            }
            else {
                inflatedLayout = (RelativeLayout) inflater.inflate(R.layout.dialer_button_text, this, true);
            }
            TextView view = inflatedLayout.findViewById(R.id.dialpad_button_text_large);
            view.setText(digits);


            // Without largeIcon, the image view keeps whatever visibility and content the layout
            // file gives it.
            if (largeIcon != null) {
                ImageView imageViewSmall = inflatedLayout.findViewById(R.id.dialpad_button_image);

                int wSmall = (int) (largeIcon.getIntrinsicWidth() * iconScale);
                int hSmall = (int) (largeIcon.getIntrinsicHeight() * iconScale);

                Bitmap bmpSmall = ((BitmapDrawable) largeIcon).getBitmap();
                imageViewSmall.setImageDrawable(new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bmpSmall, wSmall, hSmall, true)));
                imageViewSmall.setVisibility(VISIBLE);
            }
        }

        // The children are made non-clickable and non-focusable so that taps reach this button,
        // where the handler's listeners run.
        for (int i = 0; i < inflatedLayout.getChildCount(); ++i) {
            View nextChild = inflatedLayout.getChildAt(i);
            nextChild.setClickable(false);
            nextChild.setFocusable(false);
            nextChild.setFocusableInTouchMode(false);
        }

        this.setClickable(true);
        this.setEnabled(true);
        this.setFocusable(true);
        // Focusable, but not in touch mode, so a tap fires a click at once instead of first taking
        // focus.
        this.setFocusableInTouchMode(false);

        // One handler object serves all three roles, so its toneActive flag is kept per button.
        DialpadButton.DialpadTouchHandler touchHandler = new DialpadButton.DialpadTouchHandler();
        this.setOnClickListener(touchHandler);
        this.setOnTouchListener(touchHandler);

        // Only the "0" key gets a long press, which types "+".
        if ("0".equals(digits)) {
            this.setOnLongClickListener(touchHandler);
        }

        // Recycled only after every attribute has been read. The TypedArray must not be touched
        // after this call.
        typedArray.recycle();
    }

    // ---------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean performClick() {
        return super.performClick();
    }

    // ---------------------------------------------------------------------------------------------------------------------
    private class DialpadTouchHandler implements OnClickListener, OnTouchListener, OnLongClickListener {

        /**
         * The first character of the digits attribute. Keys such as '*' or '#' fall through to the
         * default tone in playTone.
         */
        final char digit;
        /**
         * Set before a tone is queued and cleared by the background task after startTone. onClick
         * skips queuing another tone while it is set.
         */
        boolean toneActive;

        // ---------------------------------------------------------------------------------------------------------------------
        DialpadTouchHandler() {
            // Every button needs a non-empty digits attribute, because its first character is read
            // here.
            digit = digits.charAt(0);
        }

        private synchronized void  playTone() {
            // No tone is played when DialerBottomSheetFragment has no instance.
            if (DialerBottomSheetFragment.getInstance() == null) { //Check if there is an active widget
                return;
            }

            toneActive = true;
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    AudioManager audioManager = ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE));
                    int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                    int currentNotificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

                    Logger.log("DialpadButton", "Current notification volume is " + currentNotificationVolume  + " and max volume is " + streamMaxVolume);

                    if (toneGenerator == null) {
                        // The volume follows the notification stream's current level. For example,
                        // a level of 5 out of 7 gives 5/7 × 100 ≈ 71.4, which is truncated to 71.
                        toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, (int) ((double)currentNotificationVolume / streamMaxVolume * ToneGenerator.MAX_VOLUME));
                    }

                    // Any character that is not 0 to 9 plays the DTMF 0 tone.
                    int toneToPlay = ToneGenerator.TONE_DTMF_0;
                    switch (digit) {
                        case '0': toneToPlay = ToneGenerator.TONE_DTMF_0; break;
                        case '1': toneToPlay = ToneGenerator.TONE_DTMF_1; break;
                        case '2': toneToPlay = ToneGenerator.TONE_DTMF_2; break;
                        case '3': toneToPlay = ToneGenerator.TONE_DTMF_3; break;
                        case '4': toneToPlay = ToneGenerator.TONE_DTMF_4; break;
                        case '5': toneToPlay = ToneGenerator.TONE_DTMF_5; break;
                        case '6': toneToPlay = ToneGenerator.TONE_DTMF_6; break;
                        case '7': toneToPlay = ToneGenerator.TONE_DTMF_7; break;
                        case '8': toneToPlay = ToneGenerator.TONE_DTMF_8; break;
                        case '9': toneToPlay = ToneGenerator.TONE_DTMF_9; break;
                        default: break;
                    }


                    // The tone lasts 75 ms. Clearing the field afterwards means the next tone
                    // builds a new generator with the volume in force at that moment.
                    outerButton().toneGenerator.startTone(toneToPlay, 75);
                    toneGenerator = null;
                    toneActive = false;
                }
            });
        } // end playTone

        /**
         * While a call is being added or a transfer is pending, onClick still types the digit but
         * sends no DTMF.
         */
        private boolean isCallActive() {
            return CallActivity.addingCall || CallActivity.transferPending;
        } // end isCallActive

        // ---------------------------------------------------------------------------------------------------------------------
        @Override
        public void onClick(View v) {

            // Until the service is ready, a click does nothing at all: no DTMF, no typing, no
            // tone.
            if (!LinphoneService.isReady())
                return;

            Core mCore = CallManager.getCore();
            // Any DTMF still sounding is stopped before the next one is sent.
            mCore.stopDtmf();
            if (mCore.inCall() && !isCallActive()) {
                Call currentCall = mCore.getCurrentCall();
                // When the core reports no current call, the first entry of its call list receives
                // the DTMF.
                if (currentCall == null) {
                    currentCall = mCore.getCalls()[0];
                }
                currentCall.sendDtmf(digit);
            }

            // The digit is also typed into the shared address field during a call, as long as a
            // field has been set.
            if (addressWidget != null){
                addressWidget.append(String.valueOf(this.digit));

                //Typing the configured debug number opens the log options
                if (AppSettings.getInstance().getDebugDialCode() != null &&
                        addressWidget.getUnformattedNumber().equals(AppSettings.getInstance().getDebugDialCode())) {
                    showLogDialog();
                }
                // The suggestions are filtered again with the unformatted number after every
                // digit.
                if(DialerBottomSheetFragment.getInstance() != null) {
                    DialerBottomSheetFragment.getInstance().filterSuggestions(addressWidget.getUnformattedNumber());
                }
            }

            // A new tone is queued only when none is pending for this button.
            if(!toneActive) {
                toneActive = true;
                playTone();
            }
        } // end onClick

        /**
         * Lets the anonymous Runnable in playTone reach the enclosing button's toneGenerator
         * field.
         */
        final DialpadButton outerButton() {
            return DialpadButton.this;

        }

        // ---------------------------------------------------------------------------------------------------------------------
        void showLogDialog() {
            // The menu depends on the logging state. When logging is on, item 0 turns it off and
            // item 1 uploads the log collection if a core exists. When logging is off, item 0
            // turns it on.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getContext().getString(R.string.debug_popup_title));
            if (AppSettings.getInstance().isLogEnabled())
                builder.setItems(getContext().getResources().getStringArray(R.array.popup_send_log), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0)
                            AppSettings.getInstance().setLogEnabled(false);
                        if (which == 1) {
                            Core tempCore = CallManager.getCoreOrNull();
                            if (tempCore != null) {
                                tempCore.uploadLogCollection();
                            }
                        }

                    }
                });
            else
                builder.setItems(getContext().getResources().getStringArray(R.array.popup_enable_log), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0)
                            AppSettings.getInstance().setLogEnabled(true);
                    }
                });

            builder.show();
            // The field is cleared right after the dialog is shown, so the debug code does not
            // stay in the number.
            addressWidget.clear();
        }

        // ---------------------------------------------------------------------------------------------------------------------
        @Override
        public boolean onLongClick(View v) {
            // Returning true in every case consumes the long press, so no click follows when the
            // finger lifts.
            if (!LinphoneService.isReady())
                return true;

            if (addressWidget == null) {
                return true;
            }
            addressWidget.append("+");
            return true;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false lets normal click handling continue. Returning true when the service
            // is not ready consumes the touch, so onClick never runs.
            AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();

            // When the ringer is silent or on vibrate, the touch passes straight through and the
            // call views are not refreshed.
            if (ringerMode != AudioManager.RINGER_MODE_NORMAL)
                return false;

            if (!LinphoneService.isReady()) {
                return true;
            }

            // While the call screen is active, its views are refreshed on every touch event of the
            // key.
            if (CallActivity.isActive())
                CallActivity.instance().updateCallViews();

            return false;
        }
    }
}
