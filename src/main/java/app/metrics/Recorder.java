/*
 * Collects the measurements of one request through setters, which can be called in any order, and
 * logs them on one debug line in finish. Every numeric field starts at -1 and finish prints it
 * unchanged, so a -1 in the log means that value was never set. An unset content type prints as
 * null.
 */
package app.metrics;

import app.log.FilteredLogger;

/**
 * The measurements of one network request: times (in microseconds of the request's clock),
 * status, response length and type, bytes sent. finish() logs them.
 */
public class Recorder {
    private long startTime = -1;
    private long time = -1;
    private long writeTime = -1;
    private int statusCode = -1;
    private long length = -1;
    private long bytesWritten = -1;
    private String contentType;
    private boolean failed;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /** The time the response (or the failure) came. */
    public void setTime(long time) {
        this.time = time;
    }

    /** The time the request body was sent. */
    public void setWriteTime(long writeTime) {
        this.writeTime = writeTime;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setBytesWritten(long bytesWritten) {
        this.bytesWritten = bytesWritten;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public void finish() {
        // Example: a failed request with only startTime 100 and time 900 set logs "Network request
        // failed: start 100, sent -1 bytes at -1, status -1, -1 bytes of null at 900".
        FilteredLogger.getInstance().debugFormat(
                "Network request%s: start %d, sent %d bytes at %d, status %d, %d bytes of %s at %d",
                failed ? " failed" : "", startTime, bytesWritten, writeTime, statusCode, length,
                contentType, time);
    }
}
