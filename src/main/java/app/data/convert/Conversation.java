/*
 * Holds one inbox entry per messaging session and keeps the shared static list of them that the
 * chat-and-SMS screen reads. fetchConversations sends the inbox read request, and its success
 * handler numbers the answer, clears the shared list and hands the body to loadConversations on a
 * background executor. That method parses, filters and sorts the entries newest first into a list
 * of its own. It then posts to the main thread to swap that list in, but only while its answer is
 * still the latest, and, if a fragment instance exists, to clear the refreshing flag and tell the
 * fragment. Static helpers bind titles, avatars, indicators and times onto row views, and others
 * move, mark or remove entries in the shared list.
 */
package app.data.convert;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.auth.AuthManager;
import app.auth.ContactLookup;
import app.auth.NumberFormatter;
import json.ApiObject;
import json.JsonResponse;
import app.calls.AccountInfo;
import app.calls.Contact;
import app.calls.ServerContact;
import app.calls.UserSession;
import com.lanralin.snapmobileandroid.fragments.tabs.ChatAndSMSFragment;
import com.redcloud.mobile.R;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import logging.DisplayUtils;
import logging.Logger;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.linphone.LinphoneActivity;

public class Conversation {

    /**
     * Key for findBySessionId, removeConversation, promoteConversation and
     * markReadAndGetSessionId; getSessionKey returns the same value.
     */
    private final String sessionId;
    /**
     * May carry an '@' part; lookups and markReadAndGetSessionId also compare only the part before
     * the first '@'.
     */
    private final String remote;
    /**
     * hasSmsAni treats both null and "" as having no value.
     */
    private final String smsAni;
    /**
     * Kept as the server's string; the inbox sort parses it as "yyyy-MM-dd HH:mm:ss".
     */
    private final String lastTimestamp;
    private final String lastMessage;
    private final String lastSender;
    /**
     * Not final, so that markRead and setLastStatus can change it; the value "unread" makes
     * bindTitle and bindStatusText use bold text.
     */
    private String lastStatus;
    private final String muted;
    /**
     * An empty list marks a one-to-one conversation, and the view helpers treat a non-empty list
     * as a group.
     */
    private ArrayList<String> participants;
    private final String sessionType;

    /**
     * Device contact found by the number before any '@' in remote; may be null.
     */
    public Contact contact;
    /**
     * Null when no server contact matches, which makes getAddressKind return -1 and the name and
     * initials fall back to the device contact.
     */
    private final ServerContact address;
    /**
     * Set only when the inbox JSON has a session_name key; bindTitle uses it for groups only when
     * it is not empty.
     */
    private String sessionName;

    /**
     * Cleared on the network callback. The background parse fills a list of its own, which takes
     * this one's place on the main thread, where the list is read.
     */
    public static final ArrayList<Conversation> conversations = new ArrayList<Conversation>();
    /**
     * Set before the request and cleared after a successful parse posts back to the main
     * thread, or when the request fails.
     */
    private static boolean refreshing = false;
    /**
     * Counts the inbox answers on the main thread. Parses run in parallel, so only the latest
     * answer's list takes the shared list's place.
     */
    private static int inboxAnswers = 0;

    // ── Constructor ───────────────────────────────────────────────────────────

    public Conversation(String sessionId, String remote, String smsAni, String timestamp,
                        String lastMessage, String lastSender, String lastStatus,
                        String muted, ArrayList<String> participants, String sessionType) {
        this.sessionId      = sessionId;
        this.remote         = remote;
        this.smsAni         = smsAni;
        this.lastTimestamp  = timestamp;
        this.lastMessage    = lastMessage;
        this.lastSender     = lastSender;
        this.lastStatus     = lastStatus;
        this.muted          = muted;

        // With no '@' the whole remote is used, so for remote "abc@d" both lookups get "abc" and
        // for "abc" they also get "abc".
        int atIndex = remote.indexOf('@');
        if (atIndex == -1) atIndex = remote.length();
        this.address = ServerContact.findByNumber(remote.substring(0, atIndex));
        this.contact = ContactLookup.findContact(remote.substring(0, atIndex));

        this.participants = participants;
        this.sessionType = sessionType;
    }

    /**
     * Linear scan returning the first entry with an equal sessionId; a null id or an empty list
     * gives null, and null entries are skipped.
     */
    public static Conversation findBySessionId(String sessionId) {
        if (sessionId == null || conversations == null || conversations.isEmpty()) {
            return null;
        }
        for (Conversation c : conversations) {
            if (c != null && c.sessionId.equals(sessionId)) {
                return c;
            }
        }
        return null;
    }

    // ── Fetch all conversations ───────────────────────────────────────────────

    public static void fetchConversations(final Context ctx) {
        // The flag stays set until the error handler runs or a parse posts back with a fragment
        // present.
        refreshing = true;
        AuthManager.sendRequest(
                ctx,
                UserSession.instance.getApiBaseUrl(),
                buildInboxParams(),
                new AuthManager.SuccessHandler() {
                    @Override
                    public void handleSuccess(final String response, int statusCode, Object userData) {
                        if (response != null) {
                            // Numbered on the callback thread, so a parse whose number no longer
                            // matches inboxAnswers when it posts back leaves the shared list
                            // alone.
                            final int answer = ++inboxAnswers;
                            Logger.debug("Volley Response New Messages", response);
                            if (Conversation.conversations != null) {
                                // Cleared here on the callback thread, before the background parse
                                // fills it again.
                                Conversation.conversations.clear();
                            }
                            // Parsing runs off the main thread on the shared executor; only the
                            // finished list comes back to the main thread.
                            LinphoneActivity.executor.submit(new Runnable() {
                                @Override
                                public void run() { Conversation.loadConversations(response, answer); }
                            });
                        }
                    }
                },
                new AuthManager.ErrorHandler() {
                    @Override
                    public void handleError(VolleyError error, int statusCode, Object userData) {
                        // On failure the flag is cleared, and the shared list keeps whatever it
                        // held.
                        refreshing = false;
                        if (error == null) return;
                        // An error with no network response is not logged.
                        NetworkResponse r = error.networkResponse;
                        if (r == null) return;
                        if (r.headers != null) {
                            Logger.error("Volley Error New Messages",
                                    error.getMessage() + " " + error.networkResponse.headers.toString());
                        } else if (error.getMessage() != null) {
                            Logger.error("Volley error new messages", error.getMessage());
                        }
                    }
                },
                new AuthManager.ResponseInterceptor() {
                    @Override
                    public void intercept(NetworkResponse response, int statusCode, Object userData) {
                        // Logs the status code with the headers; it changes nothing.
                        if (response != null) {
                            Logger.debug("Volley response code",
                                    response.statusCode + response.headers.toString());
                        }
                    }
                }
        );
    }

    // ── API param builder ─────────────────────────────────────────────────────

    private static HashMap<String, String> buildInboxParams() {
        // Asks the server to read message sessions, as JSON, for the signed-in user on their
        // domain.
        HashMap<String, String> p = new HashMap<String, String>();
        p.put("object",   "messagesession");
        p.put("action",   "read");
        p.put("format",   "json");
        p.put("domain",   UserSession.getDomain());
        p.put("user",     UserSession.getUserId());
        return p;
    }

    // ── JSON parsing ──────────────────────────────────────────────────────────

    private static synchronized void loadConversations(String response, final int answer) {
        // Entries go into this private list; the shared list changes only in the main-thread post
        // below. The method holds the class lock, the same one isRefreshing takes, for the whole
        // parse.
        final ArrayList<Conversation> loaded = new ArrayList<Conversation>();
        try {
            ApiObject responseObject = new ApiObject(response);

            for (int i = 0; i < responseObject.length(); i++) {
                JsonResponse jObject = responseObject.get(i);
                Logger.debug("ConversationsList", jObject.toString());

                ArrayList<String> participants = new ArrayList<String>();
                // A missing key or the literal text "null" leaves the list empty, which makes the
                // entry a one-to-one conversation.
                if (jObject.hasKey("participants")
                        && !jObject.getString("participants").equalsIgnoreCase("null")) {
                    // Removes backslashes, one quote at each end and all square brackets. A value
                    // such as "[\"a\",\"b\"]" becomes "a","b" and splits into the tokens "a" and
                    // "b" with their inner quotes still on; hasActiveAccount and
                    // dedupeParticipants strip those quotes later.
                    String raw = jObject.getString("participants")
                            .replaceAll("\\\\", "")
                            .replaceAll("^\"|\"$", "")
                            .replaceAll("\\[", "")
                            .replaceAll("\\]", "");

                    // StringTokenizer returns no empty tokens, so an empty string or ",," leaves
                    // the list empty.
                    StringTokenizer st = new StringTokenizer(raw, ",");
                    while (st.hasMoreTokens()) {
                        participants.add(st.nextToken());
                    }
                }
                Logger.debug("Tokenized participants", participants.toString());

                // A missing key or a bad element throws to the catch below, which ends the loop;
                // entries already added stay in loaded and are still posted.
                Conversation conversation = new Conversation(
                        jObject.getString("session_id"),
                        jObject.getString("remote"),
                        jObject.getString("smsani"),
                        jObject.getString("last_timestamp"),
                        jObject.getString("last_mesg"),
                        jObject.getString("last_sender"),
                        jObject.getString("last_status"),
                        jObject.getString("muted"),
                        participants,
                        jObject.getString("session_type")
                );

                if (jObject.hasKey("session_name")) {
                    conversation.setSessionName(jObject.getString("session_name"));
                }

                // Group conversations that fail the group-chat checks are parsed but not kept.
                if (isVisibleConversation(participants)) {
                    loaded.add(conversation);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.debug("ChatAndSMSFragment", "UCInbox calling onUpdate.");
        Logger.debug("ChatAndSMS", "recentMessages has item count: " + loaded.size());

        // Sorts newest first: a later timestamp than the other returns -1 and goes to the front.
        // Equal strings give 0, different strings for the same instant give 1, and text that won't
        // parse gives 0.
        loaded.sort(new Comparator<Conversation>() {
            @Override
            public int compare(Conversation a, Conversation b) {
                if (a.getLastTimestamp().equals(b.getLastTimestamp())) return 0;
                try {
                    // A new formatter for each comparison means no SimpleDateFormat, which is not
                    // thread-safe, is shared between threads.
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    return fmt.parse(a.getLastTimestamp()).after(fmt.parse(b.getLastTimestamp())) ? -1 : 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                }
            }
        });

        // inboxAnswers is read here on the main thread. If answers 1 and 2 have both arrived, it
        // is 2 by then, so the post from parse 1 skips the swap.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (answer == inboxAnswers) {
                    conversations.clear();
                    conversations.addAll(loaded);
                }
            }
        });
        // Posted after the swap on the same main looper, so the fragment is notified once the new
        // list is in place. With no fragment instance, refreshing stays set.
        final ChatAndSMSFragment fragment = ChatAndSMSFragment.getInstance();
        if (fragment != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Conversation.refreshing = false;
                    fragment.onConversationsUpdated();
                }
            });
        }
    }

    // ── View-state logic ──────────────────────────────────────────────────────

    public static void setAvatarVisibility(ImageView avatar, ArrayList<String> participants,
                                           int addrKind) {
        // Group rows always hide the avatar; a one-to-one row hides it only for kind -1, the value
        // getAddressKind gives when there is no server contact.
        if (participants != null && !participants.isEmpty()) {
            avatar.setVisibility(View.INVISIBLE);
        } else {
            avatar.setVisibility(addrKind == -1 ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public static void setAvatarColor(CircleImageView avatar, ArrayList<String> participants,
                                      int addrKind) {
        // Group rows are hidden and get the same fill as kind 1.
        if (participants != null && !participants.isEmpty()) {
            avatar.setVisibility(View.INVISIBLE);
            avatar.setImageDrawable(new ColorDrawable(0xFF999999));
        } else {
            // Kinds other than 0, 1, 2 and -1 leave both the visibility and the drawable as they
            // were.
            switch (addrKind) {
                case 1:
                    avatar.setVisibility(View.VISIBLE);
                    avatar.setImageDrawable(new ColorDrawable(0xFF999999));
                    break;
                case 2:
                    avatar.setVisibility(View.VISIBLE);
                    avatar.setImageDrawable(new ColorDrawable(0xFFAA0000));
                    break;
                case 0:
                    avatar.setVisibility(View.VISIBLE);
                    avatar.setImageDrawable(new ColorDrawable(0xFF00AA00));
                    break;
                case -1:
                    avatar.setVisibility(View.INVISIBLE);
                    avatar.setImageDrawable(new ColorDrawable(0xFF999999));
                    break;
            }
        }
    }

    public static void setIndicatorVisibility(ImageView ci, ArrayList<String> participants,
                                              boolean isFlagged) {
        // Shows only for a flagged one-to-one row; any group row hides it.
        ci.setVisibility(
                isFlagged && (participants == null || participants.isEmpty())
                        ? View.VISIBLE : View.INVISIBLE
        );
    }

    public static void setCircleIndicatorVisibility(CircleImageView ci,
                                                    ArrayList<String> participants,
                                                    boolean isFlagged) {
        // Same rule as setIndicatorVisibility, for a CircleImageView.
        ci.setVisibility(
                isFlagged && (participants == null || participants.isEmpty())
                        ? View.VISIBLE : View.INVISIBLE
        );
    }

    public static void bindTitle(TextView tv, ArrayList<String> participants,
                                 Contact contact, String remote, String sessionName, String lastStatus) {
        // Groups use the session name when it is not empty. Otherwise the title is built from the
        // deduplicated list, which drops the user's own id and numbers, so a group of only the
        // user and one other party has fewer than two names left and buildTitle returns the user's
        // own contact name.
        if (participants != null && !participants.isEmpty()) {
            if (sessionName != null && !sessionName.equals("")) {
                tv.setText(sessionName);
            } else {
                tv.setText(buildTitle(dedupeParticipants(participants)));
            }
        } else {
            if (contact == null) {
                // With no device contact the full remote, including any '@' part, goes through
                // NumberFormatter.
                tv.setText(NumberFormatter.format(remote));
            } else {
                tv.setText(contact.getDisplayName());
            }
        }
        // Only the exact, case-sensitive status "unread" is bold; null or any other value resets
        // the typeface to normal.
        if (lastStatus != null && lastStatus.equals("unread")) {
            tv.setTypeface(null, Typeface.BOLD);
        } else {
            tv.setTypeface(null, Typeface.NORMAL);
        }
    }

    public static void bindStatusText(TextView tv, String message, String lastStatus) {
        tv.setText(message);
        if (lastStatus != null && lastStatus.equals("unread")) {
            tv.setTypeface(null, Typeface.BOLD);
        } else {
            tv.setTypeface(null, Typeface.NORMAL);
        }
    }

    public static void setRelativeTime(TextView timestamp, String lastTimestamp) {
        // Falls back to "Just now" when the fragment or its context is absent, because
        // DisplayUtils needs a Context to format the time.
        timestamp.setText(
                ChatAndSMSFragment.getInstance() == null
                        || ChatAndSMSFragment.getInstance().getContext() == null
                        ? "Just now"
                        : DisplayUtils.formatRelativeTime(
                        lastTimestamp,
                        ChatAndSMSFragment.getInstance().getContext()
                )
        );
    }

    public static void setCallDirectionIcon(ImageView dialDirection, boolean isIncoming) {
        // Incoming and outgoing calls differ in both the icon and the tint.
        if (isIncoming) {
            dialDirection.setImageResource(R.drawable.ic_call_received_black_24dp);
            dialDirection.setColorFilter(Color.argb(255, 0, 0, 200));
        } else {
            dialDirection.setImageResource(R.drawable.ic_call_made_black_24dp);
            dialDirection.setColorFilter(Color.argb(255, 0, 200, 0));
        }
    }

    public static void removeConversation(String sessionId) {
        Conversation s = null;
        // The scan does not stop at a match, so when several entries share the id the last one is
        // removed, and only that one.
        for (Conversation conversation : conversations) {
            if (conversation.sessionId.equals(sessionId)) {
                s = conversation;
            }
        }
        if (s != null) {
            conversations.remove(s);
        }
    }

    private static boolean isVisibleConversation(ArrayList<String> participants) {
        // One-to-one conversations are always shown. Groups are shown only when group chat is on,
        // the API is version 41 or later, and hasActiveAccount allows them.
        return participants == null || participants.isEmpty()
                || (UserSession.instance.groupChatEnabled
                && UserSession.isApiVersionFortyOnePlus()
                && hasActiveAccount(participants));
    }

    // ── Business logic ────────────────────────────────────────────────────────

    private static boolean hasActiveAccount(ArrayList<String> participants) {
        // The first own account whose number contains a participant, with quotes removed, decides
        // the result through isEnabled, checking accounts in the outer loop. With no accounts or
        // no match the group is allowed.
        if (UserSession.instance.getAllSmsNumbers() != null
                && !UserSession.instance.getAllSmsNumbers().isEmpty()) {
            for (AccountInfo info : UserSession.instance.getAllSmsNumbers()) {
                for (String p : participants) {
                    if (info.getNumber().contains(p.replaceAll("\"", ""))) {
                        return info.isEnabled();
                    }
                }
            }
        }
        return true;
    }

    private static ArrayList<String> dedupeParticipants(ArrayList<String> participants) {
        // Returns null for a null or empty list; bindTitle only calls this with a non-empty one.
        if (participants == null || participants.isEmpty()) return null;
        Logger.debug("Remove duplicates", participants.toString());

        ArrayList<String> cleaned = new ArrayList<String>();
        for (String participant : participants) {
            // Quotes are stripped before comparing. Duplicates, anything containing the user id,
            // and the user's own numbers are dropped, and the first-seen order is kept.
            String p = participant.replaceAll("\"", "");
            if (!cleaned.contains(p)
                    && !p.contains(UserSession.getUserId())
                    && !matchesLocalAccount(p)) {
                cleaned.add(p);
            }
        }
        return cleaned;
    }

    private static boolean matchesLocalAccount(String participant) {
        if (UserSession.instance.getAllSmsNumbers() == null
                || UserSession.instance.getAllSmsNumbers().isEmpty()) return false;
        for (AccountInfo info : UserSession.instance.getAllSmsNumbers()) {
            // Substring match, so "0100" matches an account number "5550100".
            if (info.getNumber().contains(participant)
                    || info.getNumber().equals(participant)) {
                return true;
            }
        }
        return false;
    }

    private static String buildTitle(ArrayList<String> participants) {
        // Fewer than two names after deduplication gives the user's own contact name, or "" when
        // the user has no contact.
        if (participants == null || participants.size() < 2) {
            Contact me = ContactLookup.findContact(UserSession.getUserId());
            return me != null ? me.getDisplayName() : "";
        }

        Context ctx = null;
        // When the fragment exists, even two names use the "+N more" form with the localized word.
        // Only without the fragment does a pair become "A and B".
        if (ChatAndSMSFragment.getInstance() != null) {
            ctx = ChatAndSMSFragment.getInstance().getContext();
        } else if (participants.size() == 2) {
            Contact c1 = ContactLookup.findContact(participants.get(0));
            Contact c2 = ContactLookup.findContact(participants.get(1));
            return (c1 != null ? c1.getDisplayName() : NumberFormatter.format(participants.get(0)))
                    + " " + "and" + " "
                    + (c2 != null ? c2.getDisplayName() : NumberFormatter.format(participants.get(1)));
        }

        // Without a context the English " more" is used. For three names with an unknown first
        // number "123" this gives the formatted "123" followed by ", +2 more".
        String more = ctx == null ? " more" : " " + ctx.getString(R.string.firebase_more);
        Contact first = ContactLookup.findContact(participants.get(0));

        return first == null
                ? NumberFormatter.format(participants.get(0)) + ", +" + (participants.size() - 1) + more
                : first.getDisplayName() + ", +" + (participants.size() - 1) + more;
    }

    // ── Misc static helpers ───────────────────────────────────────────────────

    public static synchronized boolean isRefreshing() {
        // Takes the class lock, so a call waits while loadConversations is parsing.
        return refreshing;
    }

    public static void promoteConversation(Conversation s) {
        // Removes at most the first entry with the same id, then puts s at index 0, so s ends up
        // first whether or not it was already listed.
        for (int i = 0; i < conversations.size(); i++) {
            if (conversations.get(i).sessionId.equals(s.sessionId)) {
                conversations.remove(i);
                break;
            }
        }
        conversations.add(0, s);
    }

    /**
     * Marks the conversation matching {@code remoteId} as read and returns its sessionId.
     * Returns {@code ""} if no matching conversation is found.
     */
    public static String markReadAndGetSessionId(String remoteId) {
        // First match wins; for a remote "abc@d", both "abc" and "abc@d" match it.
        for (int i = 0; i < conversations.size(); i++) {
            String n = conversations.get(i).getRemote();
            int atIndex = n.indexOf('@');
            if (atIndex == -1) atIndex = n.length();
            String remoteBaseString = n.substring(0, atIndex);

            if (n.equals(remoteId) || remoteBaseString.equals(remoteId)) {
                conversations.get(i).markRead();
                return conversations.get(i).getSessionId();
            }
        }
        return "";
    }

    // ── Getters / setters ─────────────────────────────────────────────────────

    public void setSessionName(String sessionName) { this.sessionName = sessionName; }

    public void setLastStatus(String lastStatus) { this.lastStatus = lastStatus; }

    /**
     * Sets "read", which bindTitle and bindStatusText show in normal weight.
     */
    public void markRead() { this.lastStatus = "read"; }

    public boolean isOwnAddress() {
        // For a sender "2125550100@host" senderNum is "2125550100", ten characters, so the
        // own-account check runs on both that and the full sender.
        String senderNum = null;
        if (this.lastSender.contains("@")) {
            senderNum = this.lastSender.substring(0, this.lastSender.indexOf("@"));
        } else {
            senderNum = this.lastSender;
        }

        // Ten or more digits is treated as a phone number and checked against own accounts. The
        // number before any '@' part, or the full sender, is compared. Shorter values are
        // compared as user@domain.
        if (senderNum.length() >= 10) {
            if (UserSession.instance.getAllSmsNumbers() != null
                    && !UserSession.instance.getAllSmsNumbers().isEmpty()) {
                for (AccountInfo info : UserSession.instance.getAllSmsNumbers()) {
                    if (info.getNumber().equals(senderNum)
                            || info.getNumber().equals(this.lastSender)) return true;
                }
            }
            return false;
        } else {
            return this.lastSender.equals(UserSession.getUserId() + "@" + UserSession.getDomain());
        }
    }

    /**
     * True only when a server contact exists and is flagged.
     */
    public boolean isContactKnown() { return address != null && address.isFlagged(); }

    /**
     * -1 stands for no server contact here, and setAvatarVisibility and setAvatarColor hide the
     * avatar for it.
     */
    public int getAddressKind() { return address != null ? address.getStatus() : -1; }

    public String getSessionName() { return sessionName; }

    public String getSessionId() { return sessionId; }

    public String getLastMessage() { return lastMessage; }

    public String getLastStatus() { return lastStatus; }

    public String getLastTimestamp() { return lastTimestamp; }

    public String getMuted() { return muted; }

    public ArrayList<String> getParticipants() { return participants; }

    public ServerContact getAddress() { return address; }

    public String getRemote() { return remote; }

    public String getSessionKey() { return sessionId; }

    public String getSmsAni() { return smsAni; }

    public boolean hasSmsAni() { return smsAni != null && !smsAni.equals(""); }

    // Returns the initials string, or "" if no contact info is available.
    public String getInitials() {
        // A server contact wins over a device contact.
        if (address != null) {
            return address.getInitials();
        } else if (contact != null) {
            return contact.getInitials();
        } else {
            return "";
        }
    }

    public String getDisplayName() {
        // Falls back from server contact to device contact to the remote before its first '@', and
        // last to the whole remote.
        if (address != null) {
            return address.getDisplayName();
        } else if (contact != null) {
            return contact.getDisplayName();
        } else if (remote.contains("@")) {
            return remote.substring(0, remote.indexOf("@"));
        } else {
            return remote;
        }
    }
}
