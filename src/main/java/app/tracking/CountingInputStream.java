/*
 * Passes every stream call through to a wrapped InputStream while feeding a Recorder with bytes
 * read and timing. bytesRead, startTime and endTime use -1 to mean not yet set. The start time
 * comes from the recorder at construction or else from the first read or skip, and the end time
 * from the first end-of-stream result or else from close. Reads report the running byte total
 * after each call, and close reports the final length, start and end times and finishes the
 * recorder. Each IOException from the wrapped stream is timestamped and reported through
 * RecorderUtil before being rethrown.
 */
package app.tracking;

import java.io.IOException;
import java.io.InputStream;

import app.metrics.Recorder;

import app.timing.Timestamp;

/**
 * Decorates an InputStream to track the number of bytes read.
 *
 */
public final class CountingInputStream extends InputStream {

	private final InputStream inputStream;
	/**
	 * Stays -1 until the first counted read or skip, so close skips setLength for a stream that
	 * was never read.
	 */
	private long bytesRead = -1;
	private final Recorder recorder;
	private long startTime = -1;
	private long endTime = -1;
	private final Timestamp clock;
	
	/**
	 * Constructs the returned CountingInputStream.
	 * <p>The Recorder will be updated with the input.</p>
	 */
	public CountingInputStream(InputStream inputStream, Recorder recorder, Timestamp clock) {
		this.clock = clock;
		this.inputStream = inputStream;
		this.recorder = recorder;
		// If the recorder returns -1 here, the first read or skip supplies the start time instead.
		startTime = recorder.getStartTime();
	}
	
	@Override
	public int available() throws IOException {
		try {
			return this.inputStream.available();
		} catch (IOException e) {
			recorder.setTime(clock.now());
			RecorderUtil.reportFailure(recorder);
			throw e;
		}
	}
	
	/**
	 * Also closes the inputStream recording the amount of data read.
	 */
	@Override
	public void close() throws IOException {
		long time = clock.now();
		// Keeps an end time already taken at end of stream; otherwise closing marks the end.
		if (endTime == -1) { endTime = time; }
		try {
			this.inputStream.close();
			if (bytesRead != -1) { recorder.setLength(bytesRead); }
			if (startTime != -1) { recorder.setStartTime(startTime); }
			recorder.setTime(endTime);
			recorder.finish();
		} catch (IOException e) {
			recorder.setTime(clock.now());
			RecorderUtil.reportFailure(recorder);
			throw e;
		}
	}
	
	@Override
	public int read() throws IOException {
		try {
			int singleByteRead = this.inputStream.read();
			long time = clock.now();
			{
				if (startTime == -1) { startTime = time; }
				// Only the first end-of-stream result stops the clock and finishes the recorder;
				// later -1 results change nothing.
				if (singleByteRead == -1 && endTime == -1) { 
					endTime = time;
					recorder.setTime(time);
					recorder.finish();
				} else if (singleByteRead != -1) { 
					count(1);
				}
			}
			return singleByteRead;
		} catch (IOException e) {
			recorder.setTime(clock.now());
			RecorderUtil.reportFailure(recorder);
			throw e;
		}
	}
	
	/**
	 * Adds read bytes to the count, which starts at zero on the first read, and records it.
	 */
	private void count(long bytes) {
		bytesRead = (bytesRead == -1 ? 0 : bytesRead) + bytes;
		recorder.setLength(bytesRead);
	}

	@Override
	public void reset() throws IOException {
		try {
			this.inputStream.reset();
		} catch (IOException e) {
			recorder.setTime(clock.now());
			RecorderUtil.reportFailure(recorder);
			throw e;
		}
	}
	
	@Override
	public long skip(long byteCount) throws IOException {
		try {
			long skippedBytes = inputStream.skip(byteCount);
			long time = clock.now();
			{	
				if (startTime == -1) { startTime = time; }
				if (skippedBytes == -1 && endTime == -1) { 
					endTime = time; 
					recorder.setTime(time);
				} else { 
					// Skipped bytes add to the same length total as read bytes. A skip of 0 still
					// turns the -1 sentinel into 0, so close will then report a length of 0.
					count(skippedBytes);
				}
			}
			return skippedBytes;
		} catch (IOException e) {
			recorder.setTime(clock.now());
			RecorderUtil.reportFailure(recorder);
			throw e;
		}
	}
	
	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		try {
			int bytesActuallyRead = inputStream.read(buffer, offset, length);
			long time = clock.now();
			{
				if (startTime == -1) { startTime = time; }
				if (bytesActuallyRead == -1 && endTime == -1) { 
					endTime = time; 
					recorder.setTime(time);
					recorder.finish();
				} else if (bytesActuallyRead != -1) { 
					count(bytesActuallyRead);
				}
			}
			return bytesActuallyRead;
		} catch (IOException e) {
			recorder.setTime(clock.now());
			RecorderUtil.reportFailure(recorder);
			throw e;
		}
	}
	
	@Override
	public int read(byte[] buffer) throws IOException {
		try {
			int bytesActuallyRead = this.inputStream.read(buffer);
			long time = clock.now();
			{
				if (startTime == -1) { startTime = time; }
				if (bytesActuallyRead == -1 && endTime == -1) { 
					endTime = time; 
					recorder.setTime(time);
					recorder.finish();
				} else if (bytesActuallyRead != -1) { 
					count(bytesActuallyRead);
				}
			}
			return bytesActuallyRead;
		} catch (IOException e) {
			recorder.setTime(clock.now());
			RecorderUtil.reportFailure(recorder);
			throw e;
		}
	}
	
	@Override
	public void mark(int readLimit) {
		// mark and markSupported pass straight through without timing or failure reporting.
		this.inputStream.mark(readLimit);
	}
	
	@Override
	public boolean markSupported() {
		return inputStream.markSupported();
	}
}
