/*
 * Part of the stand-ins for the recorder and speech-evaluation libraries (see RecordManager and
 * SpeechEvaluator): records the microphone through android.media.AudioRecord as 16-bit mono WAV.
 */
package stub.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WavRecorder {
    public static final int SAMPLE_RATE = 16000;

    private final File file;
    private volatile boolean recording;
    private Thread thread;
    private IOException failure;

    public WavRecorder(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /**
     * Starts recording on a thread of its own; whenDone runs on that thread once the recording is stopped.
     */
    public void start(Runnable whenDone) {
        recording = true;
        thread = new Thread(() -> {
            try {
                record();
            } catch (IOException e) {
                failure = e;
            }
            whenDone.run();
        });
        thread.start();
    }

    public void stop() {
        recording = false;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Why the recording failed, or null.
     */
    public IOException getFailure() {
        return failure;
    }

    private void record() throws IOException {
        int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(0);
            out.write(new byte[44]);
            audioRecord.startRecording();
            byte[] buffer = new byte[size];
            while (recording) {
                int n = audioRecord.read(buffer, 0, buffer.length);
                if (n < 0) {
                    throw new IOException("AudioRecord.read: " + n);
                }
                out.write(buffer, 0, n);
            }
            int data = (int) out.length() - 44;
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                    .putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes()).putInt(data);
            out.seek(0);
            out.write(header.array());
        } finally {
            audioRecord.stop();
            audioRecord.release();
        }
    }
}
