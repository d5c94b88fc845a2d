/*
 * Fetches the user's contacts from the server API, sorts them into three static lists with
 * matching number indexes, and sends change requests for single contacts. loadContacts builds read
 * parameters from UserSession and the static page offset, then passes this object to
 * AuthManager.sendRequest as success, error and response handler. handleSuccess parses the reply,
 * and processServerContacts rebuilds the lists, advances the offset by 100 and asks
 * ContactFragment to refresh. publishContacts then hands a sorted copy of the main list to the
 * fragment and resets the main list, its index and the counters. Lists, indexes, counters and
 * flags are static and shared by every instance.
 */
package app.calls;

import android.content.Context;

import com.redcloud.mobile.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.auth.AuthManager;
import app.callhistory.ContactFragment;
import app.data.convert.AvlTree;
import app.data.convert.ContactComparator;
import json.ApiObject;
import json.JsonResponse;
import logging.Logger;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

public class ServerContact extends Contact implements AuthManager.SuccessHandler, AuthManager.ErrorHandler, AuthManager.ResponseInterceptor, Serializable {

    /**
     * Sent as the "start" read parameter; advanceStart adds 100 for each processed reply, and
     * resetCounters and publishContacts set it back to 0.
     */
    private static int startOffset = 0;

    public static ArrayList<Contact> contacts = new ArrayList<Contact>();
    public static ArrayList<Contact> sharedContacts = new ArrayList<Contact>();
    public static ArrayList<Contact> otherContacts = new ArrayList<Contact>();

    public static AvlTree<String, Contact> contactsByNumber = new AvlTree<String, Contact>();
    public static AvlTree<String, Contact> sharedByNumber = new AvlTree<String, Contact>();
    public static AvlTree<String, Contact> otherByNumber = new AvlTree<String, Contact>();

    /**
     * Keyed by extension; a contact built while its user is a key here is marked flagged. While
     * this map is null, no contact is flagged.
     */
    public static Map<String, Boolean> flags;
    /**
     * Counts processed replies alongside startOffset, so after three replies it is 3 while
     * startOffset is 300.
     */
    public static int syncCount = 0;

    public String notes = "";
    private String contactId;
    private static ServerContact instance;

    /**
     * Adds each non-empty number to the index chosen by type: 0 for main, 1 for shared, 2 for
     * other. A number already present keeps its first contact. Only the main index also takes the
     * user value, and any other type adds nothing.
     */
    private static void indexByNumber(String work, String cell, String home, String user, int type, ServerContact c){

        switch(type){
            case 0:
                //Normal contacts list

                if(work != null && !work.equals("") && !contactsByNumber.containsKey(work)) contactsByNumber.put(work, c);
                if(cell != null && !cell.equals("") && !contactsByNumber.containsKey(cell)) contactsByNumber.put(cell, c);
                if(home != null && !home.equals("") && !contactsByNumber.containsKey(home)) contactsByNumber.put(home, c);

                if(user != null && !user.equals("") && !contactsByNumber.containsKey(user)) contactsByNumber.put(user, c);

                break;
            case 1:
                //Shared contacts list

                if(work != null && !work.equals("") && !sharedByNumber.containsKey(work)) sharedByNumber.put(work, c);
                if(cell != null && !cell.equals("") && !sharedByNumber.containsKey(cell)) sharedByNumber.put(cell, c);
                if(home != null && !home.equals("") && !sharedByNumber.containsKey(home)) sharedByNumber.put(home, c);

                break;
            case 2:
                //Other contacts list

                if(work != null && !work.equals("") && !otherByNumber.containsKey(work)) otherByNumber.put(work, c);
                if(cell != null && !cell.equals("") && !otherByNumber.containsKey(cell)) otherByNumber.put(cell, c);
                if(home != null && !home.equals("") && !otherByNumber.containsKey(home)) otherByNumber.put(home, c);

                break;
            default:
                break;
        }

    }

    /**
     * Sends one change request for contact with the given action and logs success or failure. On a
     * 200 or 202 reply to a delete whose isUpdating is "isUpdating", it sends a create for the
     * same contact marked "notUpdating", so the chain stops after one extra request. It then asks
     * ContactFragment to refresh.
     */
    public static void updateContact(final Context context, final String action, final ServerContact contact, final String isUpdating){

        final String url = UserSession.instance.getApiBaseUrl();

        AuthManager.sendRequest(context, url, buildUpdateParams(action, contact),

                new AuthManager.SuccessHandler(){
                    @Override
                    public void handleSuccess(String response, int requestCode, Object tag) {
                        Logger.debug("ServerContact", "Contact successfully changed");
                    }
                },

                new AuthManager.ErrorHandler(){
                    @Override
                    public void handleError(VolleyError e, int requestCode, Object tag) {
                        Logger.error("ServerContact", "Contact change failed");
                    }
                },

                new AuthManager.ResponseInterceptor(){
                    @Override
                    public void intercept(NetworkResponse response, int requestCode, Object tag) {
                        if(response != null && (response.statusCode == 200 || response.statusCode == 202)){
                            if(action.contentEquals("delete") && isUpdating.contentEquals("isUpdating")){
                                updateContact(context, "create", contact, "notUpdating");
                                ContactFragment contactFragment = ContactFragment.getInstance();
                                if(contactFragment != null) contactFragment.onContactsFetched(false);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Matches when the user part of the query (before any '@') is the extension.
     */
    public static ServerContact findByName(String user){
        if(user == null || user.length() <= 0) return null;

        try{
            // Compares only the text before the first '@', so "1001@host" and "1001" both match a
            // contact whose extension is 1001. A non-ServerContact element makes the cast throw;
            // that is printed and the result is null.
            for(Contact contact : contacts) {
                if (user.split("@")[0].equals(contact.getExtension())) return (ServerContact) contact;
            }

        }catch(Exception e){
            e.printStackTrace();
        }

        return null;
    }

    public static ServerContact getInstance(){
        // Created on the first call and returned unchanged on later calls.
        if(instance == null) instance = new ServerContact();

        return instance;
    }

    public static Contact findOther(String user){
        if(user == null || user.length() <= 0) return null;

        try{
            // Scans otherContacts in order and returns the first contact that matchesNumber
            // accepts, or null; the otherByNumber index is not consulted.
            for(Contact contact : otherContacts) {
                if (contact.matchesNumber(user)) return contact;
            }

        }catch(Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public void setStatus(String status){
        // Maps presence text to sortPriority: "" to -1, "open" to 0, "inactive" to 1, and any
        // other text to 2. A null status throws, which processServerContacts avoids by passing ""
        // when presence is missing.
        if (status.contentEquals("")) {
            sortPriority = -1;
        } else if(status.contentEquals("open")) {
            sortPriority = 0;
        } else if(status.contentEquals("inactive")) {
            sortPriority = 1;
        } else sortPriority = 2;

    }

    public static Contact findShared(String user){
        if(user == null || user.length() <= 0) return null;

        try{
            // Scans sharedContacts in order for the first number match, without using
            // sharedByNumber.
            for(Contact contact : sharedContacts) {
                if (contact.matchesNumber(user)) return contact;
            }

        }catch(Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static ServerContact findByNumber(String user){
        if(user == null || user.length() <= 0) return null;

        try{
            // Scans the main list in order and casts the first match; a cast failure is printed
            // and gives null.
            for(Contact contact : ServerContact.contacts) {
                if (contact.matchesNumber(user)) return ((ServerContact) contact);
            }

        }catch(Exception e){
            e.printStackTrace();
        }

        return null;
    }

    private static HashMap<String, String> buildReadParams(boolean loadOthers){

        HashMap<String, String> requestParams = new HashMap<String, String>();

        requestParams.put("object", "contact");
        requestParams.put("action", "read");
        requestParams.put("domain", UserSession.getDomain());
        requestParams.put("user", UserSession.getUserId());

        // includeDomain is sent only for the normal load. start carries the page offset: 0 for the
        // first request, then 100, 200 and so on after each processed reply.
        if(!loadOthers) requestParams.put("includeDomain", "yes");
        requestParams.put("format", "json");
        requestParams.put("start", Integer.toString(startOffset));

        return requestParams;
    }

    private static HashMap<String, String> buildUpdateParams(String action, ServerContact contact){

        HashMap<String, String> requestParams = new HashMap<String, String>();

        requestParams.put("object", "contact");
        requestParams.put("action", action);
        requestParams.put("domain", UserSession.getDomain());
        requestParams.put("user", UserSession.getUserId());

        // Name and number fields are always sent, with the getters turning missing values into "".
        // contact_id and tags are added only when non-empty, and email is always present, as ""
        // when the contact has no emails.
        requestParams.put("first_name", contact.getFirstName());
        requestParams.put("last_name", contact.getLastName());
        requestParams.put("work_phone", contact.getWorkNumber());
        requestParams.put("home_phone", contact.getHomeNumber());
        requestParams.put("cell_phone", contact.getCellPhone());

        if(contact.getId() != null && !"".equals(contact.getId()))
            requestParams.put("contact_id", contact.getId());

        if(contact.emails.size() > 0) requestParams.put("email", contact.joinEmails());
        else requestParams.put("email", "");

        if(contact.getGroups() != null && !"".equals(contact.getGroups()))
            requestParams.put("tags", contact.getGroups());

        return requestParams;
    }

    public static void advanceStart( ){
        // Called once per processed reply, whether or not the reply held any contacts.
        startOffset += 100;
        syncCount++;
    }

    @Override
    public void handleError(VolleyError error, int status, Object tag){
        // The fragment state is reset before any check, so even a null error resets it. Logging
        // then uses the response headers when present and otherwise the error message.
        ContactFragment.resetState();
        if(error == null || error.networkResponse == null) return;
        if(error.networkResponse.headers != null){
            Logger.error("Volley Error ServerContact", error.getMessage() + " " + (error.networkResponse.headers.toString()));
        }else if(error.getMessage() != null) Logger.error("Volley error ServerContact", error.getMessage());
    }

    public void loadContacts(Context context, Boolean loadOthers){

        // A null loadOthers counts as false, which adds includeDomain to the request.
        if(loadOthers == null) loadOthers = false;

        // The URL is null when no session exists, and the request is still sent with it.
        final String url = (UserSession.instance == null) ? null : UserSession.instance.getApiBaseUrl();
        HashMap<String, String> requestParams = buildReadParams(loadOthers);

        AuthManager.sendRequest(context, url, requestParams, this, this, this);
    }

    public String getNotesText(){
        String result = "";

        // Prefixes non-empty notes with a middle dot and a space, so "call back" becomes "· call
        // back"; empty notes give "".
        if(!"".equals(notes)) result += ("\u00B7 " + notes);
        return result;
    }

    @Override
    public void handleSuccess(String response, int requestCode, Object tag){

        // Any exception from parsing or processing is printed, and the fragment still gets the
        // same refresh callback that a good reply triggers.
        try{
            ApiObject json = new ApiObject(response);
            processServerContacts(json);
        }catch(Exception e){
            e.printStackTrace();

            ContactFragment contactFragment = ContactFragment.getInstance();
            if(contactFragment != null) contactFragment.onContactsFetched(false);
        }
    }

    @Override
    public int getDefaultColor(){
        // sortPriority 0 maps to green and 2 to red; 1, -1 and any other value map to black. The
        // result is a color resource id, not a color value.
        switch(sortPriority){
            case 0:
                return R.color.presence_green;
            case 1:
                return R.color.presence_black;
            case 2:
                return R.color.presence_red;
            case -1:
            default:
                return R.color.presence_black;
        }
    }

    public String getId() {
        return contactId;
    }

    public void setId(String id) {
        contactId = id;
    }

    public int getStatus() { return sortPriority; }

    private static boolean isEmptyEntry(JsonResponse entry){
        try {
            // True only when both names are exactly empty; if reading either name throws, the
            // exception is printed and the entry counts as non-empty.
            if (entry.getString("first_name").equals("") && entry.getString("last_name").equals("")) {
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    private static void processServerContacts(ApiObject response){

        // Old data is dropped only when the reply has entries, so an empty reply keeps the
        // previous contacts. The lists are cleared in place, while each index is replaced by a new
        // tree.
        if(response != null && response.length() > 0){
            ServerContact.contacts.clear();
            ServerContact.sharedContacts.clear();
            ServerContact.otherContacts.clear();

            ServerContact.contactsByNumber = new AvlTree<String, Contact>();
            ServerContact.sharedByNumber = new AvlTree<String, Contact>();
            ServerContact.otherByNumber = new AvlTree<String, Contact>();
        }

        try{
            // A null response throws here; the catch below logs it, and the offset still advances
            // afterwards.
            for(int i = 0; i < response.length(); i++){
                ServerContact contact;
                JsonResponse entry = response.getObject(i);

                String tags = "";
                String isFav = "";
                if (entry.has("tags")) {
                    tags = entry.getString("tags");
                    // Any tags text containing "fav", such as "fav,work", makes the contact
                    // starred through the "1" flag.
                    isFav = (entry.getString("tags").contains("fav")) ? "1" : "";
                }

                // The contact is built before the empty check. Missing fields become "" and a
                // missing contact_id becomes null, while the presence text becomes its status.
                contact = new ServerContact(
                        entry.getString("first_name"),
                        entry.getString("last_name"),
                        entry.has("work_phone") ? entry.getString("work_phone") : "",
                        entry.has("cell_phone") ? entry.getString("cell_phone") : "",
                        entry.has("home_phone") ? entry.getString("home_phone") : "",
                        entry.has("presence") ? entry.getString("presence") : "",
                        entry.has("user") ? entry.getString("user") : "",
                        entry.has("email") ? entry.getString("email") : "",
                        isFav,
                        tags,
                        entry.has("message"),
                        entry.has("contact_id") ? entry.getString("contact_id") : null,
                        entry.has("message") ? entry.getString("message") : ""
                );

                // Entries with both names empty are skipped and reach no list or index.
                if (isEmptyEntry(entry)) continue;

                // An entry with no shared key but with presence goes to the main list and index,
                // and one with shared true goes to the shared list. Every other entry, including
                // shared false or no presence, goes to the other list.
                if (!entry.has("shared") && entry.has("presence")) {
                    ServerContact.indexByNumber(
                            entry.has("work_phone") ? entry.getString("work_phone") : "",
                            entry.has("cell_phone") ? entry.getString("cell_phone") : "",
                            entry.has("home_phone") ? entry.getString("home_phone") : "",
                            entry.has("user") ? entry.getString("user") : "", 0, contact);

                    // A contact already in the list by equals is not added twice.
                    if (!ServerContact.contacts.contains(contact)) ServerContact.contacts.add(contact);
                } else {
                    if (entry.has("shared") && entry.getBoolean("shared")) {
                        ServerContact.indexByNumber(
                                entry.has("work_phone") ? entry.getString("work_phone") : "",
                                entry.has("cell_phone") ? entry.getString("cell_phone") : "",
                                entry.has("home_phone") ? entry.getString("home_phone") : "",
                                entry.has("user") ? entry.getString("user") : "", 1, contact);

                        if (!ServerContact.sharedContacts.contains(contact)) ServerContact.sharedContacts.add(contact);
                    } else {
                        ServerContact.indexByNumber(
                                entry.has("work_phone") ? entry.getString("work_phone") : "",
                                entry.has("cell_phone") ? entry.getString("cell_phone") : "",
                                entry.has("home_phone") ? entry.getString("home_phone") : "",
                                entry.has("user") ? entry.getString("user") : "", 2, contact);

                        if (!ServerContact.otherContacts.contains(contact)) ServerContact.otherContacts.add(contact);
                    }
                }
            }

        }catch(Exception e) {
            e.printStackTrace();
            Logger.debug("ServerContact", "processServerContacts: Error message: " + e.getMessage());
        }

        // Runs after the loop even when an entry threw part way, so the next read asks for the
        // following page.
        ServerContact.advanceStart();

        ContactFragment contactFragment = ContactFragment.getInstance();
        if(contactFragment != null) contactFragment.onContactsFetched(false);
    }

    public static void resetCounters(){
        startOffset = 0;
        syncCount = 0;
    }

    public static void publishContacts(){
        ContactFragment contactFragment = ContactFragment.getInstance();
        // The sorted copy goes to the fragment only when the fragment exists and already holds a
        // non-null list. The main list, its index and both counters are reset either way, while
        // the shared and other lists stay.
        if(contactFragment != null && contactFragment.serverContacts != null){
            ServerContact.contacts.sort(new ContactComparator(1, true));
            contactFragment.serverContacts = new ArrayList<Contact>(ServerContact.contacts);
        }

        ServerContact.contacts.clear();
        ServerContact.contactsByNumber = new AvlTree<String, Contact>();
        ServerContact.startOffset = 0;
        ServerContact.syncCount = 0;
    }

    @Override
    public void intercept(NetworkResponse response, int requestCode, Object tag){
        // Logs the status code followed by the headers of every non-null response.
        if(response != null) Logger.debug("Volley response ServerContact", String.valueOf(response.statusCode) + response.headers.toString());
    }

    public ServerContact(){
        super();
    }

    public ServerContact(String firstName, String lastName, String workNumber, String cell, String home, String sortPriority,
                         String user, String emailText, String starred, String groups, boolean isShared, String contactId, String notes){
        // starred is true only for exactly "1", and a null value throws. The contact is flagged
        // when its user is a key of flags. setStatus runs last to turn the presence text into
        // sortPriority.
        super();

        this.setFirstName(firstName);
        this.setLastName(lastName);
        this.setWorkNumber(workNumber);
        this.setCellPhone(cell);
        this.setHomeNumber(home);
        this.setEmails(emailText);
        this.setId(contactId);

        this.setExtension(user);

        this.starred = (starred.equals("1")) ? true : false;
        this.groups = groups;
        this.notes = notes;

        if(flags != null && flags.containsKey(user)){
            this.setFlagged(true);
        }else{
            this.setFlagged(false);
        }

        setStatus(sortPriority);
    }

    /**
     * Copies names, numbers, emails, starred, groups and flagged from any Contact. Extension,
     * status, id and notes come only from another ServerContact. Notes take the display form from
     * getNotesText, so "hi" becomes "· hi".
     */
    public ServerContact(Contact contact){
        super();

        this.setFirstName(contact.getFirstName());
        this.setLastName(contact.getLastName());
        this.setWorkNumber(contact.getWorkNumber());
        this.setCellPhone(contact.getCellPhone());
        this.setHomeNumber(contact.getHomeNumber());
        this.setEmailList(contact.getEmails());

        if(contact instanceof ServerContact){
            this.setExtension(contact.getExtension());
            this.sortPriority = ((ServerContact) contact).getStatus();
            this.setId(((ServerContact) contact).getId());
            this.notes = ((ServerContact) contact).getNotesText();
        }

        this.starred = contact.starred;
        this.groups = contact.groups;
        this.setFlagged(contact.isFlagged());

    }
}
