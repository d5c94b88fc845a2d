package app.tracking;

import java.io.IOException;
import java.io.OutputStream;

import app.metrics.Recorder;

import app.timing.Timestamp;

/**
 * Decorates an OutputStream to track the number of bytes written.
 *
 */
public final class CountingOutputStream extends OutputStream {

	private final OutputStream outputStream;
	/**
	 * -1 marks "no count yet"; close stores a total only when this is no longer -1.
	 */
	long bytesWritten = -1;
	Recorder recorder;
	private final Timestamp clock;

	/**
	 * Constructs the returned CountingOutputStream.
	 * <p>The Recorder will be updated with the output.</p>
	 */
	public CountingOutputStream(OutputStream outputStream, Recorder recorder, Timestamp clock) {
		this.outputStream = outputStream;
		this.recorder = recorder;
		this.clock = clock;
	}
	
	/**
	 * Also closes the outputStream recording the amount of data written.
	 */
	@Override
	public void close() throws IOException {
		// The total and write time are stored before the delegate is closed, so they are recorded
		// even when close throws.
		if (bytesWritten != -1) { this.recorder.setBytesWritten(bytesWritten); }
		this.recorder.setWriteTime(clock.now());
		try {
			this.outputStream.close();
		} catch (IOException e) {
			this.recorder.setTime(clock.now());
			RecorderUtil.reportFailure(this.recorder);
			throw e;
		}
	}
	
	/**
	 * Adds written bytes to the count, which starts at zero on the first write.
	 */
	private long count(long bytes) {
		bytesWritten = (bytesWritten == -1 ? 0 : bytesWritten) + bytes;
		return bytesWritten;
	}

	@Override
	public void flush() throws IOException {
		try {
			this.outputStream.flush();
		} catch (IOException e) {
			this.recorder.setTime(clock.now());
			RecorderUtil.reportFailure(this.recorder);
			throw e;
		}
	}
	
	@Override 
	public void write(int singleByte) throws IOException {
		try {
			this.outputStream.write(singleByte);
			// The count is updated only after the delegate write returns, so a write that throws
			// adds nothing.
			this.recorder.setBytesWritten(count(1));
		} catch (IOException e) {
			this.recorder.setTime(clock.now());
			RecorderUtil.reportFailure(this.recorder);
			throw e;
		}
	}
	
	@Override
	public void write(byte[] byteBuffer) throws IOException {
		try {
			this.outputStream.write(byteBuffer);
			this.recorder.setBytesWritten(count(byteBuffer.length));
		} catch (IOException e) {
			this.recorder.setTime(clock.now());
			RecorderUtil.reportFailure(this.recorder);
			throw e;
		}
	}
	
	@Override
	public void write(byte[] byteBuffer, int offset, int byteCount) throws IOException {
		try {
			this.outputStream.write(byteBuffer, offset, byteCount);
			// Adds byteCount rather than the array length, because only that slice is written.
			this.recorder.setBytesWritten(count(byteCount));
		} catch (IOException e) {
			this.recorder.setTime(clock.now());
			RecorderUtil.reportFailure(this.recorder);
			throw e;
		}
	}
}
