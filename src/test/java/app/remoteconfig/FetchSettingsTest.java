/*
 * Checks the FetchSettings builder, reading the built fields by reflection. Negative values are
 * refused without touching what was set before, and the default minimum fetch interval is 12 *
 * 3600.
 */
package app.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import org.junit.Test;

public class FetchSettingsTest {
    /**
     * The fields are private, so reflection reads them. getLong requires them to be long, or a
     * long-compatible primitive.
     */
    private static long field(FetchSettings settings, String name) throws Exception {
        Field field = FetchSettings.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getLong(settings);
    }

    @Test
    public void builderRejectsNegativeValuesAndKeepsThePreviousOnes() throws Exception {
        FetchSettings.Builder builder = new FetchSettings.Builder().setFetchTimeout(30).setMinimumFetchInterval(0);
        try {
            // A negative value throws IllegalArgumentException and leaves the earlier 30 in place.
            builder.setFetchTimeout(-1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            builder.setMinimumFetchInterval(-5);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // The builder is still usable after both refusals, and it builds with the values set
        // before them: 30 and 0.
        FetchSettings settings = builder.build();
        assertEquals(30, field(settings, "fetchTimeout"));
        assertEquals(0, field(settings, "minimumFetchInterval"));
        // A fresh builder's default minimum fetch interval is 12 * 3600 = 43200.
        assertEquals(12 * 3600, field(new FetchSettings.Builder().build(), "minimumFetchInterval"));
    }
}
