/*
 * Answers a request from the app's assets when its url contains one of the registered marks. The
 * asset path is the text after the first matching mark, and the MIME type is taken from the path's
 * extension.
 */
package com.kt.mobile.localresource;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * url包含标记时，用标记之后的路径从assets中取文件
 */
public class UrlAssetInterceptRule implements InterceptRule {

    private final List<String> mMarks = new ArrayList<>();

    public void add(String mark) {
        mMarks.add(mark);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(Context context, Uri uri) {
        String url = uri.toString();
        for (String mark : mMarks) {
            int index = url.indexOf(mark);
            if (index < 0) {
                continue;
            }
            String path = url.substring(index + mark.length()).split("[?#]")[0].replaceFirst("^/+", "");
            try {
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
                return new WebResourceResponse(mimeType, "UTF-8", context.getAssets().open(path));
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }
}
