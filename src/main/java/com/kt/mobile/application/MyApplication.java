/*
 * Keeps one process-wide instance of the application and holds the state other code reads through
 * it: the page's upload authorisation and a map from download address to download task id.
 * Start-up also registers the console log adapter, prepares the file downloader and sets the
 * recorder's directory.
 */
package com.kt.mobile.application;

import android.app.Application;

import com.alibaba.fastjson.JSONObject;
import com.kt.mobile.utils.Constant;
import com.liulishuo.filedownloader.FileDownloader;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.zlw.main.recorderlib.RecordManager;

import java.util.HashMap;
import java.util.Map;

public class MyApplication extends Application {
    /**
     * Set in onCreate and not cleared here, so getmInstance returns null only before the
     * application has been created.
     */
    private static MyApplication mInstance;

    /**
     * OSS授权信息，网页通过setUploadToken传入
     */
    private JSONObject ossTokenObject;

    /**
     * 下载地址与下载任务id
     */
    private final Map<String, Integer> downloadMap = new HashMap<>();

    public static MyApplication getmInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        Logger.addLogAdapter(new AndroidLogAdapter());
        FileDownloader.setup(this);
        //录音文件保存在FILE_PATH，录音结束后在同一目录重命名
        RecordManager.getInstance().changeRecordDir(Constant.FILE_PATH);
    }

    public JSONObject getOssTokenObject() {
        return ossTokenObject;
    }

    public void setOssTokenObject(JSONObject ossTokenObject) {
        this.ossTokenObject = ossTokenObject;
    }

    /**
     * Returns the live map itself, so callers add and remove entries on the shared state directly.
     */
    public Map<String, Integer> getDownloadMap() {
        return downloadMap;
    }
}
