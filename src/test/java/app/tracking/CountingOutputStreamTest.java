/*
 * Drives CountingOutputStream over an in-memory sink and a sink that always fails. It checks that
 * every byte reaches the sink and that each write reports a running total to the Recorder.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import org.junit.Test;

public class CountingOutputStreamTest {
    @Test
    public void handsBytesWrittenAndTheWriteTimeToTheRecorder() throws IOException {
        RecordingRecorder recorder = new RecordingRecorder();
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        OutputStream out = new CountingOutputStream(sink, recorder, RecordingRecorder.clock());
        // The three writes add 1, 3 and 4 bytes. Only bytes 2 to 5 of the eight-byte array are
        // written, so the totals are 1, 4 and 8.
        out.write(1);
        out.write(new byte[3]);
        out.write(new byte[8], 2, 4);
        // Close reports the total of 8 again and the write time. The write time is 10, the first
        // tick of this clock.
        out.close();
        // The sink holds 1 + 3 + 4 = 8 bytes, so the counting stream passes everything through.
        assertEquals(8, sink.size());
        assertEquals(List.of("written 1", "written 4", "written 8", "written 8", "writeTime 10"), recorder.calls);
    }

    @Test
    public void reportsAFailedWrite() {
        RecordingRecorder recorder = new RecordingRecorder();
        OutputStream failing = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("broken pipe");
            }
        };
        try {
            // The failure is reported as time, failed, finish, and the IOException is rethrown to
            // the caller.
            new CountingOutputStream(failing, recorder, RecordingRecorder.clock()).write(1);
            fail();
        } catch (IOException e) {
            assertEquals(List.of("time 10", "failed", "finish"), recorder.calls);
        }
    }
}
