/*
 * Wraps another ResponseHandler so that each HTTP response is recorded before the wrapped handler
 * processes it.
 */
package app.tracking;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

import app.metrics.Recorder;

import app.timing.Timestamp;

/**
 * Decorates a ResponseHandler adding Recorder functionality.
 *
 */
public class TrackingResponseHandler<T> implements ResponseHandler<T>{

	private final ResponseHandler<? extends T> delegate;
	private final Timestamp clock;
	private final Recorder recorder;
	
	public TrackingResponseHandler(ResponseHandler<? extends T> delegate, Timestamp clock, Recorder recorder) {
		this.delegate = delegate;
		this.clock = clock;
		this.recorder = recorder;
	}
	
	@Override
	public T handleResponse(final HttpResponse response) throws IOException {
		// The recorder gets the current time and the status code, plus length and content type
		// when RecorderUtil finds them. It is finished before the delegate runs, so the recorded
		// time excludes the delegate's processing, and an exception from the delegate comes after
		// recording is complete.
		recorder.setTime(clock.now());
		recorder.setStatusCode(response.getStatusLine().getStatusCode());
		final Long responseLength = RecorderUtil.getContentLength(response);
		if (responseLength != null) { recorder.setLength(responseLength); }
		final String contentType = RecorderUtil.getContentType(response);
		if (contentType != null) { recorder.setContentType(contentType); }
		recorder.finish();
		return this.delegate.handleResponse(response);
	}
}
