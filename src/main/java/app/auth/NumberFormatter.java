/*
 * Formats numbers for display with the platform formatter and the stored country, and reduces
 * numbers to bare digits for comparison; both accept null.
 */
package app.auth;

import android.telephony.PhoneNumberUtils;

/**
 * Phone numbers for display (format) and for comparison (normalize). Text that is not a number,
 * such as a display name, is returned as it is.
 */
public class NumberFormatter {

    public static String format(String number) {
        // Only text made of digits, '+', parentheses, dashes, dots and spaces is formatted; for
        // example, "Front Desk" is returned unchanged.
        if (number == null || !number.matches("[+0-9()\\-. ]+")) return number;
        String formatted = PhoneNumberUtils.formatNumber(number.replaceAll("[^+0-9]", ""), LocaleStore.countryCode);
        return formatted != null ? formatted : number;
    }

    public static String formatNumber(String number) {
        return format(number);
    }

    /** Digits only, without a leading US country code; never null. */
    public static String normalize(String number) {
        if (number == null) return "";
        String digits = number.replaceAll("[^0-9]", "");
        // Example: "+1 (555) 123-4567" becomes "15551234567", which has eleven digits and starts
        // with 1, so it ends as "5551234567".
        if (digits.length() == 11 && digits.startsWith("1")) digits = digits.substring(1);
        return digits;
    }

    public static String normalizeNumber(String number) {
        return normalize(number);
    }
}
