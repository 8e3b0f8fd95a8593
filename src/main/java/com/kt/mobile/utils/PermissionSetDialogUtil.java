/*
 * Shows a confirm dialog telling the user a permission was refused, and on OK opens the app's
 * settings screen through SystemUtil. There is one shared instance, and its context is a static
 * field that each getInstance call replaces. So getInstance(ctx) must come before showDialog, and
 * the dialog uses the context from the latest call.
 */
package com.kt.mobile.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 打开指定App设置界面的Dialog
 */
public class PermissionSetDialogUtil {

    private static PermissionSetDialogUtil instance;
    private static Context mContext;

    /**
     * Creates the single instance lazily under the class lock. The context passed in replaces the
     * stored one even when the instance already exists.
     */
    public static synchronized PermissionSetDialogUtil getInstance(Context ctx) {
        mContext = ctx;
        if (instance == null) {
            instance = new PermissionSetDialogUtil();
        }
        return instance;
    }

    /**
     * Builds a new dialog on every call, so repeated calls can show stacked dialogs.
     */
    public void showDialog() {
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setMessage("对应权限已经被拒绝，是否前往设置进行打开")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SystemUtil.openSettings(mContext);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        dialog.show();
    }
}
