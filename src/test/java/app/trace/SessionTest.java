/*
 * Checks Session against the shared ConfigResolver settings. New ids are 32 lowercase hex digits,
 * and sampling follows both the sampling rate and the collection switch. Expiry is judged against
 * the configured maximum duration, and a Parcel round trip keeps the id and the sampled flag. Each
 * test changes the singleton config, so restoreConfig puts back 1.0, 240 and collection on.
 */
package app.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import com.google.firebase.perf.config.ConfigResolver;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import timing.TimestampFactory;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final ConfigResolver config = ConfigResolver.getInstance();

    @After
    public void restoreConfig() {
        config.setIsPerformanceCollectionEnabled(true);
        config.setSessionsSamplingRate(1.0);
        config.setSessionsMaxDurationMinutes(240);
    }

    @Test
    public void createGivesA32HexIdSampledByTheConfiguredRate() {
        Session session = Session.create();
        assertTrue(session.getSessionId().matches("[0-9a-f]{32}"));
        // At a sampling rate of 1.0, with collection on, every new session is sampled.
        assertTrue(session.isSampled());

        config.setSessionsSamplingRate(0.0);
        // A rate of 0.0 never samples.
        assertFalse(Session.create().isSampled());
        config.setSessionsSamplingRate(1.0);
        config.setIsPerformanceCollectionEnabled(false);
        // Turning collection off turns sampling off even at a rate of 1.0.
        assertFalse(Session.create().isSampled());
    }

    @Test
    public void expiresAfterTheConfiguredMaximumDuration() {
        Session session = Session.create();
        assertFalse(session.isExpired());
        // The session was created before the limit changed. It still becomes expired, so isExpired
        // reads the limit when it is called, not when the session is created.
        config.setSessionsMaxDurationMinutes(-1);
        assertTrue(session.isExpired());
    }

    @Test
    public void survivesAParcel() {
        Session session = new Session("abc", new TimestampFactory());
        session.setSampled(true);
        Parcel parcel = Parcel.obtain();
        session.writeToParcel(parcel, 0);
        // Writing leaves the parcel at its end, so the position must go back to 0 before the
        // creator reads.
        parcel.setDataPosition(0);
        Session copy = Session.CREATOR.createFromParcel(parcel);
        assertEquals("abc", copy.getSessionId());
        assertTrue(copy.isSampled());
        // The copy starts unexpired under the default 240-minute limit.
        assertFalse(copy.isExpired());
    }
}
