/*
 * Runs a read-aloud speech evaluation and reports its score and recording to the web page.
 * startIse sets up the one SpeechEvaluator for Chinese or English and starts it. When the last
 * result arrives, the listener reads total_score from the result XML and moves the recording
 * aside. On a new thread it converts the recording to MP3, uploads it through OssUpload, and then
 * calls the page's evaluationResult handler with file_url and score. An SDK error sends score 0 to
 * the same handler at once.
 */
package com.kt.mobile.utils;

import android.os.Bundle;
import android.util.Xml;

import com.alibaba.fastjson.JSONObject;
import com.ccl.ndk.lamemp3.LameUtil;
import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;
import com.kt.mobile.activity.MainActivity;
import com.orhanobut.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.xmlpull.v1.XmlPullParser;

/**
 * 科大讯飞语音评测
 */
public class IseUtil {

    /**
     * Created once per IseUtil and reused for every run, so only one evaluation can be in progress
     * at a time.
     */
    private SpeechEvaluator mIse;

    private MainActivity mainActivity;

    public IseUtil(MainActivity mainActivity){
        mIse = SpeechEvaluator.createEvaluator(mainActivity, null);
        this.mainActivity = mainActivity;
    }

    /**
     * 开始语音评测
     */
    public void startIse(String content,int languageType){
        // A call made while an evaluation is running is ignored, not queued, and the running
        // evaluation keeps its parameters.
        if (mIse.isEvaluating()) {
            return;
        }
        // languageType 1 selects the Chinese engine and language; every other value, including 0,
        // selects English.
        if (languageType == 1){
            mIse.setParameter("ent","cn_vip");
            mIse.setParameter("language","zh_cn");
        }else {
            mIse.setParameter("ent","en_vip");
            mIse.setParameter("language","en_us");
        }
        mIse.setParameter("ise_unite", "1");
        mIse.setParameter("subject", "ise");
        mIse.setParameter("plev", "0");
        mIse.setParameter("audio_format","wav");
        mIse.setParameter("category", "read_sentence");
        mIse.setParameter("vad_enable", "0");
        mIse.setParameter("category", "read_chapter");
        mIse.setParameter("result_level", "plain");
        // Every run records to the same 1.wav; onResult moves it aside before converting it, so a new
        // run may begin while the previous recording is still being converted.
        mIse.setParameter("ise_audio_path", Constant.FILE_PATH + "1.wav");
        // A nonzero return means the run did not start; it is only logged and startIse returns
        // normally.
        int ret = mIse.startEvaluating(content, null, mEvaluatorListener);
        if (ret != 0) {
            Logger.e("语音评测异常");
        }
    }

    /**
     * 结束语音评测
     */
    public void stopIse(){
        mIse.stopEvaluating();
    }

    private EvaluatorListener mEvaluatorListener = new EvaluatorListener() {
        @Override
        public void onResult(final EvaluatorResult result, boolean isLast) {
            // Only the final result is handled; partial results are dropped.
            if (isLast) {
                String resultString = result.getResultString();
                String score = getEvaluatorResult(resultString);
                // The random name keeps each moved recording apart from the next run's 1.wav and
                // from earlier recordings that are still being converted.
                File wavFile = new File(Constant.FILE_PATH + SystemUtil.getRandomStr() + ".wav");
                new File(Constant.FILE_PATH + "1.wav").renameTo(wavFile);
                // Conversion and upload run off the callback thread. The score and wav file are
                // captured here, so the thread needs no other state of this object.
                new Thread(()->{
                    //转mp3
                    Logger.e("开始转换");
                    String name = SystemUtil.getRandomStr() + ".mp3";
                    LameUtil.pcm2mp3(wavFile.getAbsolutePath(), true, Constant.FILE_PATH + name);
                    // The wav is removed right after conversion; OssUpload removes the MP3 only
                    // once its upload succeeds.
                    wavFile.delete();
                    File uploadFile = new File(Constant.FILE_PATH + name);
                    OssUpload ossUpload = new OssUpload(mainActivity);
                    // The object path and CDN URL are worked out before the upload starts, so the
                    // URL sent to the page matches where the file is put. If OssUpload has no
                    // client, cdnUrl is null and asyncPutFile returns without calling back, so no
                    // evaluationResult is sent.
                    String uploadPath = ossUpload.getUploadPath(uploadFile);
                    String cdnUrl = ossUpload.getFileCdn(uploadPath);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("file_url",cdnUrl);
                    // If total_score was missing or unreadable, score is "0".
                    jsonObject.put("score",Float.parseFloat(score));
                    ossUpload.asyncPutFile(uploadFile.getAbsolutePath(), uploadPath, new OssUpload.UploadListener() {
                        @Override
                        public void onComplete() {
                            // The page gets the result only after the upload succeeds; when the
                            // upload fails, nothing is sent.
                            mainActivity.getmWebView().callHandler("evaluationResult",new Object[]{jsonObject});
                        }
                    });
                    Logger.e("转换成功");
                }).start();
            }
        }

        @Override
        public void onError(SpeechError error) {
            // Sent at once with a fixed file address and score 0, so the page gets an answer even
            // when no recording was evaluated.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("file_url","https://files.example/kt_mobile/ise/error.mp3");
            jsonObject.put("score",0);
            mainActivity.getmWebView().callHandler("evaluationResult",new Object[]{jsonObject});
        }

        @Override
        public void onBeginOfSpeech() {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    /**
     * 从评测结果xml中取出total_score的值，取不到时返回"0"
     */
    private String getEvaluatorResult(String xml) {
        // Stays "0" if the loop ends without meeting total_score, so the caller always gets a
        // string back.
        String result = "0";
        try {
            XmlPullParser parser = Xml.newPullParser();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(xml.getBytes());
            parser.setInput(inputStream, "utf-8");
            int eventType = parser.getEventType();
            // This returns the value of the first total_score start tag it meets and ignores any
            // later ones. A parse failure leaves the result as "0".
            while (XmlPullParser.END_DOCUMENT != eventType) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        if ("total_score".equals(parser.getName())) {
                            // For example, <total_score value="3.5"/> yields "3.5", while a
                            // total_score tag with no value attribute yields "0".
                            result = parser.getAttributeValue(null, "value");
                            return result == null ? "0" : result;
                        }
                        break;
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
