/*
 * Tests the calls that open screens, use the camera, microphone or storage, or upload. Each test
 * makes the page call and answers the permission request through the host. It then plays the
 * camera, scanner, cropper or microphone, and checks the result handler's argument or the uploaded
 * bytes fetched back from the storage server.
 */
package com.kt.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.kt.mobile.application.MyApplication;
import com.kt.mobile.activity.ScanCodeActivity;
import com.kt.mobile.utils.Constant;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

/** The calls that open screens, use devices, upload or write files. */
public class MediaTest extends HostTest {

    @Test
    public void scanCodeAsksForTheCameraAndHandsTheTextToThePage() throws Exception {
        host.call("scanCode", null);
        // Granting the camera opens the scan screen, and the scanned text returns to the page
        // under result.
        host.permissions(true);
        assertTrue(host.top() instanceof ScanCodeActivity);
        host.scan("hello 123");
        assertEquals("{\"result\":\"hello 123\"}", lastPageCall("scanResult"));
    }

    @Test
    public void aDeniedPermissionOffersThisAppsSettings() throws Exception {
        host.call("scanCode", null);
        // Before the system permission request, a dialog with this title explains the camera use.
        assertEquals("申请相机权限说明", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        host.permissions(false);
        // After the denial, confirming the follow-up dialog opens the details settings page for
        // this package.
        host.button(true);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, host.lastOpened().getAction());
        assertEquals("package:com.kt.mobile.stu", host.lastOpened().getDataString());
    }

    @Test
    public void aRecordingIsUploadedAsMp3() throws Exception {
        host.call("startRecord", null);
        host.permissions(true);
        // The one-second tone is fed to the microphone, and the wait runs past it so the whole
        // tone is recorded before stopping.
        host.speak(tone(1));
        host.waitFor(1200);
        host.call("stopRecord", null);
        // The upload passes the MP3 header check even though the recording began as microphone
        // audio.
        assertTrue(isMp3(fetchUploaded(JSON.parseObject(lastPageCall("recordResult")).getString("file_url"), "mp3")));
    }

    @Test
    public void anEvaluationIsScoredFromTheRecordingAndUploaded() throws Exception {
        // Here the tone is set up before the evaluation starts, unlike the recording test.
        host.speak(tone(1));
        host.call("startEvaluation", "{\"text\":\"你好\",\"type\":1}");
        host.permissions(true);
        host.waitFor(2000);
        host.call("stopEvaluation", null);
        JSONObject result = JSON.parseObject(lastPageCall("evaluationResult"));
        float score = result.getFloatValue("score");
        // A plain tone is not the spoken text, so only a middling score between 10 and 90 is
        // accepted.
        assertTrue("score " + score, score > 10 && score < 90);
        assertTrue(isMp3(fetchUploaded(result.getString("file_url"), "mp3")));
        // The intermediate 1.wav recording must be gone once the result is out.
        assertFalse(new File(Constant.FILE_PATH + "1.wav").exists());
    }

    @Test
    public void aNewEvaluationMayBeginWhileThePreviousIsConverted() throws Exception {
        host.speak(tone(1));
        host.call("startEvaluation", "{\"text\":\"你好\",\"type\":1}");
        host.permissions(true);
        host.waitFor(1000);
        host.send("stopEvaluation", null);
        // The loop keeps sending a second startEvaluation, stepping the host each round, until the
        // first evaluationResult arrives or 20 seconds pass. The second start therefore overlaps
        // the first one's conversion.
        for (long end = System.currentTimeMillis() + 20_000; pageCalls("evaluationResult").isEmpty() && System.currentTimeMillis() < end; host.step()) {
            host.send("startEvaluation", "{\"text\":\"再见\",\"type\":1}");
        }
        host.speak(tone(1));
        host.waitFor(1000);
        host.call("stopEvaluation", null);
        List<String> results = pageCalls("evaluationResult");
        // Both evaluations must report, each with a score above 10 and its own MP3 upload.
        assertEquals(results.toString(), 2, results.size());
        for (String call : results) {
            JSONObject result = JSON.parseObject(call);
            assertTrue(call, result.getFloatValue("score") > 10);
            assertTrue(isMp3(fetchUploaded(result.getString("file_url"), "mp3")));
        }
    }

    @Test
    public void anEngineErrorGivesTheFallbackWithScoreZero() throws Exception {
        // Every microphone read returns -3, AudioRecord's ERROR_INVALID_OPERATION, so the
        // evaluation engine fails.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return -3;
            }
        });
        host.call("startEvaluation", "{\"text\":\"hello\",\"type\":2}");
        host.permissions(true);
        // Even on engine failure the page gets a result: a fixed error file url and score 0.
        assertEquals("{\"file_url\":\"https://files.example/kt_mobile/ise/error.mp3\",\"score\":0}", lastPageCall("evaluationResult"));
    }

    @Test
    public void aPhotoIsCompressedToJpegAndUploaded() throws Exception {
        host.call("takePicture", "{\"isCrop\":0}");
        host.permissions(true);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, host.lastOpened().getAction());
        // A 3000x1000 photo comes back 1920x640: the long side is capped at 1920 and the 3:1 ratio
        // kept.
        host.photo(image(3000, 1000));
        byte[] jpeg = fetchUploaded(JSON.parseObject(lastPageCall("takePictureResult")).getString("file_url"), "jpg");
        Bitmap uploaded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(1920, uploaded.getWidth());
        assertEquals(640, uploaded.getHeight());
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void aCroppedPhotoIsUploadedAsPng() throws Exception {
        host.call("takePicture", "{\"isCrop\":1}");
        host.permissions(true);
        host.photo(image(400, 300));
        // With isCrop 1 the photo goes to the crop screen before upload.
        assertTrue(host.top() instanceof UCropActivity);
        host.crop();
        byte[] png = fetchUploaded(JSON.parseObject(lastPageCall("takePictureResult")).getString("file_url"), "png");
        Bitmap uploaded = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The crop gives a square image, uploaded as PNG.
        assertEquals(uploaded.getWidth(), uploaded.getHeight());
    }

    @Test
    public void anAlbumImageIsCroppedAndUploaded() throws Exception {
        host.call("openAlbum", "{\"isCrop\":1}");
        host.permissions(true);
        // The album opens as a GET_CONTENT chooser, and the picked image then goes through the
        // same crop.
        assertEquals(Intent.ACTION_GET_CONTENT, host.lastOpened().getAction());
        host.photo(image(300, 500));
        host.crop();
        fetchUploaded(JSON.parseObject(lastPageCall("openAlbumResult")).getString("file_url"), "png");
    }

    @Test
    public void aCancelledCameraSendsNothing() throws Exception {
        host.call("takePicture", "{\"isCrop\":0}");
        host.permissions(true);
        // A cancelled capture must not call the result handler at all.
        host.cancel();
        assertTrue(pageCalls("takePictureResult").isEmpty());
    }

    @Test
    public void aBase64ImageIsUploaded() throws Exception {
        byte[] png = Files.readAllBytes(image(2, 2).toPath());
        host.call("handlerBase64", "{\"content\":\"data:image/png;base64," + Base64.getEncoder().encodeToString(png) + "\"}");
        // The uploaded bytes equal the decoded PNG exactly, so base64 input is not re-encoded.
        assertArrayEquals(png, fetchUploaded(JSON.parseObject(lastPageCall("base64Result")).getString("file_url"), "png"));

        // With the upload token cleared, the second call reports nothing and one base64Result
        // remains.
        MyApplication.getmInstance().setOssTokenObject(null);
        host.call("handlerBase64", "{\"content\":\"data:image/png;base64," + Base64.getEncoder().encodeToString(png) + "\"}");
        assertEquals(1, pageCalls("base64Result").size());
    }

    @Test
    public void aFailedDownloadReportsMinusOne() throws Exception {
        // An address the storage server does not hold makes the download fail, reported as percent
        // -1.
        host.call("downApk", "{\"down_url\":\"http://127.0.0.1:" + host.ossPort + "/kt-bucket/missing.apk\"}");
        host.permissions(true);
        assertEquals("{\"percent\":-1}", lastPageCall("downResult"));
    }

    @Test
    public void saveFileWritesInsideFilePathOnly() throws Exception {
        String img = "data:image/png;base64," + Base64.getEncoder().encodeToString(new byte[]{1, 2, 3});
        host.call("saveFile", "{\"img\":\"" + img + "\",\"name\":\"pic\",\"type\":\"png\"}");
        host.permissions(true);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(Constant.FILE_PATH + "pic.png").toPath()));

        // A name containing ../ must not write outside the file directory.
        host.call("saveFile", "{\"img\":\"" + img + "\",\"name\":\"../outside\",\"type\":\"png\"}");
        assertFalse(new File(Constant.FILE_PATH + "../outside.png").exists());
    }
}
