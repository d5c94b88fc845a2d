/*
 * Drives MyFirebaseMessagingService with chat and SMS pushes under Robolectric and checks the
 * notification each one posts and where its inline reply ends up. Each test signs in, passes one
 * or more pushes to onMessageReceived and waits on the notification manager's shadow until the
 * expected count holds. It then calls reply, which fills the notification's RemoteInput and
 * broadcasts its action intent, and reads the session's messages from the server to check the
 * reply's text, destination or sending number. Two tests send a muted SMS push first, so the
 * single notification they count shows that the muted session posted nothing. The cold-start test
 * also clears the in-memory session and API fields, so the service must rebuild its state from
 * what the device stored.
 */
package com.lanralin.snapmobileandroid.utilities.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.messaging.RemoteMessage;
import com.redcloud.mobile.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import app.api.ApiManager;
import app.calls.UserSession;
import testsupport.StandInApp;

@RunWith(RobolectricTestRunner.class)
public class ChatPushTest {
    /**
     * Both chat tests use this session id, so each server read is filtered to the messages of that
     * one session.
     */
    private static final String CHAT = "a1b2c3d4e5f60718293a4b5c6d7e8f90";

    @Test
    public void aChatPushShowsItsNotificationWhoseReplyReachesTheSessionAndAMutedSmsSessionStaysQuiet() throws Exception {
        StandInApp.signIn("1001@acme.example", "alice-1001");
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

        // The muted push is sent first. Exactly one notification is expected next, so a
        // notification from the muted session would break that count.
        service.onMessageReceived(mutedSms("m-sms"));
        service.onMessageReceived(new RemoteMessage.Builder("push").setData(Map.of("type", "chat", "session_id", CHAT,
                "from_uid", "1002@acme.example", "text", "Are you there?", "timestamp", "2026-12-13 10:00:00", "", "m-chat")).build());
        // With only one notification posted, get(0) below is always the chat's.
        StandInApp.until("the notification", () -> shadowOf(manager).size() == 1);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Are you there?", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // After the reply the notification has to be removed. The stored message must also name
        // the chat's from_uid as its destination, so the reply goes back to the sender.
        reply(context, shown, "On my way");
        StandInApp.until("the reply on the server", () -> StandInApp.read("message", "&session_id=" + CHAT).contains("On my way"));
        StandInApp.until("the notification gone", () -> shadowOf(manager).size() == 0);
        assertTrue(StandInApp.read("message", "&session_id=" + CHAT).contains("\"destination\":\"1002@acme.example\""));
    }

    @Test
    public void aChatPushToAProcessStartedForItShowsTheNotificationWhoseReplyReachesTheSessionAndAMutedSmsSessionStaysQuiet() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the app's process named as a device names it (Robolectric's Application.getProcessName() is
        // not the app's processName), with a WorkManager of its own, not the one an earlier test's app
        // made: WorkManager runs the app's work there, the token refresh that stores the tokens
        ShadowApplication.setProcessName(context.getApplicationInfo().processName);
        Configuration work = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, work, new WorkManagerTaskExecutor(work.getTaskExecutor())));
        StandInApp.signIn("1001@acme.example", "alice-1001");
        // The token refresh run by WorkManager writes "accesstoken" to the preferences file. The
        // test waits for it because the cold start below has only the device's saved sign-in to
        // work from.
        StandInApp.until("the tokens stored by the token refresh", () -> !context.getSharedPreferences(
                context.getString(R.string.user_preferences_file_key), 0).getString("accesstoken", "").isEmpty());
        // The signed-in server URL and token are kept so they can be restored before the final
        // server read.
        String api = ApiManager.baseUrl, token = ApiManager.accessToken;
        // the app's process ends; the push starts a new one, with the sign-in saved on the device only
        UserSession.instance = new UserSession();
        // The chained assignment blanks all three static fields at once, which leaves nothing in
        // memory from the earlier sign-in.
        ApiManager.baseUrl = ApiManager.accessToken = ApiManager.refreshToken = "";
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(mutedSms("m-sms-cold"));
        service.onMessageReceived(new RemoteMessage.Builder("push").setData(Map.of("type", "chat", "session_id", CHAT,
                "from_uid", "1002@acme.example", "text", "Still up?", "timestamp", "2026-12-13 10:00:00", "", "m-cold")).build());
        StandInApp.until("the notification", () -> shadowOf(manager).size() == 1);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // A display name is expected as the title instead of the raw from_uid. This shows the
        // service resolved the sender's name even after the cold start.
        assertEquals("Bob Baker", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        reply(context, shown, "Yes");
        // The test waits for the notification to be removed before restoring the API fields, so
        // the reply is sent with whatever the service loaded from the device.
        StandInApp.until("the notification gone", () -> shadowOf(manager).size() == 0);
        ApiManager.baseUrl = api;
        ApiManager.accessToken = token;
        assertTrue(StandInApp.read("message", "&session_id=" + CHAT).contains("\"text\":\"Yes\""));
    }

    @Test
    public void theInlineReplyToAnSmsGroupsNotificationGoesToTheGroup() throws Exception {
        StandInApp.signIn("1001@acme.example", "alice-1001");
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        String group = "9a8b7c6d5e4f30211203f4e5d6c7b8a9";
        // from_num is one of the two participants. The reply is still expected to go to the whole
        // participant list.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("push").setData(Map.of(
                "type", "sms", "session_id", group, "from_num", "15550106070", "dialed", "15550109003", "participants",
                "15550102030,15550106070", "text", "Lunch?", "timestamp", "2026-12-13 10:00:00", "", "m-group")).build());
        StandInApp.until("the notification", () -> shadowOf(manager).size() == 1);
        reply(context, shadowOf(manager).getAllNotifications().get(0), "Sure");
        StandInApp.until("the reply on the server", () -> StandInApp.read("message", "&session_id=" + group).contains("Sure"));
        // The destination is the full comma-separated participants string, not just the number
        // that sent the text.
        assertTrue(StandInApp.read("message", "&session_id=" + group).contains("\"destination\":\"15550102030,15550106070\""));
    }

    @Test
    public void theInlineReplyToAnSmsTextedToAnInternationalNumberIsSentFromThatNumber() throws Exception {
        StandInApp.signIn("1001@acme.example", "alice-1001");
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        String sms = "5b6c7d8e9f0a1b2c3d4e5f60718293a4";
        // The dialed number here has a leading plus.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("push").setData(Map.of(
                "type", "sms", "session_id", sms, "from_num", "15550104050", "dialed", "+15550109001",
                "text", "Call me?", "timestamp", "2026-12-13 10:00:00", "", "m-plus")).build());
        StandInApp.until("the notification", () -> shadowOf(manager).size() == 1);
        reply(context, shadowOf(manager).getAllNotifications().get(0), "Sure");
        StandInApp.until("the reply on the server", () -> StandInApp.read("message", "&session_id=" + sms).contains("Sure"));
        // The reply's from_num keeps the plus exactly as dialed, so the reply is sent from the
        // number that was texted.
        assertTrue(StandInApp.read("message", "&session_id=" + sms).contains("\"from_num\":\"+15550109001\""));
    }

    /** A push of an SMS (this message id) to a session that 1001 has muted. */
    private static RemoteMessage mutedSms(String id) {
        // Every muted push uses the same muted session and differs only in the id passed in, so
        // the two tests' pushes stay distinct messages.
        return new RemoteMessage.Builder("push").setData(Map.of("type", "sms", "session_id", "0f1e2d3c4b5a69788796a5b4c3d2e1f0",
                "from_num", "15550102030", "dialed", "15550109001", "text", "Muted?", "timestamp", "2026-12-13 10:00:00", "", id)).build();
    }

    /** Types the text into the notification's inline reply and sends it. */
    private static void reply(Context context, Notification shown, String text) {
        // Action 0 is taken to be the inline reply action.
        NotificationCompat.Action reply = NotificationCompat.getAction(shown, 0);
        // The saved Intent inside the action's PendingIntent is extracted so the typed result can
        // be added to it before sending.
        Intent sent = shadowOf(reply.getActionIntent()).getSavedIntent();
        Bundle typed = new Bundle();
        // The reply text is stored under "key_text_reply", which has to match the result key of
        // the action's RemoteInput. If it doesn't, the receiver finds no text.
        typed.putCharSequence("key_text_reply", text);
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), sent, typed);
        // The broadcast goes to whatever receiver the action targets, the same way a device
        // delivers a sent inline reply.
        context.sendBroadcast(sent);
    }
}
