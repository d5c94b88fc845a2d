package app.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import org.junit.Test;

public class FetchHttpExceptionTest {
    @Test
    public void carriesItsStatusMessageAndCause() {
        IOException cause = new IOException("timeout");
        RemoteConfigException e = new FetchHttpException(503, "fetch failed", cause);
        assertEquals(503, ((FetchHttpException) e).getStatusCode());
        assertEquals("fetch failed", e.getMessage());
        assertSame(cause, e.getCause());
    }
}
