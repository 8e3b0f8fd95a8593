/*
 * Builds and tears down the DWebView that hosts the app's page. init applies loader settings,
 * configures the view and registers the AndroidJs bridge object. When showFullScreen is true, it
 * also adds a client that hides the welcome image once a page finishes loading. It adds a chrome
 * client as well, which swaps the activity's root layout for a full-screen video view and back.
 * destory detaches and destroys a view made here.
 */
package com.kt.mobile.utils;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.kt.mobile.activity.MainActivity;
import com.kt.mobile.brige.AndroidJs;
import com.kt.mobile.brige.dsbridge.DWebView;
import com.kt.mobile.localresource.Interceptor;
import com.kt.mobile.localresource.LocalResourceWebViewClient;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import java.util.HashMap;

/**
 * Dwebview配置
 */
public class WebViewUtil {
    /**
     * webview配置
     */
    public static DWebView init(Context context, AndroidJs androidJs, boolean showFullScreen){
        //初始化x5core开始
        HashMap<String, Object> map = new HashMap<>();
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        QbSdk.initTbsSettings(map);
        DWebView webView = new DWebView(context);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setGeolocationEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // With LOAD_NO_CACHE, each load goes to the network instead of the HTTP cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        //修改H5页面字体大小
        webSettings.setTextZoom(100);

        //禁止调试
        webView.setWebContentsDebuggingEnabled(false);

        //禁止webview滚动条
        if (webView.getX5WebViewExtension() != null){
            webView.getX5WebViewExtension().setHorizontalScrollBarEnabled(false);
            webView.getX5WebViewExtension().setVerticalScrollBarEnabled(false);
        }

        // 是不是全屏播放
        if (webView.getX5WebViewExtension() != null){
            // The video parameters go only to the X5 extension; when getX5WebViewExtension returns
            // null, this step is skipped.
            Bundle data = new Bundle();
            data.putBoolean("standardFullScreen", showFullScreen);
            data.putBoolean("supportLiteWnd", false);
            webView.getX5WebViewExtension().invokeMiscMethod("setVideoParams", data);
        }

        //注入Android与js交互类
        webView.addJavascriptObject(androidJs, null);
        // Both clients below cast context to MainActivity, so a caller passing showFullScreen true
        // must pass a MainActivity. With false, no client is set here.
        if (showFullScreen){
            //扩展浏览器功能，页面相应事件监听
            webView.setWebViewClient(new LocalResourceWebViewClient(Interceptor.getLocalResInterceptor()) {

                @Override
                public void onPageFinished(WebView webView, String url) {
                    ((MainActivity)context).hideWelcomeImg();
                    super.onPageFinished(webView, url);
                }
            });

            //扩展浏览器功能，html标签解析
            webView.setWebChromeClient(new WebChromeClient() {
                View myVideoView;
                View myNormalView;
                IX5WebChromeClient.CustomViewCallback callback;

                /**
                 * 方法描述:全屏播放
                 */
                @Override
                public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback) {

                    // The activity's root layout is taken out of its parent and the video view is
                    // put in its place. Both views and the callback are kept so onHideCustomView
                    // can reverse the swap.
                    FrameLayout normalView =((MainActivity)context).getFlRoot();
                    ViewGroup viewGroup = (ViewGroup) normalView.getParent();
                    viewGroup.removeView(normalView);
                    viewGroup.addView(view);
                    myVideoView = view;
                    myNormalView = normalView;
                    callback = customViewCallback;
                }

                /**
                 * 方法描述:非全屏播放
                 */
                @Override
                public void onHideCustomView() {
                    // Clearing callback and myVideoView makes a second hide call do nothing.
                    if (callback != null) {
                        callback.onCustomViewHidden();
                        callback = null;
                    }
                    if (myVideoView != null) {
                        ViewGroup viewGroup = (ViewGroup) myVideoView.getParent();
                        viewGroup.removeView(myVideoView);
                        // The root layout goes back into the parent that held the video view,
                        // which is the same parent it was removed from.
                        viewGroup.addView(myNormalView);
                        myVideoView = null;
                    }
                }
            });

        }
        return webView;
    }

    /**
     * 销毁webview
     */
    public static void destory(DWebView webView){
        try {
            if (webView != null) {
                // Clears the web view's children, then every child of its parent container, not
                // only the web view, and then destroys it. Any exception is printed and the
                // remaining steps are skipped.
                webView.removeAllViews();
                ((ViewGroup) webView.getParent()).removeAllViews();
                webView.destroy();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
