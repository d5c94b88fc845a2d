/*
 * Wraps MediaRecorder for microphone recording as AAC in an MPEG-4 container. start builds and
 * starts a fresh recorder, stop finishes and releases it, and getFilePath names the file for
 * readers.
 */
package logging;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Records a greeting from the microphone into one file in the app's cache, which is replaced by
 * each new recording and read back for playback and upload.
 */
public class AudioRecorder {

    private final String filePath;
    private MediaRecorder recorder;

    public AudioRecorder(Context context) {
        filePath = new File(context.getCacheDir(), "greeting.m4a").getAbsolutePath();
    }

    public void start() throws IOException {
        // MediaRecorder needs this order: the source, then the format, then the encoder and file,
        // then prepare before start.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(filePath);
        recorder.prepare();
        recorder.start();
    }

    public void stop() {
        if (recorder != null) {
            try {
                recorder.stop();
            } finally {
                recorder.release();
                recorder = null;
            }
        }
    }

    public String getFilePath() {
        return filePath;
    }
}
