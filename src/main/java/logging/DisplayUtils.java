package logging;

import android.content.Context;

import com.redcloud.mobile.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 *
 * This class utilizes common methods to manipulate UI representations of certain types of information
 */
public class DisplayUtils {
    /**
     * This method returns a human-readable relative time (i.e. 1 hour ago) from a date in the format of
     * "yyyy-MM-dd HH:mm:ss" (i.e. GMT)
     * @param date A string representing a date and time with the format of 'yyyy-MM-dd HH:mm:ss" (i.e. GMT)
     * @param context Optional - Used for translation when passed in. If left as null, it will return strings in US English.
     * @return A string representation of the relative time (from minutes ago up to weeks ago, else the date)
     */
    public static String formatRelativeTime(String date, Context context) {
        try {
            // Start by formatting input date
            SimpleDateFormat sm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sm.setTimeZone(TimeZone.getTimeZone("GMT"));
            // A null or unparseable date throws and is answered below with "Just now".
            Date pastDate = sm.parse(date);

            // Get Current Date/Time
            Date nowDate = new Date();

            // Get the correct string value for each length of time from sent date
            long timeSinceSentInMillis = nowDate.getTime() - pastDate.getTime();
            // Whole minutes modulo 60, using integer division. For example, 150,000 ms gives 2.
            // Below one hour the modulo changes nothing.
            float minutesSinceSent = (timeSinceSentInMillis / (1000 * 60)) % 60;
            // Hours, days and weeks are fractional and are truncated when shown. For example, 90
            // minutes is 1.5 hours, which shows as "1 hour ago".
            float hoursSinceSent = (float) timeSinceSentInMillis / (float) (1000 * 60 * 60);
            float daysSinceSent = (float) timeSinceSentInMillis / (float) (1000 * 60 * 60 * 24);
            float weeksSinceSent = (float) timeSinceSentInMillis / (float) (1000 * 60 * 60 * 24 * 7);

            String res = "";

            // Right now
            if (hoursSinceSent < 1 && minutesSinceSent < 1) {
                res = context != null ? context.getResources().getString(R.string.just_now_text) : "Just now";
            }

            // Time ago - minutes construct
            else if (hoursSinceSent < 1) {
                int minutes = (int) minutesSinceSent;
                if (minutes == 1) {
                    res = context != null ? context.getResources().getString(R.string.one_minute_ago) : "1 minute ago";
                } else {
                    // The localized text is appended after the number and a space, so translations
                    // must read as "<n> <text>".
                    res = "" + minutes + (context != null ? " " + context.getResources().getString(R.string.x_minutes_ago) : " minutes ago");
                }
            }

            // Time ago - hours construct
            else if (hoursSinceSent < 24) {
                int hours = (int) hoursSinceSent;
                if (hours == 1) {
                    res = context != null ? context.getResources().getString(R.string.one_hour_ago) : "1 hour ago";
                } else {
                    res = "" + hours + (context != null ? " " + context.getResources().getString(R.string.x_hours_ago) : " hours ago");
                }
            }

            // Time ago - days construct
            else if (daysSinceSent < 7) {
                int days = (int) daysSinceSent;
                if (days == 1) {
                    res = context != null ? context.getResources().getString(R.string.one_day_ago) : "1 day ago";
                } else {
                    res = "" + days + (context != null ? " " + context.getResources().getString(R.string.x_days_ago) : " days ago");
                }
            }

            // Time ago - weeks construct
            else if (weeksSinceSent < 5) {
                int weeks = (int) weeksSinceSent;
                if (weeks == 1) {
                    res = context != null ? context.getResources().getString(R.string.one_week_ago) : "1 week ago";
                } else {
                    res = "" + weeks + (context != null ? " " + context.getResources().getString(R.string.x_weeks_ago) : " weeks ago");
                }
            }

            // If it hasn't met any criteria above (i.e. 5 weeks ago or more) show the plain date
            else {
                sm = new SimpleDateFormat("MM/dd/yy");
                res = sm.format(pastDate);
            }

            return res;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Failure of any kind yields the same text as "Just now", localized when a context is
            // given.
            return context != null ? context.getResources().getString(R.string.just_now_text) : "Just now";
        }
    }

    /**
     * This method returns the current timestamp in the format of "yyyy-MM-dd HH:mm:ss" (i.e. GMT)
     * @param context Context used for the localized string returned when there's an exception
     * @return A string representation of a GMT timestamp with the format of "yyyy-MM-dd HH:mm:ss"
     */
    public static String currentTimestamp(Context context) {
        // The context is used only if formatting throws.
        try {
            SimpleDateFormat sm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sm.setTimeZone(TimeZone.getTimeZone("GMT"));
            return sm.format(new Date());
        } catch (Exception ex) {
            ex.printStackTrace();
            return context.getString(R.string.just_now_text);
        }
    }
}
