/*
 * Checks that DisplayUtils.formatRelativeTime turns a GMT timestamp into the app's relative-time
 * strings, from "Just now" up to weeks. Older dates are printed as a plain short date, and input
 * that can't be parsed is shown as "Just now".
 */
package logging;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisplayUtilsTest {
    private static final long MINUTE = 60_000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR, WEEK = 7 * DAY;

    private static String ago(long millis, Context context) {
        // The timestamp is written in GMT in the yyyy-MM-dd HH:mm:ss form, so the offsets only
        // match if formatRelativeTime reads it as GMT too.
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        return DisplayUtils.formatRelativeTime(gmt.format(new Date(System.currentTimeMillis() - millis)), context);
    }

    @Test
    public void formatRelativeTimeNamesEachSpanInTheAppStrings() {
        Context context = RuntimeEnvironment.getApplication();
        // Each offset sits well inside its span. For example, 90 minutes gives "1 hour ago" and
        // three hours plus a minute gives "3 hours ago"; the extra seconds or units keep values
        // off a boundary while the clock moves.
        assertEquals("Just now", ago(10_000, context));
        assertEquals("1 minute ago", ago(MINUTE + 5_000, context));
        assertEquals("5 minutes ago", ago(5 * MINUTE + 5_000, context));
        assertEquals("1 hour ago", ago(90 * MINUTE, context));
        assertEquals("3 hours ago", ago(3 * HOUR + MINUTE, context));
        assertEquals("1 day ago", ago(DAY + HOUR, context));
        assertEquals("4 days ago", ago(4 * DAY + HOUR, context));
        assertEquals("1 week ago", ago(WEEK + DAY, context));
        assertEquals("3 weeks ago", ago(3 * WEEK + DAY, context));
    }

    @Test
    public void formatRelativeTimeShowsOldDatesPlainAndBadInputAsJustNow() {
        // An old date is printed as two-digit month, day and year, and this works even with a null
        // context.
        assertEquals("01/02/20", DisplayUtils.formatRelativeTime("2020-01-02 12:00:00", null));
        // Text that is not a date, or a null timestamp, gives "Just now" instead of an exception.
        assertEquals("Just now", DisplayUtils.formatRelativeTime("not a date", RuntimeEnvironment.getApplication()));
        assertEquals("Just now", DisplayUtils.formatRelativeTime(null, null));
    }
}
