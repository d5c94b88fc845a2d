package app.chat.participants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lanralin.snapmobileandroid.utilities.uicomponents.DialpadButton;
import com.redcloud.mobile.R;

import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToneGenerator;

import app.calls.LocalContact;
import app.calls.ServerContact;
import app.login.AssistantRequests;
import app.calls.UserSession;
import messaging.CallManager;

@RunWith(RobolectricTestRunner.class)
public class DialerBottomSheetFragmentTest {
    private ActivityController<AppCompatActivity> main;
    private ServiceController<LinphoneService> service;

    @After
    public void tearDown() {
        ServerContact.contacts.clear();
        LinphoneActivity.simPhoneNumber = null;
        main.pause().stop().destroy();
        service.destroy();
        AssistantRequests.clearSipConfig();
    }

    private static void collectButtons(View view, List<DialpadButton> out) {
        if (view instanceof DialpadButton) {
            out.add((DialpadButton) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectButtons(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static DialpadButton key(List<DialpadButton> keys, String digit) {
        for (DialpadButton b : keys) {
            if (digit.equals(((android.widget.TextView) b.findViewById(R.id.dialpad_button_text_large)).getText().toString())) return b;
        }
        throw new AssertionError("no key " + digit);
    }

    @Test
    public void typedDigitsPlayTonesNarrowSuggestionsEraseAndPlaceTheCall() throws Exception {
        for (List<?> list : List.of(ServerContact.contacts, ServerContact.sharedContacts, ServerContact.otherContacts, LocalContact.contacts)) {
            list.clear();
        }
        ServerContact.contacts.add(new ServerContact("Bob", "Stone", "", "", "", "online", "1002", "", "0", "", false, "c2", ""));
        ServerContact.contacts.add(new ServerContact("Carol", "Reed", "", "", "", "online", "1003", "", "0", "", false, "c3", ""));
        UserSession.instance.sipUsername = "1001m";
        UserSession.instance.aorDomain = "acme.example";
        service = Robolectric.buildService(LinphoneService.class).create();
        Core core = CallManager.getCore();
        main = Robolectric.buildActivity(AppCompatActivity.class);
        main.get().setTheme(R.style.AppTheme);
        main.setup();
        new DialerBottomSheetFragment().show(main.get().getSupportFragmentManager(), "DialerBottomSheetFragment");
        shadowOf(Looper.getMainLooper()).idle();
        DialerBottomSheetFragment dialer = DialerBottomSheetFragment.getInstance();
        assertNotNull(dialer);
        View root = dialer.getView();
        List<DialpadButton> keys = new ArrayList<>();
        collectButtons(root.findViewById(R.id.numpad), keys);
        assertEquals(12, keys.size());
        AddressText address = root.findViewById(R.id.address);

        for (String d : new String[]{"1", "0", "0", "2", "9"}) key(keys, d).performClick();
        root.findViewById(R.id.erase).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1002", address.getUnformattedNumber());
        RecyclerView suggestions = root.findViewById(R.id.call_contact_suggestions);
        assertEquals(1, suggestions.getAdapter().getItemCount());

        key(keys, "0").performLongClick();
        assertEquals("1002+", address.getUnformattedNumber());
        root.findViewById(R.id.erase).performClick();

        Thread.sleep(300);
        assertTrue(ShadowToneGenerator.getPlayedTones().size() > 0);

        root.findViewById(R.id.call).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, core.getCallsNb());
        Call call = core.getCalls()[0];
        assertEquals("1002", call.getRemoteAddress().getUsername());
        assertEquals(Call.State.OutgoingProgress, call.getState());
        assertEquals("", address.getUnformattedNumber());
        call.terminate();

        // the calling-method choice "phone" hands the number to the phone's dialer
        LinphoneActivity.simPhoneNumber = "5550100";
        PreferenceManager.getDefaultSharedPreferences(main.get()).edit().putInt("calltype.enable", 1).apply();
        key(keys, "7").performClick();
        root.findViewById(R.id.call).performClick();
        Intent dial = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:7", dial.getDataString());
        assertEquals(0, core.getCallsNb());
    }
}
