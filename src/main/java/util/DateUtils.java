/*
 * Turns "yyyy-MM-dd" dates from the API into long-form display dates.
 */
package util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Dates from the API ("yyyy-MM-dd") for display, such as "May 01, 2024".
 */
public class DateUtils {

    public static String formatDate(String apiDate) {
        try {
            return new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault())
                    .format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(apiDate));
        } catch (ParseException e) {
            // Text that cannot be parsed is returned unchanged.
            return apiDate;
        }
    }
}
