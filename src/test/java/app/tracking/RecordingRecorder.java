/*
 * A Recorder that turns each setter and finish into a short string in calls, so that tests can
 * compare the order of calls with one list. Its clock supplies predictable timestamps.
 */
package app.tracking;

import app.metrics.Recorder;
import app.timing.Timestamp;
import java.util.ArrayList;
import java.util.List;

/** A Recorder that lists the calls it gets, and a clock that ticks by 10 on each read. */
class RecordingRecorder extends Recorder {
    /**
     * The entries are kept in call order. Tests clear the list between steps to start a fresh
     * sequence.
     */
    final List<String> calls = new ArrayList<>();

    /**
     * Each call returns a new clock with its own counter starting at 0. Its first now() returns
     * 10, then 20, 30 and so on.
     */
    static Timestamp clock() {
        return new Timestamp() {
            private long now;

            @Override
            public long now() {
                return now += 10;
            }
        };
    }

    /**
     * Only the start time is also passed on to the superclass; every other setter just records the
     * call.
     */
    @Override public void setStartTime(long startTime) { calls.add("start " + startTime); super.setStartTime(startTime); }
    @Override public void setTime(long time) { calls.add("time " + time); }
    @Override public void setWriteTime(long writeTime) { calls.add("writeTime " + writeTime); }
    @Override public void setStatusCode(int statusCode) { calls.add("status " + statusCode); }
    @Override public void setLength(long length) { calls.add("length " + length); }
    @Override public void setBytesWritten(long bytesWritten) { calls.add("written " + bytesWritten); }
    @Override public void setContentType(String contentType) { calls.add("type " + contentType); }
    /**
     * The flag's value is not recorded, only that the method was called.
     */
    @Override public void setFailed(boolean failed) { calls.add("failed"); }
    @Override public void finish() { calls.add("finish"); }
}
