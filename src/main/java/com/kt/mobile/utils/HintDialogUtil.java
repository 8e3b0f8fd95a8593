/*
 * Shows one undimmed hint dialog at a time at the top of the screen through a shared instance,
 * closing it automatically after four seconds.
 */
package com.kt.mobile.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.Window;

public class HintDialogUtil {
    private static Context mContext;
    private static HintDialogUtil instance;
    private AlertDialog.Builder builder;
    private AlertDialog dialog;

    private HintDialogUtil() {
    }

    public static synchronized HintDialogUtil getInstance(Context context) {
        // Every call replaces the stored context, so the next dialog is built with the latest
        // caller's context.
        mContext = context;
        if (instance == null) {
            instance = new HintDialogUtil();
        }
        return instance;
    }

    public void showHintDialog(String title, String content) {
        // A non-null builder marks a dialog as open, which is closed before the new one replaces
        // it.
        if (builder != null) {
            dialog.dismiss();
        }
        builder = new AlertDialog.Builder(mContext);
        dialog = builder.setTitle(title).setMessage(content).create();
        Window window = dialog.getWindow();
        window.setDimAmount(0f);
        window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // The timer closes only the dialog it was created for; if another dialog replaced it
        // within 4,000 ms, the newer one stays open.
        AlertDialog shown = dialog;
        // new Handler() binds to the calling thread's looper, so this must be called from a thread
        // with one, such as the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog == shown) {
                    dialog.dismiss();
                    builder = null;
                }
            }
        }, 4000);
        dialog.show();
    }

    public void dismissHintDialog() {
        dialog.dismiss();
        builder = null;
    }

}
