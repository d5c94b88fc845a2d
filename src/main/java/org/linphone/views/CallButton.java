/*
 * Places a call to the number in the address field when tapped. The choice between the app and the
 * phone's dialer comes from a stored call-type setting. Calls can only go through the app when
 * there is no SIM number. While an external listener is set, a tap with a number present goes to
 * that listener instead. An empty field never reaches either path.
 */
package org.linphone.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;

import com.redcloud.mobile.R;

import org.linphone.LinphoneActivity;

import app.auth.PrefsHelper;
import app.chat.participants.DialerBottomSheetFragment;

/**
 * The dialer's call key: it calls the number in the address field the way the call-type setting
 * ("calltype.enable") says: 0 in the app, 1 with the phone's dialer, 2 asking each time; without a
 * SIM number always in the app. While another listener is set (the dialer's transfer), a tap with
 * a number typed goes to that listener instead.
 */
public class CallButton extends AppCompatImageView implements View.OnClickListener {
    private AddressText address;
    private View.OnClickListener externalClickListener;

    public CallButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setAddressWidget(AddressText address) {
        this.address = address;
    }

    public void setExternalClickListener(View.OnClickListener listener) {
        externalClickListener = listener;
    }

    public void resetExternalClickListener() {
        externalClickListener = null;
    }

    @Override
    public void onClick(View v) {
        // A button with no address field attached behaves as if the field were empty.
        final String number = address == null ? "" : address.getUnformattedNumber();
        // Checked before the external listener, so that listener is only called when a number is
        // present.
        if (number.isEmpty()) {
            return;
        }
        if (externalClickListener != null) {
            externalClickListener.onClick(v);
            return;
        }
        int callType = PrefsHelper.getIntSafe(PreferenceManager.getDefaultSharedPreferences(getContext()), "calltype.enable", 0);
        // Without a SIM number, the setting is ignored and the call always goes through the app.
        if (LinphoneActivity.simPhoneNumber == null || callType == 0) {
            callInApp(number);
        } else if (callType == 1) {
            callWithPhone(number);
        } else {
            PopupMenu popup = new PopupMenu(getContext(), this);
            popup.getMenuInflater().inflate(R.menu.dialer_calling_type_menu, popup.getMenu());
            // The "ask" entry is removed because the menu itself is the asking step; only the
            // phone and app choices stay.
            popup.getMenu().removeItem(R.id.call_type_ask);
            popup.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.call_type_phone) {
                    callWithPhone(number);
                } else {
                    callInApp(number);
                }
                return true;
            });
            popup.show();
        }
    }

    private void callInApp(String number) {
        DialerBottomSheetFragment dialer = DialerBottomSheetFragment.getInstance();
        // When no dialer instance exists, the tap does nothing.
        if (dialer != null) {
            dialer.dialNumber(number);
        }
    }

    private void callWithPhone(String number) {
        // ACTION_DIAL opens the phone's dialer with the number filled in; the user still has to
        // place the call there.
        getContext().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
        // The address field is not null here, because onClick returned early when it was missing.
        address.clear();
    }
}
