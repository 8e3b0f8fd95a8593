/*
 * Contract for a rule that may supply a local WebResourceResponse for a request URI.
 */
package com.kt.mobile.localresource;

import android.content.Context;
import android.net.Uri;

import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

public interface InterceptRule {


    public WebResourceResponse shouldInterceptRequest(Context context, Uri uri);
}
