/*
 * Static logging helpers over android.util.Log, plus a feedback flow that gathers diagnostics and
 * hands them to a mail app. The plain and *Tagged methods log under the single LOG_TAG and fold
 * the caller's tag into the message text, while the logFormatted* methods use the caller's tag as
 * the Android tag and build their text through formatMessage. sendFeedbackEmail queues a remote
 * log submission on a background executor. It then calls createLogsFileUri, which writes device
 * info, a logcat dump and call logs to a file and returns a content Uri that the share intent
 * attaches.
 */
package logging;

import app.api.ApiManager;
import app.auth.PrefsHelper;
import app.calls.UserSession;
import messaging.CallManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import com.redcloud.mobile.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.linphone.LinphoneActivity;
import org.linphone.core.CallLog;
import org.linphone.core.Core;

public class Logger {

    /**
     * Android tag used by every non-formatted method; a caller's tag becomes a prefix of the
     * message instead.
     */
    private static final String LOG_TAG = "Example Log Helper";

    /**
     * A null format is treated as empty. If String.format throws, for example on a %d given a
     * string, a warning is logged and a fallback string is returned. The warning's own format is
     * valid, so this call back into formatMessage does not fail again.
     */
    private static String formatMessage(String format, Object... args) {
        if (format == null) format = "";
        try {
            return String.format(format, args);
        } catch (RuntimeException e) {
            logFormattedWarning(LOG_TAG, "format error. reason=%s, format=%s", e.getMessage(), format);
            return String.format("", format);
        }
    }

    /**
     * Writes device and API version info, the package name, the caller's description, the logcat
     * buffer, then call logs. Returns a FileProvider Uri or, if any step throws, null; callers
     * check for null before granting access.
     */
    private static Uri createLogsFileUri (Context context, String description) {

        String deviceInfo = UserSession.instance.extraInfo + ", running Android " + Build.VERSION.SDK_INT + ".\nVersion code: 490, Version name: 3.2.2.24\n";
        String versionInfo = "API version: "+UserSession.instance.getApiVersion()+", Major API version: "+UserSession.instance.getMajorApiVersion()+"\n\n";
        deviceInfo = deviceInfo + versionInfo;

        File dir =
                new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                        + File.separator + "tmp");
        // mkdir makes only the final tmp folder and its result is not checked, so a failure shows
        // up when FileWriter opens the file and the catch returns null.
        if (!dir.exists()) {
            dir.mkdir();
        }

        String logFilePath =
                context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                        + File.separator + "tmp" + File.separator + "logs.txt";

        try {
            File logs = new File(logFilePath);
            // FileWriter without append truncates, so each call replaces the previous logs.txt.
            FileWriter fw = new FileWriter (logs);
            fw.append(deviceInfo);
            // -d dumps the current buffer and exits, so the read loop below ends; *:V includes
            // every tag at verbose level and above.
            Process process = Runtime.getRuntime().exec("logcat " +
                    "-d *:V");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            fw.append(context.getApplicationContext().getPackageName() + "\n");
            fw.append(description + "\n");
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                fw.append(line + "\n");
            }

            fw.append(getCallLogsText());

            fw.flush ();
            fw.close ();

            logDebugTagged("Send logs", "txt file created");
            // getUriForFile throws unless a provider with this authority covers the path, and the
            // catch then returns null.
            return FileProvider.getUriForFile(context,
                    context.getPackageName() + ".provider",
                    new File(logFilePath));
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns an empty string when there is no core or no call logs; otherwise a header followed
     * by each non-null log's toStr() text, separated by blank lines.
     */
    private static String getCallLogsText() {
        Core core = CallManager.getCore();
        String callLogsText = "";
        if(core != null && core.getCallLogs() != null && core.getCallLogs().length > 0) {
            callLogsText += "\n\n\nCall Logs:\n\n";
            for (int i = 0; i < core.getCallLogs().length ; i++) {
                CallLog log = core.getCallLogs()[i];
                if(log != null) {
                    callLogsText += log.toStr() + "\n\n";
                }
            }
        }
        return callLogsText;
    }

    /**
     * Everything runs on the caller's thread except the remote submission, which is queued on a
     * shared executor. The chooser is started even when the file could not be made, and the intent
     * then carries a null stream.
     */
    public static void sendFeedbackEmail(final Context context, final String description) {
        final String FEEDBACK_LOGS_SERVICE_URL = "https://mlp.provider.example/mlp/logs/create?hw_id=%s&appVersionString=%s&sdkBuildString=%s&deviceName=%s&date=%s";

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        final String DEFAULT_HW_ID_VALUE = "hwid";
        final String DEFAULT_APP_VER_STR_VALUE = "vs";
        final String DEFAULT_DEVICE_NAME_VALUE = "dn";

        String hwId = PrefsHelper.getStringSafe(prefs, "acra_hwid", DEFAULT_HW_ID_VALUE);
        String appVerStr = PrefsHelper.getStringSafe(prefs, "acra_vs", DEFAULT_APP_VER_STR_VALUE);
        String deviceName = PrefsHelper.getStringSafe(prefs, "acra_dn", DEFAULT_DEVICE_NAME_VALUE);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = sdf.format(new Date());

        // Placeholders are filled in order: hw id, app version, Android release, device name,
        // timestamp.
        final String url = String.format(Locale.US, FEEDBACK_LOGS_SERVICE_URL, hwId, appVerStr, android.os.Build.VERSION.RELEASE, deviceName, date);
        final String packageName = context.getApplicationContext().getPackageName();

        // The network submission runs off the calling thread; the values are captured in final
        // locals so the Runnable can read them.
        LinphoneActivity.executor.submit(new Runnable() {
            @Override
            public void run() {
                ApiManager.submitLog(url, packageName, description);
            }
        });

        Uri fileUri = createLogsFileUri(context, description);
        if (fileUri != null)
            context.grantUriPermission(context.getPackageName() + ".provider", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // A null or empty feedback address falls back to a fixed default.
        String emailToSend = UserSession.instance.feedbackEmail;
        if(emailToSend == null || emailToSend.equals(""))
            emailToSend = "android@provider.example";
        else
            emailToSend = UserSession.instance.feedbackEmail;

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailToSend});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Example Android Feedback");
        String emailText = "See attached logs.txt file";
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
        emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

        Intent shareIntent = Intent.createChooser(emailIntent, context.getString(R.string.send_logs));

        // Read and write access to the Uri is granted to each activity resolved for the chooser
        // intent, so whichever app the user picks can open the attachment.
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String handlerPackage = resolveInfo.activityInfo.packageName;
            if (fileUri != null)
                context.grantUriPermission(handlerPackage, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        context.startActivity(shareIntent);
    }

    /**
     * Each wrapper returns android.util.Log's result, the number of bytes written.
     */
    public static int logDebug(String message) {
        return android.util.Log.d(LOG_TAG, message);
    }

    /**
     * The caller's tag goes into the message: ("Net", "up") logs "Net up" under LOG_TAG.
     */
    public static int logDebugTagged(String tag, String message) {
        return android.util.Log.d(LOG_TAG, tag + " " + message);
    }

    public static int logError(String errorMessage) {
        return android.util.Log.e(LOG_TAG, errorMessage);
    }

    public static int logErrorTagged(String tag, String errorMessage) {
        return android.util.Log.e(LOG_TAG,tag+ " " + errorMessage);
    }

    /**
     * Unlike the *Tagged methods, the caller's tag is the Android tag here.
     */
    public static int logFormattedError(String tag, String format, Object... args) {
        return android.util.Log.e(tag, formatMessage(format, args));
    }

    /**
     * Uses printStackTrace rather than android.util.Log, so nothing is tagged with LOG_TAG.
     */
    public static void logException(Exception e) {
        e.printStackTrace();
        return;
    }

    public static int logInfo(String message) {
        return android.util.Log.i(LOG_TAG, message);
    }

    public static int logInfoTagged(String tag, String message) {
        return android.util.Log.i(LOG_TAG, tag + " " + message);
    }

    public static int logFormattedInfo(String tag, String format, Object... args) {
        return android.util.Log.i(tag, formatMessage(format, args));
    }

    public static int logVerboseTagged(String tag, String message) {
        return android.util.Log.v(LOG_TAG, tag + " " + message);
    }

    public static int logWarning(String errorMessage) {
        return android.util.Log.w(LOG_TAG, errorMessage);
    }

    public static int logWarningTagged(String tag, String errorMessage) {
        return android.util.Log.w(LOG_TAG,tag+ " " + errorMessage);
    }

    public static int logFormattedWarning(String tag, String format, Object... args) {
        return android.util.Log.w(tag, formatMessage(format, args));
    }

    // For when something really bad happens and it should not
    // This is like assert.
    public static int logWtfTagged(String tag, String message) {
        // Log.wtf reports a condition that should never happen; depending on system settings it
        // may end the process.
        return android.util.Log.wtf(LOG_TAG, tag + " " + message);
    }

    // The short names that the rest of the app calls: (tag, message) as in the *Tagged methods.
    public static int debug(String tag, String message) { return logDebugTagged(tag, message); }
    public static int debug(String message) { return logDebug(message); }
    public static int d(String tag, String message) { return logDebugTagged(tag, message); }
    public static int log(String tag, String message) { return logDebugTagged(tag, message); }
    public static int log(String message) { return logDebug(message); }
    /**
     * Logs at verbose level with the fixed prefix "trace".
     */
    public static int trace(String message) { return logVerboseTagged("trace", message); }
    public static int info(String tag, String message) { return logInfoTagged(tag, message); }
    public static int info(String message) { return logInfo(message); }
    public static int warn(String tag, String message) { return logWarningTagged(tag, message); }
    public static int error(String tag, String message) { return logErrorTagged(tag, message); }
    public static int e(String tag, String message) { return logErrorTagged(tag, message); }
    /**
     * Unlike the other short forms, passes the Throwable to Log.e so its stack trace is added to
     * the entry.
     */
    public static int error(String tag, String message, Throwable t) {
        return android.util.Log.e(LOG_TAG, tag + " " + message, t);
    }
}
