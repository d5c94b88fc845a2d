/*
 * Checks that FilteredLogger drops every call, plain or formatted, until setEnabled(true), then
 * forwards each level to the matching LogSink method, with the format variants filling in their
 * arguments first. The anonymous sink tags each line with its level, so level and order are
 * checked in a single list comparison.
 */
package app.log;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class FilteredLoggerTest {
    @Test
    public void logsOnlyWhenEnabled() {
        List<String> lines = new ArrayList<>();
        FilteredLogger logger = new FilteredLogger(new LogSink() {
            @Override public void debug(String message) { lines.add("D " + message); }
            @Override public void info(String message) { lines.add("I " + message); }
            @Override public void warn(String message) { lines.add("W " + message); }
            @Override public void error(String message) { lines.add("E " + message); }
        });
        logger.error("hidden");
        logger.debugFormat("hidden %d", 1);
        logger.setEnabled(true);
        logger.debug("a");
        logger.infoFormat("%.1f", 1.5);
        logger.warn("c");
        logger.errorFormat("%s-%d", "d", 4);
        assertEquals(List.of("D a", "I 1.5", "W c", "E d-4"), lines);
    }
}
