/*
 * Drives CountingInputStream over a five-byte stream and a stream that always fails. It checks, in
 * order, which Recorder calls each read, end of stream and close produce, using the ticking clock
 * from RecordingRecorder.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import org.junit.Test;

public class CountingInputStreamTest {
    @Test
    public void handsBytesAndTimesToTheRecorder() throws IOException {
        RecordingRecorder recorder = new RecordingRecorder();
        InputStream in = new CountingInputStream(new ByteArrayInputStream(new byte[5]), recorder, RecordingRecorder.clock());
        // The three reads return 1, 3 and 1 byte, since only one byte is left for the four-byte
        // buffer. Each reports the running total: 1, 4, then 5.
        in.read();
        in.read(new byte[3]);
        in.read(new byte[4], 0, 4);
        // At end of stream the time 40 and finish are reported. The further read at the end adds
        // no calls.
        in.read();
        in.read(new byte[2]);
        // Close reports the total of 5 again, the start 10 and the same time of 40, then a second
        // finish.
        in.close();
        assertEquals(List.of("length 1", "length 4", "length 5", "time 40", "finish",
                "length 5", "start 10", "time 40", "finish"), recorder.calls);
    }

    @Test
    public void reportsAFailedRead() {
        RecordingRecorder recorder = new RecordingRecorder();
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("reset");
            }
        };
        try {
            // A failed read reports the time, the failure and finish, and the IOException still
            // reaches the caller.
            new CountingInputStream(failing, recorder, RecordingRecorder.clock()).read();
            fail();
        } catch (IOException e) {
            assertEquals(List.of("time 10", "failed", "finish"), recorder.calls);
        }
    }
}
