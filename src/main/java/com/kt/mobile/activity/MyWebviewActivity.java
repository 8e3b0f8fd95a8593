/*
 * Shows the page named by the "url" extra in a DWebView, with a title bar, a back arrow and a
 * loading progress bar. The title comes from the "title" extra, and the page's own title replaces
 * it only when that extra is empty. Both the back arrow and the hardware back key step back
 * through page history and finish the activity only when there is none left. No bridge object is
 * given to the web view, and it is destroyed with the activity.
 */
package com.kt.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kt.mobile.R;
import com.kt.mobile.brige.dsbridge.DWebView;
import com.kt.mobile.utils.WebViewUtil;
import com.leaf.library.StatusBarUtil;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * 带标题栏和进度条的网页页面
 *
 */
public class MyWebviewActivity extends Activity {

    private FrameLayout flRoot;
    private DWebView mWebView;

    private ProgressBar progressBar;
    private ImageView ivBack;
    private TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarUtil("");
        setContentView(R.layout.my_webview);

        Intent i = this.getIntent();

        // A missing title extra leaves title null, and onReceivedTitle later calls isEmpty on it.
        initView(i.getStringExtra("url"), i.getStringExtra("title"));
    }

    private void initView(String url, String title) {
        flRoot = this.findViewById(R.id.fl_root);
        ivBack = this.findViewById(R.id.iv_back);
        tvTitle = this.findViewById(R.id.tv_title);
        progressBar = this.findViewById(R.id.progressBar);
        // Same behaviour as the hardware back key in onKeyDown.
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    finish();
                }
            }
        });
        tvTitle.setText(title);
        // Built with no bridge object and a false flag, unlike the main page.
        mWebView = WebViewUtil.init(this, null, false);
        flRoot.addView(mWebView);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is hidden only at exactly 100; a new load reporting 10 shows it again.
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView webView, String receivedTitle) {
                super.onReceivedTitle(webView, receivedTitle);
                // Only an empty title extra lets the page's title take its place.
                if(title.isEmpty()){
                    tvTitle.setText(receivedTitle);
                }
            }
        });


        mWebView.setWebViewClient(new WebViewClient());

        mWebView.loadUrl(url);
    }

    /**
     * Same colour rules as in MainActivity: empty means white on M and later, otherwise the fixed
     * hex colour.
     */
    public void setStatusBarUtil(String color) {
        runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StatusBarUtil.setColor(MyWebviewActivity.this, color.equals("") ? Color.WHITE : Color.parseColor(color));
            } else {
                StatusBarUtil.setColor(MyWebviewActivity.this, Color.parseColor(color.equals("") ? "#d1d1d1" : color));
            }
            StatusBarUtil.setDarkMode(MyWebviewActivity.this);
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here, so super never sees it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroyed through WebViewUtil, then removed from its container.
        WebViewUtil.destory(mWebView);
        flRoot.removeView(mWebView);
    }

}
