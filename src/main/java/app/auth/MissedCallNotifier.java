/*
 * Records a missed call and posts or updates its notification. The list of call ids for each
 * caller is read from the user preferences as JSON and written back, so the badge count equals the
 * number of distinct call ids seen from that caller. On Android O and later, the channel is
 * created on every call, before the notification that needs it is posted.
 */
package app.auth;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;
import com.redcloud.mobile.R;

import java.util.ArrayList;
import java.util.Map;

import org.linphone.LinphoneActivity;

/**
 * The missed-call notice: one notification per caller (id = the caller's address hash, which the
 * call history cancels), and the count per caller kept in "missed_call_notifications" for the
 * call history badge.
 */
public class MissedCallNotifier {

    private static final String CHANNEL_ID = "missed_calls";

    public static void showMissedCallNotification(Context context, String title, String message, String from, String callId) {
        // A null sender becomes "", so all unknown callers share one entry and one notification.
        String address = from != null ? from : "";
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        Map<String, ArrayList<Integer>> missed = CallDataStore.parseNotificationBundle(
                PrefsHelper.getStringSafe(prefs, "missed_call_notifications", null));
        ArrayList<Integer> calls = missed.get(address);
        if (calls == null) missed.put(address, calls = new ArrayList<>());
        // A null call id maps to 0, so several missed calls without ids count as one.
        int id = HashUtility.notificationId(callId);
        if (!calls.contains(id)) calls.add(id); // the incoming screen and the cancel push both report a missed call
        prefs.edit().putString("missed_call_notifications", new Gson().toJson(missed)).apply();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not replace it, so repeated calls
            // keep the first channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.missed_call), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(context, LinphoneActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the address hash, giving each caller its own PendingIntent.
        // FLAG_IMMUTABLE is required for apps that target Android 12 or later.
        PendingIntent contentIntent = PendingIntent.getActivity(context, address.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_app_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setNumber(calls.size())
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // The notification id is the address hash, so a new missed call from the same caller
        // replaces the earlier notice with the new count.
        NotificationManagerCompat.from(context).notify(address.hashCode(), builder.build());
    }
}
