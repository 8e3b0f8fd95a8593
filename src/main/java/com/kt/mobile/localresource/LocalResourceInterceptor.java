/*
 * Chains rules for a web view's resource requests. Rules are asked in the order they were added,
 * and the first that returns a response wins. Otherwise the response passed in by the caller is
 * returned unchanged, which may be null.
 */
package com.kt.mobile.localresource;

import android.content.Context;

import com.orhanobut.logger.Logger;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 按规则把请求交给本地资源
 */
public class LocalResourceInterceptor {
    /**
     * Public and mutable; while it is true each local hit is logged with its url.
     */
    public static boolean DEBUG = false;

    private final List<InterceptRule> mRules = new ArrayList<>();

    public void addRule(InterceptRule rule) {
        mRules.add(rule);
    }

    /**
     * 第一条能应答的规则给出响应，都不应答时返回传入的响应
     */
    public WebResourceResponse shouldInterceptRequest(Context context, WebResourceRequest request, WebResourceResponse response) {
        for (InterceptRule rule : mRules) {
            WebResourceResponse local = rule.shouldInterceptRequest(context, request.getUrl());
            if (local != null) {
                if (DEBUG) {
                    Logger.d("本地资源===" + request.getUrl());
                }
                return local;
            }
        }
        return response;
    }
}
