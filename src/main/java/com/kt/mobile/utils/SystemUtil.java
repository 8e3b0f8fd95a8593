/*
 * Device and system helpers. They read the model name and status bar height, make random file
 * names, hide the soft keyboard, and start the package installer or this app's settings page.
 */
package com.kt.mobile.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.UUID;

public class SystemUtil {

    public static String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * 状态栏高度(px)
     */
    public static int getStatusBarHeight() {
        Resources resources = Resources.getSystem();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        // An id of 0 means the platform defines no such dimen, so the height is reported as 0.
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * 不重复的随机文件名
     */
    public static String getRandomStr() {
        // A random UUID without its four dashes: 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 打开安装界面
     */
    public static void installApp(Context context, String path) {
        // The authority is the package name plus ".fileprovider". It must match a FileProvider the
        // app declares, and the file must lie in a path that provider serves, or getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content uri. NEW_TASK allows starting from a
        // context that is not an activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void closeKeyBoard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 打开本应用的设置界面
     */
    public static void openSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }
}
