/*
 * Static helpers used around a Recorder: one closes a record as failed, and two read response
 * headers.
 */
package app.tracking;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

import app.metrics.Recorder;

/**
 * Helpers for the tracking classes: reporting a failed request, and reading a response's
 * length and content type from its headers.
 */
final class RecorderUtil {
	private RecorderUtil() {
	}

	static void reportFailure(Recorder recorder) {
		recorder.setFailed(true);
		// The record is marked failed before finish, so the logged line says "failed".
		recorder.finish();
	}

	/** The Content-Length header as a number, or null when it is missing or not a number. */
	static Long getContentLength(HttpResponse response) {
		Header header = response.getFirstHeader("Content-Length");
		try {
			// Long.valueOf does not trim, so a header value of " 12" or "abc" gives null, as does
			// a value beyond the range of long.
			return header != null ? Long.valueOf(header.getValue()) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The Content-Type header, or null when it is missing. */
	static String getContentType(HttpResponse response) {
		Header header = response.getFirstHeader("Content-Type");
		return header != null ? header.getValue() : null;
	}
}
