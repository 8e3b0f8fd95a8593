/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), whose evaluation runs in iFlytek's cloud and is
 * not rebuilt here: a plain evaluator that records the microphone as 16-bit WAV to the ise_audio_path
 * parameter while evaluating and, when stopped, scores the recording by the share of it that is voiced
 * (0 to 100); a recording that fails gives onError.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import stub.audio.WavRecorder;

public class SpeechEvaluator {
    /**
     * Mean absolute amplitude above which a 20 ms frame counts as voiced.
     */
    private static final int VOICED_LEVEL = 500;

    private final Map<String, String> parameters = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WavRecorder recorder;
    /**
     * A session lasts from startEvaluating until its result or error has been handed to the listener.
     */
    private volatile boolean evaluating;

    /**
     * The SDK's init listener; the stand-in needs none.
     */
    public static SpeechEvaluator createEvaluator(Context context, Object initListener) {
        return new SpeechEvaluator();
    }

    public boolean isEvaluating() {
        return evaluating;
    }

    public void setParameter(String key, String value) {
        parameters.put(key, value);
    }

    /**
     * The text is ignored and only onResult or onError reaches the listener; the iFlytek SDK
     * scores speech against the text and also calls onBeginOfSpeech, onVolumeChanged and
     * onEndOfSpeech.
     */
    public int startEvaluating(String text, String params, EvaluatorListener listener) {
        WavRecorder wav = new WavRecorder(new File(parameters.get("ise_audio_path")));
        recorder = wav;
        evaluating = true;
        wav.start(() -> {
            try {
                if (wav.getFailure() != null) {
                    throw wav.getFailure();
                }
                String xml = String.format(Locale.US, "<?xml version=\"1.0\" encoding=\"utf-8\"?><xml_result><%s lan=\"%s\">"
                                + "<total_score value=\"%.1f\"/></%1$s></xml_result>", parameters.get("category"),
                        parameters.get("language"), score(wav.getFile()));
                mainHandler.post(() -> {
                    evaluating = false;
                    listener.onResult(new EvaluatorResult(xml), true);
                });
            } catch (IOException e) {
                mainHandler.post(() -> {
                    evaluating = false;
                    listener.onError(new SpeechError(e.toString()));
                });
            }
        });
        return 0;
    }

    public void stopEvaluating() {
        if (recorder != null) {
            recorder.stop();
        }
    }

    private static float score(File wav) throws IOException {
        byte[] data;
        try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
            data = new byte[(int) Math.max(0, in.length() - 44)];
            in.seek(44);
            in.readFully(data);
        }
        ByteBuffer samples = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int frame = WavRecorder.SAMPLE_RATE / 50;
        int frames = 0;
        int voiced = 0;
        while (samples.remaining() >= frame * 2) {
            long sum = 0;
            for (int i = 0; i < frame; i++) {
                sum += Math.abs(samples.getShort());
            }
            frames++;
            if (sum / frame > VOICED_LEVEL) {
                voiced++;
            }
        }
        return frames == 0 ? 0f : 100f * voiced / frames;
    }
}
