/*
 * Checks that TrackingResponseHandler records the time, status, length and type of a response,
 * then finishes. It also checks that the handler returns whatever the wrapped handler returns.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;

import java.util.List;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;

public class TrackingResponseHandlerTest {
    @Test
    public void recordsStatusLengthAndTypeThenHandsTheResponseOn() throws Exception {
        RecordingRecorder recorder = new RecordingRecorder();
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 404, "Not Found");
        response.addHeader("Content-Length", "12");
        response.addHeader("Content-Type", "text/plain");
        // The wrapped handler returns the status plus one, so its result can be told apart from
        // the status itself: 404 gives 405.
        TrackingResponseHandler<Integer> handler = new TrackingResponseHandler<>(
                r -> r.getStatusLine().getStatusCode() + 1, RecordingRecorder.clock(), recorder);
        assertEquals(Integer.valueOf(405), handler.handleResponse(response));
        // The recorded time of 10 is the clock's first tick. Length and type come from the
        // response headers.
        assertEquals(List.of("time 10", "status 404", "length 12", "type text/plain", "finish"), recorder.calls);

        recorder.calls.clear();
        handler.handleResponse(new BasicHttpResponse(HttpVersion.HTTP_1_1, 204, "No Content"));
        // This response has no headers, so only the time, the status and finish are recorded. The
        // time is 20 because the same clock keeps ticking.
        assertEquals(List.of("time 20", "status 204", "finish"), recorder.calls);
    }
}
