/*
 * Drives the dial pad sheet end to end on a signed-in main screen. The twelve DialpadButton keys
 * are gathered by walking the numpad view tree and found by their large label. With them the test
 * checks typing, erasing, key tones, contact suggestions, placing a SIP call, sending DTMF during
 * a call, handing the number to the phone's dialer and calling a suggested contact's second
 * number. The activity and service controller are fields so tearDown can destroy the service and
 * clear the static SIM number and SIP configuration, which would otherwise carry into later tests.
 */
package app.chat.participants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanralin.snapmobileandroid.utilities.uicomponents.DialpadButton;
import com.redcloud.mobile.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.views.AddressText;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import app.calls.ServerContact;
import app.login.AssistantRequests;
import messaging.CallManager;
import testsupport.StandInApp;

@RunWith(RobolectricTestRunner.class)
public class DialerBottomSheetFragmentTest {
    private LinphoneActivity main;
    private ServiceController<LinphoneService> service;

    @After
    public void tearDown() {
        LinphoneActivity.simPhoneNumber = null;
        service.destroy();
        AssistantRequests.clearSipConfig();
    }

    /**
     * Depth-first walk that appends DialpadButtons in child order and never descends into a button
     * itself, so views nested inside a key are never counted as keys.
     */
    private static void collectButtons(View view, List<DialpadButton> out) {
        if (view instanceof DialpadButton) {
            out.add((DialpadButton) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectButtons(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * Compares the text of each key's large label exactly with the digit; when no key matches it
     * throws an AssertionError naming the digit, which fails the test.
     */
    private static DialpadButton key(List<DialpadButton> keys, String digit) {
        for (DialpadButton b : keys) {
            if (digit.equals(((android.widget.TextView) b.findViewById(R.id.dialpad_button_text_large)).getText().toString())) return b;
        }
        throw new AssertionError("no key " + digit);
    }

    @Test
    public void typedDigitsPlayTonesNarrowSuggestionsEraseAndPlaceTheCall() throws Exception {
        // signed in, on the main screen, which starts the SIP service and loads the contacts
        main = StandInApp.signIn("1001@acme.example", "alice-1001");
        service = StandInApp.startedService(LinphoneService.class);
        Core core = CallManager.getCore();
        // Suggestions come from the loaded contacts, so the dialer is opened only after more than
        // one contact is in ServerContact.contacts.
        StandInApp.until("the contacts", () -> ServerContact.contacts.size() > 1);

        main.findViewById(R.id.dialer_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialerBottomSheetFragment dialer = DialerBottomSheetFragment.getInstance();
        assertNotNull(dialer);
        View root = dialer.getView();
        List<DialpadButton> keys = new ArrayList<>();
        collectButtons(root.findViewById(R.id.numpad), keys);
        assertEquals(12, keys.size());
        AddressText address = root.findViewById(R.id.address);
        RecyclerView suggestions = root.findViewById(R.id.call_contact_suggestions);
        assertTrue(suggestions.getAdapter().getItemCount() > 1);
        // A RecyclerView only creates child rows when laid out, so measuring and laying it out at
        // 1000 by 1000 makes getChildCount reflect the filtered list; the check passes when
        // exactly one row remains and it shows the expected contact.
        BooleanSupplier evanOnly = () -> {
            suggestions.measure(0, 0);
            suggestions.layout(0, 0, 1000, 1000);
            return suggestions.getChildCount() == 1 && StandInApp.texts(suggestions.getChildAt(0)).contains("Evan Ellis");
        };

        for (String d : new String[]{"5", "5", "5", "0", "1", "0", "6", "9"}) key(keys, d).performClick();
        root.findViewById(R.id.erase).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Eight digits were typed and erase removed the last one, leaving the seven expected here.
        assertEquals("5550106", address.getUnformattedNumber());
        StandInApp.until("Evan Ellis alone suggested", evanOnly);

        key(keys, "0").performLongClick();
        // A long press on the zero key appends a plus sign instead of a zero.
        assertEquals("5550106+", address.getUnformattedNumber());
        root.findViewById(R.id.erase).performClick();

        Thread.sleep(300);
        // The pause comes before the tones recorded by ShadowToneGenerator are read; at least one
        // key press must have played a tone.
        assertTrue(ShadowToneGenerator.getPlayedTones().size() > 0);

        root.findViewById(R.id.call).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, core.getCallsNb());
        Call call = core.getCalls()[0];
        assertEquals("5550106", call.getRemoteAddress().getUsername());
        assertEquals(Call.State.OutgoingProgress, call.getState());
        // The call must be placed to the seven typed digits, be in OutgoingProgress, and leave the
        // address field empty.
        assertEquals("", address.getUnformattedNumber());
        // while the call is up, a key also sends its digit on the call
        key(keys, "4").performClick();
        // With a call in progress, a key press is also sent on the call as a DTMF digit.
        assertEquals("4", call.getDtmfSequence());
        root.findViewById(R.id.erase).performClick();
        // The call is ended so the phone-dialer step below can check that no SIP call exists.
        call.terminate();

        // the calling method chosen, "phone", hands the number to the phone's dialer
        LinphoneActivity.simPhoneNumber = "5550100";
        root.findViewById(R.id.dialpad_select_calling_method).performClick();
        // the selector's menu: in the app, with the phone, ask every time
        ListView methods = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The ListView is the content of the latest popup window the application showed, the
        // selector menu just opened; position 1 is its second entry.
        methods.performItemClick(null, 1, 1);
        key(keys, "7").performClick();
        root.findViewById(R.id.call).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:7", dial.getDataString());
        // Calling with the phone method starts an ACTION_DIAL intent carrying only the typed
        // digit, and places no SIP call.
        assertEquals(0, core.getCallsNb());

        // the contact suggested (Evan Ellis) has two numbers: one is picked and called, and the dialer closes
        for (String d : new String[]{"5", "5", "5", "0", "1", "0", "6"}) key(keys, d).performClick();
        StandInApp.until("Evan Ellis alone suggested", evanOnly);
        suggestions.getChildAt(0).performClick();
        ListView numbers = ShadowDialog.getLatestDialog().findViewById(R.id.lv);
        // The suggested contact's numbers are listed in a dialog; picking position 1 calls the
        // second number, which is the username asserted next.
        numbers.performItemClick(null, 1, 1);
        assertEquals("15550106070", core.getCalls()[0].getRemoteAddress().getUsername());
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper runs, getInstance returns null, so the sheet was dismissed once the
        // call was placed.
        assertNull(DialerBottomSheetFragment.getInstance());
    }
}
