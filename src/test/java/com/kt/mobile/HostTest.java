/*
 * Base for the app tests. Before each test it starts the app through the host, gives it the page
 * address and sends an upload token whose endpoint and cdn point at the server the host runs on
 * ossPort. After each test it closes the host. Helpers read the page's handler calls back from the
 * host's log, fetch uploaded files and make test media: a blank PNG, a WAV tone and a check for
 * MP3 data.
 */
package com.kt.mobile;

import static org.junit.Assert.assertTrue;

import com.kt.mobile.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Starts the app as Android does, with the OSS stand-in, and the page's upload token set. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.JsLog.class)
public abstract class HostTest {
    protected AppHost host;

    @Before
    public void startApp() throws Exception {
        host = new AppHost(System.out);
        host.address("http://localhost:8080");
        String oss = "http://127.0.0.1:" + host.ossPort;
        // The expiration lies far ahead so the token cannot lapse during a test. oss_cdn is the
        // prefix that fetchUploaded expects uploaded file urls to start with.
        host.call("setUploadToken", "{\"endpoint\":\"" + oss + "\",\"bucket\":\"kt-bucket\",\"accesskeyid\":\"id\",\"accesskeysecret\":\"secret\","
                + "\"securitytoken\":\"token\",\"expiration\":\"2099-01-01T00:00:00Z\",\"oss_cdn\":\"" + oss + "/kt-bucket/\"}");
    }

    @After
    public void stopApp() {
        host.close();
    }

    /** Each call of the page's handler so far: its argument. */
    protected List<String> pageCalls(String handler) {
        // Each logged entry reads handler(argument). The filter keeps this handler's entries, and
        // the map strips the name and outer parentheses, so "scanResult({...})" gives "{...}".
        return host.pageCalls().stream().filter(call -> call.startsWith(handler + "("))
                .map(call -> call.substring(handler.length() + 1, call.length() - 1)).collect(Collectors.toList());
    }

    /** The last call of the page's handler: its argument. */
    protected String lastPageCall(String handler) {
        List<String> calls = pageCalls(handler);
        if (calls.isEmpty()) {
            throw new AssertionError(handler + " not called; page calls: " + host.pageCalls());
        }
        return calls.get(calls.size() - 1);
    }

    /** What the page fetches from a file_url it was told, after checking where the upload went. */
    protected byte[] fetchUploaded(String fileUrl, String extension) throws Exception {
        // The url must have the cdn prefix and the kt_mobile folder, then a four-, two- and
        // two-digit path, then a word-character name with the given extension.
        assertTrue(fileUrl, fileUrl.matches("http://127\\.0\\.0\\.1:" + host.ossPort + "/kt-bucket/kt_mobile/\\d{4}/\\d\\d/\\d\\d/\\w+\\." + extension));
        try (InputStream in = new URL(fileUrl).openStream()) {
            return in.readAllBytes();
        }
    }

    protected static File image(int width, int height) throws Exception {
        File file = File.createTempFile("photo", ".png");
        // An all-black image of the given size; only its dimensions matter to the tests.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** A 16 kHz mono WAV of a tone. */
    protected static File tone(double seconds) throws Exception {
        // 16000 samples a second at two bytes each, so one second is 32000 bytes and the frame
        // count passed below, capacity / 2, is 16000.
        ByteBuffer pcm = ByteBuffer.allocate((int) (seconds * 16000) * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; pcm.hasRemaining(); i++) {
            // A 440 Hz sine at amplitude 8000 out of the 16-bit maximum of 32767.
            pcm.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 16000)));
        }
        File file = File.createTempFile("voice", ".wav");
        AudioFormat format = new AudioFormat(16000, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.array()), format, pcm.capacity() / 2), AudioFileFormat.Type.WAVE, file);
        return file;
    }

    protected static boolean isMp3(byte[] data) {
        // Accepts more than 1000 bytes that begin with an ID3 tag or with 0xFF, the first byte of
        // an MPEG frame sync.
        return data.length > 1000 && (data[0] == 'I' && data[1] == 'D' && data[2] == '3' || (data[0] & 0xFF) == 0xFF);
    }
}
