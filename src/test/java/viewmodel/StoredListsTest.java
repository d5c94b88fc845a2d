package viewmodel;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.TestScreens;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.calls.CallRecord;
import app.calls.Contact;
import app.calls.LocalContact;
import app.calls.VoicemailRecord;
import viewmodels.CallHistoryViewModel;
import testsupport.StandInApp;

@RunWith(RobolectricTestRunner.class)
public class StoredListsTest {

    @Test
    public void voicemailsCallsAndPhoneContactsKeptInTheDatabasesComeBackInTheNextViewModels() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<VoicemailRecord> voicemails = new ArrayList<>();
        voicemails.add(new VoicemailRecord("Dana Diaz", "2026-12-13 10:00:00", "14", "https://127.0.0.1/media/vmail-11.wav",
                "15550102030", "Please call me back", "11", false, "vmail/new"));
        voicemails.add(new VoicemailRecord("Carol Chen", "2026-12-13 09:00:00", "6", "https://127.0.0.1/media/vmail-12.wav",
                "1003", "", "12", false, "vmail/new"));
        VoicemailViewModel model = new VoicemailViewModel(app);
        model.reset();
        model.insertVoicemails(voicemails);
        ArrayList<CallRecord> calls = new ArrayList<>();
        calls.add(new CallRecord(125, "2026-12-13 10:00:00", 0, "1002", "Bob Baker", false));
        new CallHistoryViewModel(app).setCallHistory(calls);
        ArrayList<Contact> phone = new ArrayList<>();
        phone.add(new LocalContact("Gus", "Grant", "", "15550113344", "", "", "gus@home.example", "", "", "", "1 Main St", "", ""));
        new ContactViewModel(app).setPhoneContacts(phone);

        LiveData<List<VoicemailRecord>> storedVoicemails = new VoicemailViewModel(app).getVoicemails();
        LiveData<List<CallRecord>> storedCalls = new CallHistoryViewModel(app).getCallHistory();
        storedVoicemails.observeForever(list -> { });
        LiveData<List<LocalContact>> storedContacts = new ContactViewModel(app).getPhoneContacts();
        storedCalls.observeForever(list -> { });
        storedContacts.observeForever(list -> { });
        StandInApp.until("the stored lists", () -> storedVoicemails.getValue() != null && storedVoicemails.getValue().size() == 2
                && storedCalls.getValue() != null && storedCalls.getValue().size() == 1
                && storedContacts.getValue() != null && storedContacts.getValue().size() == 1);
        assertEquals("Please call me back", storedVoicemails.getValue().get(0).transcription);
        assertEquals("Bob Baker", storedCalls.getValue().get(0).getName());
        LocalContact gus = storedContacts.getValue().get(0);
        assertEquals(List.of("Gus Grant", "15550113344", "gus@home.example", "1 Main St"),
                List.of(gus.getDisplayName(), gus.getCellPhone(), gus.getEmails().get(0), gus.getWorkAddress()));
    }
}
