/*
 * Routes WebResourceRequest-based loads from an X5 WebView through a LocalResourceInterceptor and
 * gives each non-null response a cross-origin header.
 */
package com.kt.mobile.localresource;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * A WebViewClient for local resource interception
 */
public class LocalResourceWebViewClient extends WebViewClient {

    private LocalResourceInterceptor mLocalResourceInterceptor;


    public LocalResourceWebViewClient(LocalResourceInterceptor interceptor) {
        super();
        mLocalResourceInterceptor = interceptor;
    }


    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The default response is fetched first and handed to the interceptor, which may keep it
        // or replace it with a local one.
        WebResourceResponse response = super.shouldInterceptRequest(view, request);
        response = mLocalResourceInterceptor.shouldInterceptRequest(view.getContext(), request, response);
        //修改响应头，避免跨域问题
        if (response!=null){
            // A fresh map holding only the allow-any-origin header is set, so the page can read
            // these responses across origins.
            Map<String, String> headers= new HashMap<>();
            headers.put("Access-Control-Allow-Origin","*");
            response.setResponseHeaders(headers);
        }
        return response;
    }

}
