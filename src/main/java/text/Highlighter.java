/*
 * Helps the search screens: it bolds the typed query inside a result, makes sort keys, and builds
 * SMS session ids. The session id comes from a set of parts that depend on the number's length.
 * The parts are sorted, so the id does not depend on the order they were added in, and the joined
 * string is hashed.
 */
package text;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.api.ApiManager;
import app.calls.AccountInfo;
import app.calls.UserSession;

/**
 * Search-result text: the query shown in bold; keys for sorting and for SMS sessions.
 */
public class Highlighter {

    /** The text with the first match of the query, ignoring case, in bold. */
    public static CharSequence highlight(String text, String query) {
        // A null text gives an empty result rather than throwing.
        if (text == null) return "";
        SpannableString spannable = new SpannableString(text);
        // A null or empty query gives -1, so nothing is bolded. For "Alice Smith" and the query
        // "smi", the match starts at 6.
        int start = query == null || query.isEmpty() ? -1 : text.toLowerCase().indexOf(query.toLowerCase());
        if (start >= 0) {
            // The bold runs for the query's length; for the example above, that covers characters
            // 6 to 9 ("Smi").
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, start + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /** A sort key: trimmed, lower case, never null. */
    public static String normalize(String s) {
        return s == null ? "" : s.trim().toLowerCase();
    }

    /**
     * The session id of an SMS conversation with a number, as the chat screens make it: the hash
     * of the sorted parts (the number, with a leading 1 for ten digits, the chosen SMS number of
     * the user, the user and the domain); a short number is an extension on the user's domain.
     */
    public static String getSmsSessionId(String number, int smsNumberIndex) {
        ArrayList<String> parts = new ArrayList<>();
        String domain = UserSession.getDomain();
        // Only the part before an "@" decides whether the number is short; the full number is
        // still used in the parts.
        String userPart = number.contains("@") ? number.substring(0, number.indexOf("@")) : number;
        // Under 10 digits the number is treated as an extension on the user's domain. For example,
        // "101" gives the parts domain, user@domain and 101@domain.
        if (userPart.length() < 10) {
            parts.add(domain);
            parts.add(UserSession.getUserId() + "@" + domain);
            parts.add(number + "@" + domain);
        } else {
            // A 10-digit number gets a leading 1, so "5551234567" becomes "15551234567"; longer
            // numbers are kept as they are.
            parts.add(number.length() == 10 ? "1" + number : number);
            List<AccountInfo> smsNumbers = UserSession.instance.getAllSmsNumbers();
            // An index past the end of the list, or a missing list, simply leaves the user's SMS
            // number out of the parts.
            if (smsNumbers != null && smsNumberIndex < smsNumbers.size()) {
                parts.add(smsNumbers.get(smsNumberIndex).getNumber());
            }
            parts.add(UserSession.getUserId() + "@" + domain);
            parts.add(domain);
        }
        Collections.sort(parts);
        // The parts are joined with no separator, and any commas are stripped before hashing.
        return ApiManager.hashToHex(TextUtils.join("", parts).replaceAll(",", ""));
    }
}
