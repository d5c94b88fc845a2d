/*
 * Models one call-history entry and also drives paged loading of the call history from the server.
 * A shared instance from getInstance builds query parameters from a static date window and paging
 * counters, sends them through AuthManager, and receives the reply itself as the success, error
 * and response handler. processCallHistory turns the JSON rows into CallRecord objects and hands
 * them to the CallHistoryFragment registered by setFragment. When a page comes back short, it
 * moves the window back and may request again. Static bind and set helpers fill list-row views
 * from a record, and resetState restores the static window and counters that every instance
 * shares.
 */
package app.calls;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.redcloud.mobile.R;

import java.io.Serializable;
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import app.auth.AuthManager;
import app.auth.NumberFormatter;
import app.callhistory.CallHistoryFragment;
import logging.DisplayUtils;
import logging.Logger;
import json.ApiObject;
import json.JsonResponse;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

public class CallRecord implements AuthManager.SuccessHandler, AuthManager.ErrorHandler, AuthManager.ResponseInterceptor, Serializable {
    /**
     * Call length in seconds, split by formatDuration into h:mm:ss or m:ss.
     */
    private int durationSeconds;
    /**
     * A "yyyy-MM-dd HH:mm:ss" string that getFormattedDate reads as GMT.
     */
    private String timeStart;
    /**
     * Codes 0 inbound, 1 outbound, 2 missed and 3 missed outgoing, as assigned in
     * processCallHistory and drawn by setCallIcon.
     */
    private int callType;
    /**
     * Upper bound of an ascending query; fetchHistory sets it to the request time.
     */
    private Date date;
    /**
     * Static window end shared by all records; processCallHistory moves it back in place after a
     * short page, and resetDates sets it to now again.
     */
    private static Date endDate = new Date(System.currentTimeMillis());
    /**
     * Kept 5184000000 ms, which is 60 days of 86,400,000 ms each, before endDate; isWithinTwoYears
     * tests it.
     */
    private static Date startDate = new Date(endDate.getTime() - 5184000000L); //past two months
    private boolean ascending;
    private static CallRecord instance;
    /**
     * Sent as "start" only when above zero; grows by each page's row count and returns to 0 when
     * the window moves.
     */
    public static int offset;
    /**
     * Row count of the latest page; zero can trigger another fetch in processCallHistory.
     */
    public static int pageSize;
    /**
     * Running total of rows since the last resetDates.
     */
    public static int totalFetched;
    /**
     * Limits the empty-first-page retry in processCallHistory to one; cleared when a refresh ends
     * or an error arrives.
     */
    private static int retryCount;
    /**
     * Receives parsed pages and supplies the context for the view helpers; null until setFragment
     * is called, which most helpers check.
     */
    private static CallHistoryFragment fragment;

    public String number;
    public String displayName;
    public Contact contact;


    /**
     * processCallHistory passes an already extracted number and an already resolved name.
     */
    public CallRecord(int duration, String timeStart, int callType, String number, String name, boolean ascending) {
        this.durationSeconds = duration;
        this.timeStart = timeStart;
        this.callType = callType;
        this.number = number;
        this.displayName = name;
        this.ascending = ascending;

    }

    /**
     * Used by getInstance; all fields keep their defaults.
     */
    public CallRecord(){

    }

    /**
     * Creates the shared fetcher on the first call and returns that same object afterwards.
     */
    public static CallRecord getInstance(){
        if (instance == null) {
            instance = new CallRecord();
        }
        return instance;
    }

    /**
     * Parses timeStart as GMT, adds the device zone's raw offset, then adds the DST offset if the
     * shifted moment falls in daylight time, and formats the result with a long day, date and time
     * pattern. For example, a raw offset of -5 hours moves the millis by -18,000,000.
     */
    public String getFormattedDate() {

        String ret = "";
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Calendar utc_calendar = Calendar.getInstance(TimeZone
                .getTimeZone("GMT"));
        Calendar current_calendar = Calendar.getInstance();
        TimeZone tz = current_calendar.getTimeZone();
        String current_time_zone = tz.getID();

        try {
            // On a parse failure the trace is printed and utc_calendar keeps the current time, so
            // the label shows now instead of the call time.
            utc_calendar.setTime(dateFormat.parse(this.timeStart));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long milliseconds = utc_calendar.getTime().getTime();
        // getRawOffset leaves out daylight saving, which the DST step below adds separately.
        int offset = TimeZone.getTimeZone(current_time_zone).getRawOffset();
        milliseconds += offset;

        Calendar calendar = Calendar.getInstance(TimeZone
                .getTimeZone(current_time_zone));
        calendar.setTimeInMillis(milliseconds);

        if (TimeZone.getTimeZone(current_time_zone).inDaylightTime(
                calendar.getTime())) {
            int dstOffset = calendar.get(Calendar.DST_OFFSET);
            milliseconds += dstOffset;
        }

        Date current_date = new Date(milliseconds);
        SimpleDateFormat finalDateFormat = new SimpleDateFormat(
                "EEEE, MMMM d, yyyy 'at' hh:mm aaa");
        try {
            ret = finalDateFormat.format(current_date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Uses a localized string when a context is given and English text otherwise; types 1 and 3
     * both read as outbound, and unknown types give an empty string.
     */
    public String getCallTypeLabel(Context context) {
        switch (this.callType) {
            case 0:
                return context == null ? "Inbound Call" : context.getString(R.string.inbound_call);
            case 1:
                return context != null ? context.getString(R.string.outbound_call) : "Outbound Call";
            case 2:
                return context == null ? "Missed Call" : context.getString(R.string.missed_call);
            case 3:
                return context != null ? context.getString(R.string.outbound_call) : "Outbound Call";
            default:
                return "";
        }
    }

    /**
     * Stays true until startDate has moved back past two years before now; this bounds how far
     * processCallHistory keeps paging back through empty windows.
     */
    public static boolean isWithinTwoYears(){
        return startDate.getTime() >= twoYearsAgo().getTime();
    }

    private static Date twoYearsAgo() {
        Calendar c = Calendar.getInstance(Locale.getDefault());
        c.add(Calendar.YEAR, -2);
        return new Date(c.getTimeInMillis());
    }

    /**
     * Label order: an empty string for a missing, empty or "null" number; the fragment title for
     * 5001, which needs fragment set; a non-empty contact name; the server name unless it is blank
     * or "null"; else the number itself.
     */
    private static String resolveName(String number, String contactDisplayName, Contact contactObj) {
        if (number != null && !number.equals("") && !number.equals("null")) {
            if (number.equals("5001")) return fragment.getTitle();
            if (contactObj != null && contactObj.getDisplayName() != null && !contactObj.getDisplayName().equals("")) {
                return contactObj.getDisplayName();
            } else if (contactDisplayName == null || contactDisplayName.equals("") || contactDisplayName.equals("null")) {
                return number;
            } else {
                return contactDisplayName;
            }
        } else return "";
    }

    public static void bindText(TextView view, String text) {

        view.setText(text);

    }

    /**
     * Without a contact, a number other than null or "null" is shown raw, and only the null or
     * "null" case goes through NumberFormatter.format.
     */
    public static void bindName(TextView view, Contact contact, String number) {
        if (contact == null) {
            if (number != null && !number.equals("null")) {
                view.setText(number);
            } else {
                view.setText(NumberFormatter.format(number));
            }
        } else {
            view.setText(contact.getDisplayName());
        }
    }

    /**
     * Keeps the text before "@", then the part after "sip:", then only its digits, so "sip:+12
     * 34@host" gives "1234". Without "sip:" the index lookup throws and the input comes back
     * unchanged, null included.
     */
    private static String extractNumber(String number){
        try{
            number = number.split("@")[0].split("sip:")[1].replaceAll("\\D","");
        } catch (Exception e) {}
        return number;
    }

    /**
     * Clicks do nothing while CallHistoryFragment.instance is null. putSerializable needs
     * CallRecord to be Serializable so the record can travel in the Bundle under "call_history".
     */
    public static void bindClickListener(CardView view, final CallRecord call_history_element) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CallHistoryFragment.instance == null) {
                    return;
                } else {
                    Logger.debug("CallHistory", "Number: " + call_history_element.number + ", Contact: " + (call_history_element.contact !=null ? call_history_element.contact.getDisplayName() : "null"));
                    Bundle extras = new Bundle();
                    extras.putSerializable("call_history", call_history_element);
                    CallHistoryFragment.instance.showCallHistoryDetails(extras);
                }

            }
        });
    }

    /**
     * Shows the "unknown" string when there is no named contact and a fragment exists. Otherwise,
     * including the no-fragment case, it shows the formatted number.
     */
    public static void bindNumber(TextView v, CallRecord call){
        if (call == null)return;
        if (call.contact == null || call.contact.getDisplayName()==null || call.contact.getDisplayName().equals("")) {
            if (fragment != null) {
                v.setText(fragment.getString(R.string.unknown));
                return;
            }
        }
        v.setText(NumberFormatter.format(call.number));
    }

    /**
     * Colours need the fragment's context, so nothing happens before setFragment or while the
     * fragment has no context. Types outside 0–3 leave the view unchanged.
     */
    public static void setCallIcon(ImageView v, int callType) {
        if (fragment == null || fragment.getContext() == null) return;
        Context context = fragment.getContext();

        switch (callType) {
            case (0):
                v.setImageResource(R.drawable.ic_call_received_black_24dp);
                v.setColorFilter(ContextCompat.getColor(context, R.color.blue), PorterDuff.Mode.SRC_ATOP);
                break;
            case (1):
                v.setImageResource(R.drawable.ic_call_made_black_24dp);
                v.setColorFilter(ContextCompat.getColor(context, R.color.green), PorterDuff.Mode.SRC_ATOP);
                break;
            case (2):
                v.setImageResource(R.drawable.ic_call_missed_black_24dp);
                v.setColorFilter(ContextCompat.getColor(context, R.color.red), PorterDuff.Mode.SRC_ATOP);
                break;
            case (3):
                v.setImageResource(R.drawable.ic_call_missed_outgoing_black_24dp);
                v.setColorFilter(ContextCompat.getColor(context, R.color.red), PorterDuff.Mode.SRC_ATOP);
                break;
            default:
                break;
        }
    }

    /**
     * Falls back to a fixed "Just now" when no fragment is registered.
     */
    public static void setTimeText(TextView v, String timeStart) {

        if (fragment != null) {
            v.setText(DisplayUtils.formatRelativeTime(timeStart, fragment.getContext()));
        } else {
            v.setText("Just now");
        }
    }

    /**
     * Asks the current list screen, if any, to refresh. It then restores the 60-day window ending
     * now and zeroes the paging counters and the retry count.
     */
    public static void resetState() {
        if (CallHistoryFragment.instance != null) {
            CallHistoryFragment.instance.refreshList();
        }
        resetDates();
        retryCount = 0;
    }

    /**
     * Assigns new Date objects, whereas processCallHistory shifts the existing ones with setTime.
     */
    private static void resetDates() {
        endDate = new Date(System.currentTimeMillis());
        startDate = new Date(endDate.getTime() - 5184000000L); //past two months
        offset = 0;
        pageSize = 0;
        totalFetched = 0;
    }

    /**
     * Always asks for 20 rows, the same size that processCallHistory treats as a full page. A
     * descending query uses the static window, while an ascending one spans current_date to date.
     * From fetchHistory, that is 60 days ago up to the request time.
     */
    private HashMap<String, String> buildQueryParams(DateFormat dateFormat, Date current_date) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("object", "cdr2");
        hashMap.put("format","json");
        hashMap.put("action","read");
        hashMap.put("uid", UserSession.getUserAddress());
        hashMap.put("limit",Integer.toString(20));
        if (offset > 0) hashMap.put("start", Integer.toString(offset));
        hashMap.put("start_date", dateFormat.format(ascending ? current_date : startDate));
        hashMap.put("end_date", dateFormat.format(ascending ? date : endDate));
        if (ascending) hashMap.put("is_asc", "true");
        return hashMap;
    }


    public static void setFragment(CallHistoryFragment frag) {
        fragment = frag;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    /**
     * Only "1" selects ascending order; any other string means descending. Does nothing without an
     * attached CallHistoryFragment.instance. The reply comes back to this same object through
     * handleSuccess, handleError or intercept.
     */
    public void fetchHistory(String ascending) {
        if (CallHistoryFragment.instance == null || CallHistoryFragment.instance.getContext() == null) return;
        this.ascending = ascending.contentEquals("1");

        SimpleDateFormat  dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Dates sent to the server are in UTC, whatever the device zone.
        dateFormat.setTimeZone (TimeZone.getTimeZone("UTC"));

        Date now = new Date(System.currentTimeMillis());
        // Used only by ascending queries; descending ones read the static window.
        Date start_d = new Date(now.getTime() - 5184000000L);
        this.date = now;
        AuthManager.sendRequest(CallHistoryFragment.instance.getContext(), UserSession.instance.getApiBaseUrl(), buildQueryParams(dateFormat, start_d), this, this, this);

    }

    /**
     * The counters are updated from the page length before any row is parsed, so a row that later
     * fails still counts. i lives outside the try so that the retry check below can see whether
     * any row was reached.
     */
    private void processCallHistory(String response, CallHistoryFragment fragment, boolean ascending) {
        int i = 0;
        try {

            ApiObject api = new ApiObject(response);
            JsonResponse elem;

            Calendar c = Calendar.getInstance();
            c.setTime(endDate);
            String timeStart;
            int callType;
            String number, name;
            String source_number, source_name;

            Logger.debug("processCallHistory", "size of elements: " + api.length());
            ArrayList<CallRecord> history = new ArrayList<>();
            offset += api.length();
            pageSize = api.length();
            totalFetched += api.length();
            for (i = 0; i < api.length(); i++) {
                elem = api.getObject(i);

                if (!elem.has("orig_to_user")) {
                    "null".equals(elem.getString("name"));
                    // The server swaps 0 and 1 compared with this class: 0 becomes outbound 1 and
                    // 1 becomes inbound 0. Other values pass through, so 2 stays missed.
                    int callTypeNew = Integer.parseInt(elem.getString("type"));
                    if (callTypeNew == 0) callTypeNew = 1;
                    else if (callTypeNew == 1) callTypeNew = 0;

                    // time_start is in unix seconds; format it as a GMT date string
                    long unix = Integer.parseInt(elem.getString("time_start"));
                    Date d = new Date(unix*1000L); // seconds to milliseconds
                    // Formatted in GMT so that getFormattedDate, which reads timeStart as GMT,
                    // recovers the same instant.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String formatted = sdf.format(d);

                    timeStart = formatted;

                    // Outbound kinds take the dialed party from orig_to_uri; the rest use number.
                    if (callTypeNew == 3||callTypeNew == 1) {
                        name = elem.getString("name");
                        number = elem.getString("orig_to_uri");
                    } else {
                        name = elem.getString("name");
                        number = elem.getString("number");
                    }

                    // The same extracted number is stored and used for the name; contact is the
                    // fetching instance's own field.
                    CallRecord call = new CallRecord(elem.getInt("duration"), timeStart, callTypeNew, extractNumber(number), resolveName(extractNumber(number), name, contact), ascending);
                    if (!history.contains(call)) {
                        history.add(call);
                    }
                } else {
                    // Rows whose orig_to_user is "MoveMyCall" are skipped entirely.
                    if (!elem.getString("orig_to_user").equals("MoveMyCall")) {
                        // Rows started by the current user are outgoing. They count as answered
                        // (1) only when they were not sent to VMail and time_answer is not "0";
                        // otherwise they are missed outgoing (3). The other party is orig_to_user.
                        if (elem.getString("orig_sub").contentEquals(UserSession.getUserId())) {
                            if (!elem.getString("term_to_uri").contentEquals("VMail") && !elem.getString("time_answer").contentEquals("0")) {
                                callType = 1;
                            } else { //missed_outgoing
                                callType = 3;
                            }
                            source_number = elem.getString("orig_to_user");
                            source_name = source_number;
                        } else {
                            // Incoming rows count as answered (0) only when they were not sent to
                            // VMail and time_answer is not empty, the zero timestamp or "0".
                            // Otherwise they are missed (2).
                            if (!elem.getString("term_to_uri").contentEquals("VMail") && !elem.getString("time_answer").contentEquals("") && !elem.getString("time_answer").contentEquals("0000-00-00 00:00:00") && !elem.getString("time_answer").contentEquals("0")) {
                                callType = 0;
                            } else { //missed
                                callType = 2;
                            }
                            source_number = elem.getString("orig_from_uri");
                            source_name = elem.getString("orig_from_name");
                        }

                        name = elem.getString("name");
                        number = source_number;
                        // Here time_start is stored as the server sends it, without the unix
                        // conversion used above.
                        CallRecord call = new CallRecord(elem.getInt("duration"), elem.getString("time_start"), callType, extractNumber(number), resolveName(extractNumber(number), name, contact), ascending);
                        if (!history.contains(call)) {
                            history.add(call);
                        }
                    }
                }
            }

            // A page under 20 rows ends this window, so both bounds move back 60 days and offset
            // restarts. For example, the window from day -60 to day 0 becomes day -120 to day -60.
            if (api.length() < 20) {
                endDate.setTime(endDate.getTime() - 5184000000L); //past two months
                startDate.setTime(endDate.getTime() - 5184000000L);//past two months
                offset = 0;
            }

            fragment.setCallHistory(history);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fetches again, always descending, in two cases. One is a descending request where
        // parsing reached no row and no retry has happened yet. The other is an empty page whose
        // moved window still starts within two years; from the first window that allows about a
        // dozen further empty requests, since 730 / 60 ≈ 12. Otherwise the refresh ends and the
        // retry count resets.
        if ((i == 0 && retryCount < 1 && !ascending) || (pageSize == 0 && isWithinTwoYears())) {

            this.fetchHistory("0");
            retryCount++;
        } else {
            if (fragment != null) {
                fragment.onRefreshDone();
            }
            retryCount = 0;
        }
    }

    /**
     * Hours appear only when non-zero, and only then are minutes zero-padded, so 3725 s gives
     * "1:02:05" and 65 s gives "1:05".
     */
    public String formatDuration() {
        int seconds = this.durationSeconds % 60;
        int minutes = this.durationSeconds / 60;
        int hours = minutes / 60;
        minutes = minutes % 60;
        String s_hours = "";
        String s_minutes = "";
        String s_seconds = "";
        if (seconds < 10) {
            s_seconds += "0";
            s_seconds += seconds;
        } else {
            s_seconds += seconds;
        }
        if (minutes < 10 && hours > 0) {
            s_minutes += "0";
            s_minutes += minutes;
        } else {
            s_minutes += minutes;
        }

        if (hours > 0) {
            return hours + ":" + s_minutes + ":" + s_seconds;
        } else {
            return s_minutes + ":" + s_seconds;
        }


    }

    /**
     * Set only by fetchHistory or setDate; parsed records leave it null.
     */
    public Date getDate() {
        return date;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public String getName(){
        return displayName;
    }

    public String getNumber() {
        return number;
    }

    public String getTimeStart() {
        return timeStart;
    }

    public int getCallType() {
        return callType;
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDurationSeconds(int durationSeconds) {
        this.durationSeconds = durationSeconds;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public void setTimeStart(String timeStart) {
        this.timeStart = timeStart;
    }

    @Override
    public void handleSuccess(String response, int code, Object object) {
        // A null body is ignored and the refresh is not ended here.
        if (response != null) {
            Logger.debug("CallHistory", "Volley Response CallHistory is not null, calling processCallHistory");
            processCallHistory(response, fragment, this.ascending);
        }
        return;
    }

    @Override
    public void intercept(NetworkResponse response, int code, Object object){
        if(response != null){
            Logger.debug("Volley response code", response.statusCode + response.headers.toString());
        }
        return;
    }

    @Override
    public void handleError(VolleyError error, int code, Object obj) {
        if (fragment != null) {
            fragment.onRefreshDone();
        }
        retryCount = 0;
        // An error without a network response is not logged.
        if(error == null){ return;}
        if(error.networkResponse==null) { return; }
        if(error.networkResponse.headers!=null) {
            Logger.error("Volley Error CallHistory", error.getMessage() + " " + error.networkResponse.headers.toString());
        }else if(error.getMessage() != null) {
            Logger.error("Volley error callhistory", error.getMessage());
        }
    }
}
