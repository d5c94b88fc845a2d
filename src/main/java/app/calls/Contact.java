/*
 * Holds one contact's names, phone numbers, emails and list flags, and supplies static helpers
 * that fill list-row views from a contact. The status helpers read status, notes and the flag only
 * when the contact is a ServerContact, and hide the view for every other subtype or when that
 * status is -1. Name-based output (display name, initials, sort order) switches between first-last
 * and last-first order using the MOBILE_REVERSE_NAME_DISPLAY_ORDER config, which is read on each
 * call. Getters turn null fields into empty strings, and some setters ignore empty input or drop a
 * leading 1 from 11-character numbers.
 */
package app.calls;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.redcloud.mobile.R;

import de.hdodenhof.circleimageview.CircleImageView;

import app.auth.NumberFormatter;
import app.callhistory.ContactFragment;
import text.Highlighter;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public abstract class Contact implements Comparable<Contact> {
    private String firstName;
    private String lastName;
    private String extension;
    private String workNumber;

    private String cellPhone;
    private String homeNumber;
    /**
     * Stored name, separate from getDisplayName(), which builds a name from first and last;
     * getBestPhone falls back to this value when no number is set, and setDisplayName ignores null
     * or empty input.
     */
    public String displayName = "";

    public ArrayList<String> emails = new ArrayList<>();
    public String groups;
    /**
     * The value -2 keeps priority out of compareTo; when both contacts hold another value, a -1
     * sorts after any other value.
     */
    public int sortPriority = -2;
    /**
     * compareTo reads this public field; isStarred and setStarred work on flagged instead.
     */
    public boolean starred = false;
    /**
     * Returned by isStarred, and by isFlagged when chat is enabled.
     */
    private boolean flagged = false;
    public String note = "";


    /**
     * Returns the text between the first four characters and the first '@', so "sip:1001@host"
     * gives "1001", and null gives "". When substring throws (no '@', or an '@' within the first
     * four characters), the trace is printed and the input is returned unchanged.
     */
    public static String parseUserPart(String from) {
        try {
            return from != null ? from.substring("sip:".length(), from.indexOf('@')) : "";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return from;
    }


    /**
     * Shows the icon for a ServerContact whose status is anything other than -1, and hides it in
     * every other case.
     */
    public static void setStatusIconVisibility(ImageView imageView, Contact contact) {
        if (contact instanceof ServerContact) {
            imageView.setVisibility(((ServerContact) contact).getStatus() == -1 ? View.GONE : View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }


    /**
     * Fills the circle with a fixed solid color for status 0, 1 or 2. Any other status except -1
     * leaves the view visible with the drawable it already had.
     */
    public static void setPresenceIcon(CircleImageView presenceImage, Contact contact) {

        if (contact instanceof ServerContact) {
            ServerContact serverContact = (ServerContact) contact;
            if (serverContact.getStatus() != -1) {
                presenceImage.setVisibility(View.VISIBLE);
                switch (serverContact.getStatus()) {
                    case 0:
                        presenceImage.setImageDrawable(new ColorDrawable(0xFF00AA00));
                        break;
                    case 1:
                        presenceImage.setImageDrawable(new ColorDrawable(0xFF999999));
                        break;
                    case 2:
                        presenceImage.setImageDrawable(new ColorDrawable(0xFFAA0000));
                        break;
                    default:
                        break;

                }
            } else {
                presenceImage.setVisibility(View.GONE);
            }

        } else {
            presenceImage.setVisibility(View.GONE);
        }
    }

    /**
     * Visible only when the contact is a ServerContact, its status is not -1, and isFlagged()
     * returns true.
     */
    public static void setStatusVisibility(ImageView imageView, Contact contact) {
        if (contact instanceof ServerContact) {
            ServerContact serverContact = (ServerContact) contact;
            if (serverContact.getStatus() != -1) {
                imageView.setVisibility(serverContact.isFlagged() ? View.VISIBLE : View.GONE);
            } else {
                imageView.setVisibility(View.GONE);
            }
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Same rule as setStatusVisibility, applied to a CircleImageView.
     */
    public static void setCircleStatusVisibility(CircleImageView imageView, Contact contact) {
        if (contact instanceof ServerContact) {
            ServerContact serverContact = (ServerContact) contact;
            if (serverContact.getStatus() != -1) {
                imageView.setVisibility(serverContact.isFlagged() ? View.VISIBLE : View.GONE);
            } else {
                imageView.setVisibility(View.GONE);
            }
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Matches the query case-insensitively against the raw text, then highlights inside the
     * NumberFormatter output. A null or empty query just shows the formatted text. textToHighlight
     * must not be null.
     */
    public static void setHighlightedText(TextView tv, String textToHighlight, String query) {
        if (query != null && !query.equals("") && textToHighlight.toLowerCase().contains(query.toLowerCase())) {
            tv.setText(Highlighter.highlight(NumberFormatter.formatNumber(textToHighlight), query));
        } else {
            tv.setText(NumberFormatter.formatNumber(textToHighlight));
        }

    }

    /**
     * Builds the secondary line of a row. With noLabel, it shows only the formatted best phone. If
     * the contact has an extension, or mobileLabel is set, the best phone starts the text and
     * hasPrimary suppresses every label. Otherwise labels for home, mobile and work are appended
     * in that order; the first one has '·' removed and is trimmed, and later ones are added as
     * they are.
     */
    public static void setPhoneSummary(TextView textView, Contact contact, String query, boolean mobileLabel, boolean noLabel) {
        boolean hasPrimary = false;
        String displayPhoneNumbers = "";
        boolean firstSet = true;
        // The context comes from the ContactFragment singleton; without it, no labels are added
        // and the text can stay empty.
        Context c = null;
        if (ContactFragment.getInstance() != null && ContactFragment.getInstance().getContext() != null)
            c = ContactFragment.getInstance().getContext();
        if (noLabel) {
            textView.setText(NumberFormatter.formatNumber(contact.getBestPhone()));
            return;
        }

        // getExtension() maps null to "", so the empty test alone decides this branch.
        if (contact.getExtension().equals("") || contact.getExtension() == null) {

            if (!mobileLabel) {
                firstSet = true;
                hasPrimary = false;
            } else {
                // With mobileLabel set, the best phone is shown even without an extension;
                // getBestPhone then falls back to work, cell, home, or displayName.
                displayPhoneNumbers += (NumberFormatter.formatNumber(contact.getBestPhone()) + " ");
                firstSet = false;
                hasPrimary = true;
            }

        } else {

            displayPhoneNumbers += NumberFormatter.formatNumber(contact.getBestPhone()) + " ";
            hasPrimary = true;
            firstSet = false;

        }


        // Example: no extension, mobileLabel false, home and cell both set. The text becomes the
        // trimmed home label plus a space, followed by the untrimmed mobile label.
        if (!contact.getHomeNumber().equals("") && contact.getHomeNumber() != null && !hasPrimary && c != null) {
            if (firstSet) {
                displayPhoneNumbers += (c.getString(R.string.home_phone).replaceAll("·", "").trim() + " ");
                firstSet = false;
            } else {
                displayPhoneNumbers += (c.getString(R.string.home_phone));
            }
        }

        if (!contact.getCellPhone().equals("") && contact.getCellPhone() != null) {

            if (!hasPrimary && c != null) {

                if (firstSet) {
                    displayPhoneNumbers += c.getString(R.string.mobile_phone).replaceAll("·", "").trim() + " ";
                    firstSet = false;
                } else {
                    displayPhoneNumbers += c.getString(R.string.mobile_phone);
                }


            }

        }

        if (!contact.getWorkNumber().equals("") && contact.getWorkNumber() != null) {
            if (!hasPrimary && c != null) {
                if (firstSet) {
                    displayPhoneNumbers += c.getString(R.string.work_phone).replaceAll("·", "").trim() + " ";
                } else {
                    displayPhoneNumbers += c.getString(R.string.work_phone);
                }

            }

        }

        // This match is case-sensitive, unlike setHighlightedText, and the whole string goes
        // through NumberFormatter before highlighting.
        if (query != null && !query.equals("") && displayPhoneNumbers.contains(query) && hasPrimary) {
            textView.setText(Highlighter.highlight(NumberFormatter.formatNumber(displayPhoneNumbers), query));
        } else {
            textView.setText(displayPhoneNumbers);
        }

    }

    /**
     * Sort orders 2 and -1 use getInitial(), which follows the name-order setting; every other
     * value uses the last-name initial, which is a space when the last name is empty.
     */
    public static void setSubtitle(TextView textView, Contact contact, boolean showSubtitle, int sortOrder) {
        if (showSubtitle) {
            textView.setVisibility(View.VISIBLE);
            if (sortOrder == 2 || sortOrder == -1) {
                textView.setText(contact.getInitial());
            } else {
                textView.setText(contact.getLastNameInitial());
            }

        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the image only for the row at index 0, and only when enableholder is set.
     */
    public static void setVisibilityForIndex(ImageView imageView, boolean enableholder, int index) {
        if (index == 0 && enableholder) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }

    }

    /**
     * Shows getNotesText() for a ServerContact whose status is not -1, and hides the view
     * otherwise.
     */
    public static void setGreetingText(TextView textView, Contact contact) {
        if (contact instanceof ServerContact) {
            ServerContact serverContact = (ServerContact) contact;
            if (serverContact.getStatus() != -1) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(serverContact.getNotesText());
            } else {
                textView.setVisibility(View.GONE);
            }
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the MD5 of the string's default-charset bytes as 32 lowercase hex digits. BigInteger
     * drops leading zeros, so the loop pads on the left; a digest starting with byte 0x0f would
     * otherwise give 31 characters. A missing MD5 provider is rethrown as an unchecked exception.
     */
    public static String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(message.getBytes());
            BigInteger bigInt = new BigInteger(1, digest);
            String hash = bigInt.toString(16);
            while (hash.length() < 32) {
                hash = "0" + hash;
            }
            return hash;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the upper-cased first letter of the last name when reverse order is configured, and
     * of the first name otherwise; the result is "" when that name is empty.
     */
    public String getInitial() {
        String initial = "";

        if (UserSession.getBooleanConfig("MOBILE_REVERSE_NAME_DISPLAY_ORDER", false)) {
            if (getLastName().length() > 0) {
                initial = getLastName().substring(0, 1).toUpperCase();
            }
        } else {
            if (getFirstName().length() > 0) {
                initial = getFirstName().substring(0, 1).toUpperCase();
            }
        }

        return initial;
    }


    /**
     * Counts the non-empty values among extension, work, cell and home, giving 0 to 4; displayName
     * is not counted.
     */
    public int countNumbers() {
        int i = 0;

        if (extension != null && !"".equals(extension)) {
            i++;
        }

        if (workNumber != null && !"".equals(workNumber)) {
            i++;
        }

        if (cellPhone != null && !"".equals(cellPhone)) {
            i++;
        }

        if (homeNumber != null && !"".equals(homeNumber)) {
            i++;
        }

        return i;

    }


    /**
     * Joins first and last name with one space, so two empty names give " ". The local variable
     * shadows the field, so the stored displayName is not used here.
     */
    public String getDisplayName() {
        String displayName;
        if (UserSession.getBooleanConfig("MOBILE_REVERSE_NAME_DISPLAY_ORDER", false)) {
            displayName = getLastName() + " " + getFirstName();
        } else {
            displayName = getFirstName() + " " + getLastName();
        }
        return displayName;
    }

    /**
     * Compares raw fields, so a null number differs from an empty one. Names count only through
     * getDisplayName(), the stored displayName must also match, and note is not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Contact)) {
            return false;
        }
        Contact other = (Contact) obj;

        return Objects.equals(other.workNumber, workNumber) &&
                Objects.equals(other.homeNumber, homeNumber) &&
                Objects.equals(other.extension, extension) &&
                Objects.equals(other.cellPhone, cellPhone) &&
                Objects.equals(other.getDisplayName(), getDisplayName()) &&
                Objects.equals(other.displayName, displayName) &&
                Objects.equals(other.emails, emails) &&
                Objects.equals(other.groups, groups) &&
                (sortPriority == other.sortPriority) &&
                flagged == other.flagged &&
                starred == other.starred;

    }

    /**
     * Debug text built from raw fields, where nulls print as "null"; emails must not be null.
     */
    public String describe() {
        return "First name: " + firstName + ", " +
                "Last name: " + lastName + ", " +
                "Extension: " + extension + ", " +
                "Cell phone: " + cellPhone + ", " +
                "Work number: " + workNumber + ", " +
                "Home number: " + homeNumber + ", " +
                "Email: " + emails.toString();
    }

    /**
     * Starred contacts sort ahead of unstarred ones and are ordered among themselves by name only.
     * Otherwise sortPriority counts when neither side is -2, and -1 goes after any other value.
     * Remaining ties fall to a case-insensitive comparison of last name (reverse order) or first
     * name. Example: with priorities 0 and -1 and neither contact starred, the 0 contact comes
     * first whatever the names.
     */
    @Override
    public int compareTo(Contact contact) {
        boolean reverse = false;

        if (UserSession.getBooleanConfig("MOBILE_REVERSE_NAME_DISPLAY_ORDER", false)) {
            reverse = true;
        }
        if (starred && !contact.starred) {
            return -1;
        } else if (!starred && contact.starred) {
            return 1;
        } else if (starred && contact.starred) {
            if (reverse) {
                return getLastName().toLowerCase().compareTo(contact.getLastName().toLowerCase());
            } else {
                return getFirstName().toLowerCase().compareTo(contact.getFirstName().toLowerCase());
            }
        }


        if (sortPriority != -2 && contact.sortPriority != -2) {
            if (sortPriority == -1 && contact.sortPriority != -1) {
                return 1;
            } else if (sortPriority != -1 && contact.sortPriority == -1) {
                return -1;
            }
        }

        if (reverse) {
            return getLastName().toLowerCase().compareTo(contact.getLastName().toLowerCase());
        }

        return getFirstName().toLowerCase().compareTo(contact.getFirstName().toLowerCase());
    }


    /**
     * Returns the live list when it has entries, so changes to it affect this contact; a null or
     * empty list yields a new empty list.
     */
    public ArrayList<String> getEmails() {
        if (emails != null && !emails.isEmpty()) {
            return emails;
        } else {
            return new ArrayList<>();
        }
    }

    public void setEmailList(ArrayList<String> email) {
        emails = email;
    }

    /**
     * Splits a ';'-separated string, so "a@x;b@y" gives two entries; null or empty input leaves
     * the current list as it is.
     */
    protected void setEmails(String email) {
        if (email != null && !email.isEmpty()) {
            emails = new ArrayList<>(Arrays.asList(email.split(";")));
        }
    }

    /**
     * Returns a single entry as it is and joins several with ';'. Blank entries are dropped but
     * their separator stays, so ["a", " ", "b"] gives "a;;b".
     */
    public String joinEmails() {
        String joinedEmails = "";

        if (emails.size() == 1) joinedEmails += emails.get(0);
        else {
            for (int i = 0; i < emails.size(); i++) {
                if (!emails.get(i).trim().equals("")) {
                    joinedEmails += emails.get(i);
                }

                if (i != emails.size() - 1) {
                    joinedEmails += ";";
                }
            }
        }
        return joinedEmails;
    }


    /**
     * Returns the first non-empty value of extension, work, cell and home, then the stored
     * displayName, and otherwise ""; the result can therefore be a name rather than a number.
     */
    public String getBestPhone() {
        if (getExtension() != null && !"".equals(getExtension())) {
            return getExtension();
        } else if (getWorkNumber() != null && !"".equals(getWorkNumber())) {
            return getWorkNumber();
        } else if (getCellPhone() != null && !"".equals(getCellPhone())) {
            return getCellPhone();
        } else if (getHomeNumber() != null && !"".equals(getHomeNumber())) {
            return getHomeNumber();
        } else if (displayName != null && !"".equals(displayName)) {
            return displayName;
        } else {
            return "";
        }
    }

    /**
     * Appends the md5Hex of the first email to the public avatar host. When the proxy is enabled,
     * it appends the hash instead to the API base URL with "/ns-api/" removed, plus port 8001 and
     * "/avatar/". Both forms end in "?d=404". No emails, or the proxy enabled with an empty base
     * URL, gives "".
     */
    public String getAvatarUrl() {

        String avatarUrl = "";

        if (emails != null && emails.size() > 0) {
            if (!UserSession.instance.gravatarProxyEnabled) {
                avatarUrl = "https://www.gravatar.com/avatar/" + md5Hex(emails.get(0));
                return avatarUrl + "?d=404";
            } else {
                if (UserSession.instance.getApiBaseUrl() != null && !UserSession.instance.getApiBaseUrl().equals("")) {
                    avatarUrl = UserSession.instance.getApiBaseUrl().replaceAll("/ns-api/", "") + ":8001/avatar/";
                    avatarUrl += (md5Hex(emails.get(0)));
                    return avatarUrl + "?d=404";
                }


            }

        }

        return "";
    }

    /**
     * Returns up to two upper-case letters: last then first in reverse order, first then last
     * otherwise. A missing name shortens the result, so a first name of "Ann" alone gives "A".
     */
    public String getInitials() {
        String initials = "";

        if (UserSession.getBooleanConfig("MOBILE_REVERSE_NAME_DISPLAY_ORDER", false)) {

            if (getLastName() != null && !"".equals(getLastName())) {
                initials += getLastName().substring(0, 1).toUpperCase();
            }
            if (getFirstName() != null && !"".equals(getFirstName())) {
                initials += getFirstName().substring(0, 1).toUpperCase();
            }

        } else {

            if (getFirstName() != null && !"".equals(getFirstName())) {
                initials += getFirstName().substring(0, 1).toUpperCase();
            }
            if (getLastName() != null && !"".equals(getLastName())) {
                initials += getLastName().substring(0, 1).toUpperCase();
            }

        }

        return initials;
    }

    /**
     * Defaults to a single space, not "", when the last name is empty.
     */
    public String getLastNameInitial() {
        String initial = " ";

        if (getLastName().length() > 0) {
            initial = getLastName().substring(0, 1).toUpperCase();
        }


        return initial;
    }

    public static void setVisibleIf(ImageView imageView, boolean visible) {
        imageView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Null or empty input keeps the previous value, which starts as "".
     */
    protected void setDisplayName(String displayName) {
        if (displayName != null && !displayName.isEmpty()) {
            this.displayName = displayName;
        }
    }

    /**
     * Normalizes the query and the home, work and cell numbers with NumberFormatter and compares
     * them exactly; extension is compared without normalization. A query that normalizes to blank
     * never matches.
     */
    public boolean matchesNumber(String number) {
        String num = NumberFormatter.normalize(number);

        if (num.length() == 0 || num.trim().equals("")) {
            return false;
        }

        String home = NumberFormatter.normalize(homeNumber);
        String work = NumberFormatter.normalize(workNumber);
        String cell = NumberFormatter.normalize(cellPhone);


        return num.equals(extension) || num.equals(home) || num.equals(work) || num.equals(cell);
    }


    public int getDefaultColor() {
        return R.color.transparent;
    }

    public String getGroups() {
        return groups == null ? "" : groups;
    }

    /**
     * Reads flagged, not the public starred field used by compareTo.
     */
    public boolean isStarred() {
        return flagged;
    }

    /** The stored counterpart of isStarred (the chatAvailable column): sets flagged. */
    public void setStarred(boolean starred) {
        flagged = starred;
    }

    /**
     * Returns false whenever chat is disabled, whatever flagged holds.
     */
    public boolean isFlagged() {
        if (UserSession.isChatEnabled()) {
            return flagged;
        } else {
            return false;
        }
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public void setExtension(String term) {
        this.extension = term;
    }

    public void setFlagged(boolean check) {
        flagged = check;
    }


    /**
     * An empty string keeps the previous name; null is stored, and the getter later reads it back
     * as "".
     */
    public void setFirstName(String firstName) {
        if (!"".equals(firstName)) {
            this.firstName = firstName;
        }
    }

    /**
     * An 11-character value starting with 1 loses that digit, so "15551234567" becomes
     * "5551234567". Other values, null included, are stored unchanged.
     */
    public void setHomeNumber(String homeNumber) {
        if (homeNumber != null && !"".equals(homeNumber)) {
            if (homeNumber.length() == 11) {
                if (homeNumber.charAt(0) == '1') {
                    homeNumber = homeNumber.substring(1);
                }
            }
        }
        this.homeNumber = homeNumber;
    }

    public void setLastName(String lastName) {
        if (!"".equals(lastName)) {
            this.lastName = lastName;
        }
    }

    /**
     * "[]" clears groups; otherwise one leading comma is dropped and all spaces are removed, so
     * ",a, b" becomes "a,b". grps must not be null.
     */
    public void setGroups(String grps) {
        if (!"[]".equals(grps)) {

            if (grps.length() > 0 && grps.charAt(0) == ',') {
                grps = grps.substring(1);
            }

            groups = grps;
            groups = groups.replaceAll(" ", "");
        } else {
            groups = "";
        }
    }

    /**
     * This getter and the ones below map null to "", so callers can call string methods on the
     * result.
     */
    public String getWorkNumber() {
        return workNumber == null ? "" : workNumber;
    }

    /**
     * Applies the same leading-1 trimming as setHomeNumber.
     */
    public void setWorkNumber(String workNumber) {
        if (workNumber != null && !"".equals(workNumber)) {
            if (workNumber.length() == 11) {
                if (workNumber.charAt(0) == '1') {
                    workNumber = workNumber.substring(1);
                }
            }
        }
        this.workNumber = workNumber;
    }

    public String getCellPhone() {
        return cellPhone == null ? "" : cellPhone;
    }

    public String getExtension() {
        return extension == null ? "" : extension;
    }

    public String getFirstName() {
        return firstName == null ? "" : firstName;
    }

    public String getHomeNumber() {
        return homeNumber == null ? "" : homeNumber;
    }

    public String getLastName() {
        return lastName == null ? "" : lastName;
    }


}
