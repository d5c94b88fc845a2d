/*
 * Builds PerformanceComponent with a PerfDependencies module and checks that getSessionComponent
 * hands out one PerfTracker. That tracker must be the same one PerfTracker.getInstance returns,
 * even after a cold-start callback. The tests also check that a missing module, or a null
 * dependency, fails loudly.
 */
package app.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import app.dranetec.di.PerfDependencies;
import app.perf.LifecycleCallback;
import app.perf.PerfTracker;
import com.google.firebase.perf.config.ConfigResolver;
import com.google.firebase.remoteconfig.RemoteConfigComponent;
import events.EventLogger;
import metrics.PerfMetric;
import org.junit.After;
import org.junit.Test;
import transport.TransportFactory;

public class PerformanceComponentTest {
    /**
     * The logger is a parameter so that the failure test can pass null through the module.
     */
    private static PerformanceProvider component(EventLogger logger) {
        return PerformanceComponent.newBuilder()
                .setModule(new PerfDependencies(logger, new TransportFactory(), RemoteConfigComponent::new, PerfMetric::new))
                .build();
    }

    @After
    public void restoreConfig() {
        // ConfigResolver is a process-wide singleton, so the maximum session duration changed by a
        // test is put back to 240 for the tests that follow.
        ConfigResolver.getInstance().setSessionsMaxDurationMinutes(240);
    }

    @Test
    public void givesOneSharedTrackerThatTheLifecycleCallbackReaches() {
        PerformanceProvider component = component(new EventLogger());
        PerfTracker tracker = component.getSessionComponent();
        assertSame(tracker, component.getSessionComponent());
        assertSame(tracker, PerfTracker.getInstance());

        // A maximum of -1 minutes makes any session count as expired. The cold start below
        // therefore runs against an expired session, and the tracker instance must still not
        // change.
        ConfigResolver.getInstance().setSessionsMaxDurationMinutes(-1);
        new LifecycleCallback().onAppColdStart();
        assertSame(tracker, PerfTracker.getInstance());
    }

    @Test
    public void failsOnAMissingModuleOrDependency() {
        try {
            // Building without a module throws IllegalStateException at build time.
            PerformanceComponent.newBuilder().build();
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            // A null logger is accepted by the builder. It surfaces only when the tracker is first
            // requested, as a NullPointerException with this exact message.
            component(null).getSessionComponent();
            fail();
        } catch (NullPointerException e) {
            assertEquals("Cannot return null from a non-@Nullable @Provides method", e.getMessage());
        }
    }
}
