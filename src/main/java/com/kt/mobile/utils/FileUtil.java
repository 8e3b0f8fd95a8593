/*
 * File helpers: renaming within the same directory and picking the app's storage root.
 */
package com.kt.mobile.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class FileUtil {
    /**
     * 修改文件名
     */
    public static boolean renameFile(String resFilePath, String newFileName) {
        File resFile = new File(resFilePath);
        String newFilePath = resFile.getParent();
        // The new file stays in the source's directory, and the doubled slash is normalized by
        // File; renameTo's result is returned, false when the rename fails.
        File newFile = new File(newFilePath + "//" + newFileName);
        return resFile.renameTo(newFile);
    }

    public static String getSDPath(Context context){
        String path = null;
        // 判断SD卡是否可用
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // Prefers the app-specific external files directory when storage is mounted and that
            // directory is available; otherwise falls back to internal files storage.
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir !=null){
                path = externalFilesDir.getAbsolutePath();
                Log.e("TAG", "getSDPath: ***********" );
                return path;
            }
            Log.e("TAG", "getSDPath: ============" );
        }
        return context.getFilesDir().getAbsolutePath();
    }
}
