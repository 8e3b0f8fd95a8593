package com.kt.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alibaba.fastjson.JSON;

import org.junit.Test;

import java.util.Base64;

/**
 * The update download and its installer. Alone in its class, so that its JVM (surefire forks one a class)
 * computes Constant.FILE_PATH in this test's storage, which FileProvider serves.
 */
public class InstallTest extends HostTest {

    @Test
    public void downApkReportsProgressAndOpensTheInstaller() throws Exception {
        // 300000 zero bytes uploaded first give the download a real file on the local server. With
        // no data: prefix they are saved as PNG, and need not be a valid package.
        host.call("handlerBase64", "{\"content\":\"" + Base64.getEncoder().encodeToString(new byte[300_000]) + "\"}");
        String url = JSON.parseObject(lastPageCall("base64Result")).getString("file_url");
        host.call("downApk", "{\"down_url\":\"" + url + "\"}");
        // Storage permission is granted after the call, since the download waits for the answer.
        host.permissions(true);
        assertEquals("{\"percent\":100}", lastPageCall("downResult"));
        Intent install = host.lastOpened();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI under this package's fileprovider authority, not a file
        // path.
        assertTrue(install.getDataString(), install.getDataString().startsWith("content://com.kt.mobile.stu.fileprovider/"));
    }
}
