/*
 * Tests the first start without the shared base class, so each test builds and closes its own host
 * and sees the address dialog before any address is given. The checks cover the dialog's title and
 * proposed address, the white status bar with dark icons, the file directory, the web view in the
 * root layout and the welcome image. They also confirm that a given address is loaded and saved
 * and hides the image, that a saved address is offered at the next start, and that closeWel hides
 * the image without loading anything.
 */
package com.kt.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.kt.mobile.brige.dsbridge.DWebView;
import com.kt.mobile.host.AppHost;
import com.kt.mobile.utils.Constant;
import com.kt.mobile.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The start, and the address dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.JsLog.class)
public class StartTest {

    @Test
    public void startsAsksForTheAddressAndLoadsIt() throws Exception {
        AppHost host = new AppHost(System.out);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("vue地址", shadowOf(dialog).getTitle());
        assertEquals("http://localhost:8080", ((EditText) shadowOf(dialog).getView()).getText().toString());
        assertEquals(0xFFFFFFFF, host.main.getWindow().getStatusBarColor());
        // A white bar needs dark icons, which is what the light-status-bar flag asks for.
        assertTrue((host.main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        assertTrue(new File(Constant.FILE_PATH).isDirectory());
        assertTrue(host.main.getFlRoot().getChildAt(0) instanceof DWebView);
        assertEquals(View.VISIBLE, host.main.findViewById(R.id.iv_wel).getVisibility());

        host.address("http://localhost:9000/app");
        assertEquals("http://localhost:9000/app", shadowOf(AppHost.webView(host.main)).getLastLoadedUrl());
        // The confirmed address is stored in preferences so a later start can offer it.
        assertEquals("http://localhost:9000/app", SPUtils.get(host.main, Constant.SP_TAKE_VUE_URL, ""));
        assertEquals(View.GONE, host.main.findViewById(R.id.iv_wel).getVisibility());
        host.close();
    }

    @Test
    public void offersTheLastSavedAddress() throws Exception {
        // Saved before the host starts, so the dialog reads it when it is built.
        SPUtils.put(RuntimeEnvironment.getApplication(), Constant.SP_TAKE_VUE_URL, "http://localhost:7000");
        AppHost host = new AppHost(System.out);
        assertEquals("http://localhost:7000", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
        host.close();
    }

    @Test
    public void thePageTakesTheWelcomeImageAwayBeforeItLoads() throws Exception {
        AppHost host = new AppHost(System.out);
        host.call("closeWel", null);
        assertEquals(View.GONE, host.main.findViewById(R.id.iv_wel).getVisibility());
        // closeWel only hides the image; no url has been loaded yet.
        assertNull(shadowOf(AppHost.webView(host.main)).getLastLoadedUrl());
        host.close();
    }
}
