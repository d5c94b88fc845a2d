/*
 * Fetches a user's answering rules and dial-rule plan descriptions from the server API and turns
 * the JSON replies into ForwardingRule objects and description strings. requestAnsweringRules and
 * readDialRule send requests through AuthManager with this helper as success, error and response
 * handler, each tagged with a request type that handleSuccess uses to pick a parser. Parsed rule
 * lists are published through a LiveData that the UI observes, while plan descriptions go back
 * through a PlanDescriptionCallback carried as the request tag. reorderAnsweringRules sends a new
 * priority order on a background executor and then reloads the rules. A single shared instance
 * holds the Context, and release clears it so later requests become no-ops until getInstance
 * builds a fresh helper.
 */
package app.answering2;

import app.auth.AuthManager;
import app.auth.IdHolder;
import app.api.ApiManager;
import app.answering.AnsweringRuleFragment;
import app.calls.ForwardingRule;
import app.calls.UserSession;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import com.redcloud.mobile.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import json.ApiObject;
import json.JsonException;
import json.JsonResponse;

import logging.Logger;

import org.linphone.LinphoneActivity;

import util.DateUtils;

public class AnsweringRuleHelper implements AuthManager.SuccessHandler, AuthManager.ErrorHandler, AuthManager.ResponseInterceptor {
    /**
     * Log tag used by the parsing and reorder logging.
     */
    private final String TAG = "AnsweringRuleHelper";
    /**
     * Holds the latest parsed rule list; parseAnsweringRules replaces it, and observers of
     * getRules see each new list.
     */
    private final MutableLiveData<ArrayList<ForwardingRule>> rules = new MutableLiveData<>();
    /**
     * Shared helper handed out by getInstance; it is replaced only after release has cleared its
     * context.
     */
    private static AnsweringRuleHelper instance;
    /**
     * Needed to send requests and resolve string resources; null after release, which turns both
     * request methods into no-ops.
     */
    private Context context;

    /**
     * Returns the existing helper while it still has a context, so the argument is ignored in that
     * case and only used when a new helper is created.
     */
    public static AnsweringRuleHelper getInstance(Context context) {
        // A helper released at sign-out has no context left; the next session gets a new one.
        if (instance == null || instance.context == null) {
            instance = new AnsweringRuleHelper(context);
        }
        return instance;
    }

    public AnsweringRuleHelper(Context context) {
        this.context = context;
    }

    /**
     * Reads plan_description from each element and keeps only the last one, cut to start at index
     * 16; a description shorter than 16 characters throws, which handleSuccess catches, so the
     * callback is not called.
     */
    private void parsePlanDescription(ApiObject results, PlanDescriptionCallback callback) {
        String planDescription = "";
        // With null or empty results the callback still runs, with an empty string.
        if (results != null) {
            try {
                for (int i = 0; i < results.length(); i++) {
                    planDescription = results.getObject(i).getString("plan_description");
                    planDescription = planDescription.substring(16);
                }
            } catch (JsonException e) {
                e.printStackTrace();
            }
        }
        callback.onPlanDescriptionReady(planDescription);
    }

    /**
     * Builds one ForwardingRule per JSON rule and posts the whole list to the LiveData; a JSON or
     * date parse error stops the loop, and the rules built before it are still posted.
     */
    private void parseAnsweringRules(ApiObject results) {
        ArrayList<ForwardingRule> ruleList = new ArrayList<>();
        // The 24-hour format reads the API's times and the 12-hour format builds the labels, so
        // "09:00" to "17:00" becomes "09:00 AM to 05:00 PM", with the AM/PM text taken from the
        // default locale.
        SimpleDateFormat displayFormat24HourTime = new SimpleDateFormat("HH:mm");
        SimpleDateFormat displayFormat12HourTime = new SimpleDateFormat("hh:mm a");
        SimpleDateFormat displayDate = new SimpleDateFormat("MMMM dd, yyyy");
        SimpleDateFormat apiDate = new SimpleDateFormat("yyyy-MM-dd");
        // Both arrays are reused for every rule and reset at the start of each iteration
        String[] callParameters = new String[6];
        String[] timeRangeLabels = new String[7];

        try {
            if (results != null) {
                for (int idx = 0; idx < results.length(); idx++) {
                    JsonResponse apiRule = results.getObject(idx);
                    ApiObject timeRanges = null;
                    if (apiRule.has("time_range_data")) {
                        timeRanges = apiRule.getArray("time_range_data");
                    }

                    // Clears the per-day labels so a rule with no time ranges does not keep the
                    // previous rule's labels.
                    for (int x = 0; x < 7; x++) {
                        timeRangeLabels[x] = null;
                    }

                    if (timeRanges != null) {
                        for (int trIndex = 0; trIndex < timeRanges.length(); trIndex++) {
                            JsonResponse timeRangeObj = timeRanges.getObject(trIndex);
                            // A days value of "*" marks a date range, which the second loop below
                            // handles; any other value is read as an int day index from 0 to 6
                            // into timeRangeLabels.
                            if (!timeRangeObj.getString("days").contentEquals("*")) {
                                Date startTime = displayFormat24HourTime.parse(timeRangeObj.getString("tod_from"));
                                Date endTime = displayFormat24HourTime.parse(timeRangeObj.getString("tod_to"));
                                // Several ranges on the same day are joined into one label, one
                                // line per range.
                                if (timeRangeLabels[timeRangeObj.getInt("days")] != null) {
                                    timeRangeLabels[timeRangeObj.getInt("days")] += "\n" + displayFormat12HourTime.format(startTime) + " to " + displayFormat12HourTime.format(endTime);
                                } else {
                                    timeRangeLabels[timeRangeObj.getInt("days")] = displayFormat12HourTime.format(startTime) + " to " + displayFormat12HourTime.format(endTime);
                                }
                            }
                        }
                    }

                    String ruleName = apiRule.getString("time_frame");
                    boolean simControl = false, fnrControl = false, fnaControl = false, fbuControl = false, forControl = false, foaControl = false;

                    // Parameter slots keep the fixed order sim, fnr, fna, fbu, for, foa, and a
                    // missing key leaves an empty string.
                    for (int i = 0; i < 6; i++) {
                        callParameters[i] = "";
                    }
                    if (apiRule.has("sim_parameters")) {
                        callParameters[0] = apiRule.getString("sim_parameters");
                    }
                    if (apiRule.has("fnr_parameters")) {
                        callParameters[1] = apiRule.getString("fnr_parameters");
                    }
                    if (apiRule.has("fna_parameters")) {
                        callParameters[2] = apiRule.getString("fna_parameters");
                    }
                    if (apiRule.has("fbu_parameters")) {
                        callParameters[3] = apiRule.getString("fbu_parameters");
                    }
                    if (apiRule.has("for_parameters")) {
                        callParameters[4] = apiRule.getString("for_parameters");
                    }
                    if (apiRule.has("foa_parameters")) {
                        callParameters[5] = apiRule.getString("foa_parameters");
                    }

                    boolean active = false;
                    if (apiRule.has("active")) {
                        active = apiRule.getBoolean("active");
                    }

                    // A control counts as enabled only when its value is exactly "e"; a missing
                    // key or any other value leaves it false.
                    if (apiRule.has("sim_control") && apiRule.getString("sim_control").contentEquals("e")) {
                        simControl = true;
                    }
                    if (apiRule.has("fnr_control") && apiRule.getString("fnr_control").contentEquals("e")) {
                        fnrControl = true;
                    }
                    if (apiRule.has("fna_control") && apiRule.getString("fna_control").contentEquals("e")) {
                        fnaControl = true;
                    }
                    if (apiRule.has("fbu_control") && apiRule.getString("fbu_control").contentEquals("e")) {
                        fbuControl = true;
                    }
                    if (apiRule.has("for_control") && apiRule.getString("for_control").contentEquals("e")) {
                        forControl = true;
                    }
                    if (apiRule.has("foa_control") && apiRule.getString("foa_control").contentEquals("e")) {
                        foaControl = true;
                    }
                    boolean screeningControl = apiRule.has("scr_control") && apiRule.getString("scr_control").contentEquals("e");
                    boolean dndControl = apiRule.has("dnd_control") && apiRule.getString("dnd_control").contentEquals("e");

                    // The catch-all rule named "*" gets the localized default name, but only while
                    // a context is available.
                    if (ruleName.contentEquals("*")
                            && context != null) {
                        ruleName = context.getString(R.string.answering_rules_default_name);
                    }

                    // The third argument is true when the rule's enable field is "no".
                    ForwardingRule rule = new ForwardingRule(
                            ruleName,
                            apiRule.getInt("priority"),
                            apiRule.getString("enable").contentEquals("no"),
                            active,
                            simControl,
                            fnrControl,
                            fnaControl,
                            fbuControl,
                            forControl,
                            screeningControl,
                            dndControl,
                            callParameters,
                            timeRangeLabels,
                            foaControl,
                            context);

                    // A second pass over the same ranges collects date ranges, skipping those
                    // whose date_from is "now".
                    for (int trIndex = 0; timeRanges != null && trIndex < timeRanges.length(); trIndex++) {
                        JsonResponse timeRange = timeRanges.getObject(trIndex);

                        if (timeRange.getString("days").contentEquals("*") && !timeRange.getString("date_from").contentEquals("now")) {
                            String dateRangeStart = timeRange.getString("date_from");
                            String dateRangeEnd = timeRange.getString("date_to");

                            // These parses only check that both dates match yyyy-MM-dd and throw
                            // ParseException otherwise; their results are discarded, and DateUtils
                            // formats the display text.
                            apiDate.parse(String.format(dateRangeStart));
                            apiDate.parse(String.format(dateRangeEnd));

                            dateRangeStart = DateUtils.formatDate(dateRangeStart);
                            dateRangeEnd = DateUtils.formatDate(dateRangeEnd);

                            rule.pendingNames.add(dateRangeStart + " to " + dateRangeEnd);
                        }
                    }
                    ruleList.add(rule);
                }
            }
        } catch (JsonException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Logger.d(TAG, "processGetAnsweringRules: ");
        printRuleInfo(ruleList);
        // postValue can be called off the main thread, and LiveData delivers the list to observers
        // on the main thread.
        rules.postValue(ruleList);
    }

    @Override
    public void intercept(NetworkResponse networkResponse, int requestType, Object tag) {
        // Log response
        if (networkResponse != null) {
            // Logs the status code and headers of every response passed to this interceptor.
            logging.Logger.d("Volley response AnsweringRule, requestType: " + requestType, networkResponse.statusCode + networkResponse.headers.toString());
        }
    }

    @Override
    public void handleError(VolleyError error, int requestType, Object tag) {
        // Errors with no network response, such as a timeout or lost connection, are dropped
        // without logging.
        if (error == null) return;
        if (error.networkResponse == null) return;
        if (error.networkResponse.headers != null) {
            logging.Logger.e("Volley Error AnsweringRuleFragment, requestType: " + requestType, error.getMessage() + " " + error.networkResponse.headers.toString());
        } else if (error.getMessage() != null) {
            logging.Logger.e("Volley error AnsweringRuleFragment, requestType: " + requestType, error.getMessage());
        }
    }

    @Override
    public void handleSuccess(String responseJson, int requestType, Object tag) {
        // The request type is the number passed to sendRequestWithRetry: 4 for the answering-rule
        // list, 5 for a dial-rule read.
        logging.Logger.d("Process volley response AnsweringRule", "Request type: " + requestType);
        switch (requestType) {
            case 4:
                // Get answering rules
                try {
                    parseAnsweringRules(new ApiObject(responseJson));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 5:
                // Get plan description
                try {
                    // The tag is the callback readDialRule passed when sending, and any cast or
                    // parse failure is caught below.
                    parsePlanDescription(new ApiObject(responseJson), (PlanDescriptionCallback) tag);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Destroys the answering-rule fragment if one exists and drops the context, so later requests
     * do nothing and the next getInstance call creates a new helper.
     */
    public void release() {
        if (AnsweringRuleFragment.getInstance() != null) {
            AnsweringRuleFragment.getInstance().onDestroy();
        }
        this.context = null;
    }

    /**
     * Exposed read-only, so only this helper can post new lists.
     */
    public LiveData<ArrayList<ForwardingRule>> getRules() {
        return rules;
    }

    /**
     * Reads the dial rule whose match rule is callParameter in the user's dial plan; the callback
     * goes out as the request tag so the type-5 reply reaches parsePlanDescription.
     */
    public void readDialRule(String callParameter, PlanDescriptionCallback callback) {
        if (context != null) {
            final HashMap<String, String> params = new HashMap<>();
            params.put("object", "dialrule");
            params.put("action", "read");
            params.put("format", "json");
            params.put("domain", UserSession.getDomain());
            params.put("user", UserSession.getUserId());
            params.put("dialplan", UserSession.getDialPlan());
            params.put("matchrule", callParameter);

            AuthManager.sendRequestWithRetry(
                    context,
                    UserSession.instance.getApiBaseUrl(),
                    params,
                    this,
                    this,
                    this,
                    5,
                    callback
            );
        }
    }

    /**
     * Sends request type 4 with no tag, and the reply arrives in handleSuccess, which passes it to
     * parseAnsweringRules.
     */
    public void requestAnsweringRules() {
        logging.Logger.d("AnsweringRuleHelper", "getAnsweringRulesVolley: ");

        if (context != null) {
            final HashMap<String, String> params = new HashMap<>();

            params.put("object", "answerrule");
            params.put("action", "read");
            params.put("domain", UserSession.getDomain());
            params.put("user", UserSession.getUserId());
            params.put("format", "json");

            AuthManager.sendRequestWithRetry(
                    context,
                    UserSession.instance.getApiBaseUrl(),
                    params,
                    this,
                    this,
                    this,
                    4,
                    null
            );
        }
    }

    /**
     * Logs each rule's list position, name, type value as "Priority" and base type as "Order".
     */
    public void printRuleInfo(ArrayList<ForwardingRule> ruleList) {
        int idx = 0;
        for (ForwardingRule rule : ruleList) {
            logging.Logger.d(TAG, "printRuleInfo: Index: " + idx + " Name: " + rule.getName() + " Priority: " + rule.type + " Order: " + rule.getBaseType());
            idx++;
        }
    }

    /**
     * Sends the given list order to the server as the new rule priorities, working on the shared
     * executor because the API call blocks.
     */
    public void reorderAnsweringRules(final ArrayList<ForwardingRule> rulesToReorder) {
        LinphoneActivity.executor.submit(new Runnable() {
            @Override
            public void run() {
                String baseUrl = ApiManager.baseUrl + "/ns-api/";
                String batchReorder = "object=answerrule&action=reorder&domain=" + UserSession.getDomain() + "&user=" + UserSession.getUserId();
                for (int y = 0; y < rulesToReorder.size(); y++) {
                    ForwardingRule currentRule = rulesToReorder.get(y);
                    // Each rule's type value is written at its position in the list, so the first
                    // rule's type becomes priority[0], the next priority[1], and so on.
                    batchReorder += "&priority[" + y + "]=" + currentRule.type;
                }

                logging.Logger.d(TAG, "doInBackground: API CALL: " + batchReorder);
                try {
                    ApiManager.requestApiWithRetry(baseUrl, batchReorder, new IdHolder(-1), AuthManager.buildUserAgent(context));
                } catch (Exception e) {
                    e.printStackTrace();
                    System.err.println(R.string.general_exception_dob_reorder_answering_rules);
                } finally {
                    // Reloads the rules whether or not the reorder succeeded, so the LiveData
                    // shows the order the server actually holds.
                    requestAnsweringRules();
                }
            }
        });
    }

    /**
     * Callback interface
     */
    public interface PlanDescriptionCallback {
        /**
         * Receives the trimmed plan description, or an empty string when the reply had no entries.
         */
        void onPlanDescriptionReady(String planDescription);
    }
}
