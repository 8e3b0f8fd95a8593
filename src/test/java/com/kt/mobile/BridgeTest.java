/*
 * Tests the page calls whose effects can be checked straight away. Each goes through the host's
 * call, which returns the bridge's JSON reply. They cover device info, the -1 code for unknown
 * names, forwarding the back key, the two-step exit, dialling, local storage that persists across
 * a new host, the status bar colour and hiding the keyboard.
 */
package com.kt.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.kt.mobile.host.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The bridge and the calls that answer at once. */
public class BridgeTest extends HostTest {

    @Test
    public void thePageGetsReturnValuesAsObjectsAndItsHandlersAreCalled() throws Exception {
        JSONObject info = JSON.parseObject(host.call("getDeviceInfo", "{}"));
        assertEquals(0, info.getIntValue("code"));
        assertEquals(21, info.getJSONObject("data").getIntValue("versionCode"));
        assertEquals("2.4.2", info.getJSONObject("data").getString("versionName"));
        assertTrue(info.getJSONObject("data").getIntValue("statusBarHeight") > 0);
        // An unknown name still gets a JSON reply, with code -1, not an exception.
        assertEquals(-1, JSON.parseObject(host.call("noSuchMethod", "{}")).getIntValue("code"));

        host.back();
        // The back key is handed to the page's onBackPressed handler with an empty argument.
        assertEquals("", lastPageCall("onBackPressed"));
    }

    @Test
    public void exitAppFinishesOnTheSecondCallWithinTwoSeconds() throws Exception {
        // The first exitApp only shows a hint toast. The second, within two seconds, finishes the
        // main screen and marks the app exited.
        host.call("exitApp", null);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(host.main.isFinishing());
        host.call("exitApp", null);
        assertTrue(host.main.isFinishing());
        assertTrue(AppHost.exited());
    }

    @Test
    public void telOpensTheDialerOrToastsWhereNothingDials() throws Exception {
        host.call("tel", "{\"phone\":\"10086\"}");
        Intent dial = host.lastOpened();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        // With checkActivities on, starting an intent that nothing resolves fails, as on a device
        // with no dialler, so the second call falls back to the toast.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
        host.call("tel", "{\"phone\":\"10086\"}");
        assertEquals("系统暂不支持", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setLocalMergesClearsAndOutlivesARestart() throws Exception {
        host.call("setLocal", "{\"a\":1,\"b\":\"x\"}");
        // setLocal merges into what is stored: b is overwritten and a is kept.
        host.call("setLocal", "{\"b\":\"y\"}");
        assertEquals(JSON.parseObject("{\"a\":1,\"b\":\"y\"}"), JSON.parseObject(host.call("getLocal", null)).getJSONObject("data"));

        // A fresh host reads the same preferences, so the data outlives the first instance. An
        // empty object then clears every key.
        AppHost restarted = new AppHost(System.out);
        assertEquals("y", JSON.parseObject(restarted.call("getLocal", null)).getJSONObject("data").getString("b"));
        restarted.call("setLocal", "{}");
        assertEquals(new JSONObject(), JSON.parseObject(restarted.call("getLocal", null)).getJSONObject("data"));
        restarted.close();
    }

    @Test
    public void setStatusBarColoursItAndCloseBoardHidesTheKeyboard() throws Exception {
        host.call("setStatusBar", "{\"color\":\"#ff0000\"}");
        assertEquals(0xFFFF0000, host.main.getWindow().getStatusBarColor());

        InputMethodManager imm = (InputMethodManager) host.main.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first so that closeBoard has something to hide.
        imm.showSoftInput(host.main.getmWebView(), 0);
        host.call("closeBoard", null);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
