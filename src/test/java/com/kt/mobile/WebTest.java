/*
 * Tests the second web screen opened by openWebview, requests answered from app assets, and
 * full-screen video, which swaps the main layout out and back.
 */
package com.kt.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.kt.mobile.activity.MyWebviewActivity;
import com.kt.mobile.host.AppHost;

import org.junit.Test;

/** The second web screen, local resources and full-screen video. */
public class WebTest extends HostTest {

    @Test
    public void openWebviewShowsTitleProgressAndStepsBack() throws Exception {
        // An empty title lets the page's own title show, unlike in aGivenTitleStays.
        host.call("openWebview", "{\"url\":\"http://localhost:8080/help\",\"title\":\"\"}");
        MyWebviewActivity screen = (MyWebviewActivity) host.top();
        assertEquals("http://localhost:8080/help", shadowOf(AppHost.webView(screen)).getLastLoadedUrl());
        // The progress bar shows while loading and is hidden once progress reaches 100.
        host.progress(40);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progressBar).getVisibility());
        host.progress(100);
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
        host.title("Help");
        assertEquals("Help", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());

        // Back steps through the web history while it can go back. With no history left, the back
        // icon finishes the screen.
        shadowOf(AppHost.webView(screen)).setCanGoBack(true);
        host.back();
        assertEquals(1, shadowOf(AppHost.webView(screen)).getGoBackInvocations());
        shadowOf(AppHost.webView(screen)).setCanGoBack(false);
        host.tap("iv_back");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aGivenTitleStays() throws Exception {
        host.call("openWebview", "{\"url\":\"http://localhost:8080/help\",\"title\":\"帮助\"}");
        host.title("Help");
        // A non-empty title from the call is kept even when the page reports its own.
        assertEquals("帮助", ((TextView) host.top().findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void appResourcesComeFromTheAssets() throws Exception {
        String answer = host.request("http://localhost:8080/kt_mobile/filedownloader.properties?v=2");
        // An asset hit is answered with a permissive CORS header and the asset's 26 bytes. A page
        // outside the marked folder and a missing asset both go to the network.
        assertTrue(answer, answer.endsWith(" {Access-Control-Allow-Origin=*} 26 bytes"));
        assertEquals("network", host.request("http://localhost:8080/index.html"));
        assertEquals("network", host.request("http://localhost:8080/kt_mobile/missing.js"));
    }

    @Test
    public void fullScreenVideoReplacesTheLayoutAndGivesItBack() {
        View root = host.main.getFlRoot();
        android.view.ViewGroup parent = (android.view.ViewGroup) root.getParent();
        host.fullscreen(true);
        assertNull(root.getParent());
        host.fullscreen(false);
        assertEquals(parent, root.getParent());
        // A second exit from full screen leaves the layout where it is, under its original parent.
        host.fullscreen(false);
        assertEquals(parent, root.getParent());
    }
}
