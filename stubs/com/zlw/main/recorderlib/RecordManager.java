/*
 * Stand-in for the recorder library (com.zlw.main.recorderlib), which no registry here serves: only the
 * calls the app makes. Records the microphone (see WavRecorder) into the record folder and, once stopped,
 * hands the listener the recording encoded as MP3.
 */
package com.zlw.main.recorderlib;

import com.ccl.ndk.lamemp3.LameUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import stub.audio.WavRecorder;

public class RecordManager {
    private static final RecordManager INSTANCE = new RecordManager();

    private String recordDir;
    private RecordResultListener listener;
    private WavRecorder recorder;

    public static RecordManager getInstance() {
        return INSTANCE;
    }

    public void changeRecordDir(String recordDir) {
        this.recordDir = recordDir;
    }

    public void setRecordResultListener(RecordResultListener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        if (recorder != null && recorder.isRecording()) {
            return;
        }
        String name = "record_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        WavRecorder wav = new WavRecorder(new File(recordDir, name + ".wav"));
        recorder = wav;
        wav.start(() -> {
            if (wav.getFailure() != null) {
                return;
            }
            File mp3 = new File(recordDir, name + ".mp3");
            LameUtil.pcm2mp3(wav.getFile().getAbsolutePath(), true, mp3.getAbsolutePath());
            wav.getFile().delete();
            if (listener != null && mp3.isFile()) {
                listener.onResult(mp3);
            }
        });
    }

    public synchronized void stop() {
        if (recorder != null) {
            recorder.stop();
        }
    }
}
