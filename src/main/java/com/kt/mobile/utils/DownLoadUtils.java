/*
 * Starts downloads through FileDownloader and reports them through one callback as an integer: 0
 * to 98 while running, 100 on completion and -1 on error. Each download's id is stored in the
 * application's map under its URL, so cancelDownload can later pause it by URL alone.
 */
package com.kt.mobile.utils;

import com.kt.mobile.application.MyApplication;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.orhanobut.logger.Logger;

public class DownLoadUtils {
    public static void startDownload(String downUrl, String savePath, String fileName, CallBack callBack){
        // Forces a fresh download each time, asks for up to 100 progress callbacks and retries up
        // to 10 times.
        int downloadId = FileDownloader.getImpl().create(downUrl)
                .setForceReDownload(true)//是否强制重下
                .setPath(savePath)//下载路径
                .setCallbackProgressTimes(100)//通知频繁度
                .setAutoRetryTimes(10)  //重试次数
                .setListener(new FileDownloadSampleListener(){
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        Logger.e(task.getUrl()+" ==开始下载== "+task.getPath());
                        super.pending(task, soFarBytes, totalBytes);
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        // An unknown total (no content length) gives no percentage until completed.
                        if (totalBytes > 0) {
                            // Progress is held at 98 so only completed reports 100; for example
                            // 4,950 of 5,000 bytes gives 99, which is reported as 98.
                            int percent=(int) (soFarBytes * 100.0 / totalBytes);
                            percent=percent>=98?98:percent;
                            callBack.progress(task.getUrl(),percent);
                        }
                        super.progress(task, soFarBytes, totalBytes);
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        Logger.e(task.getUrl()+" ==下载完成"+task.getPath());
                        callBack.progress(task.getUrl(),100);
                        super.completed(task);
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        Logger.e(task.getUrl()+" ==下载暂停== ");
                        super.paused(task, soFarBytes, totalBytes);
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        Logger.e(task.getUrl()+" ==下载失败== "+e.toString());
                        callBack.progress(task.getUrl(),-1);
                        super.error(task, e);
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                        Logger.e(task.getUrl()+" ==下载警告== " +task.getPath());
                        super.warn(task);
                    }
                })
                .start();//开始下载
        // Keyed by URL, so starting the same URL again replaces the stored id with the newer one.
        MyApplication.getmInstance().getDownloadMap().put(downUrl, downloadId);
    }
    public static void cancelDownload(String url){
        Logger.e(url+"取消下载");
        // Pauses the task whose id startDownload stored for this URL.
        FileDownloader.getImpl().pause(MyApplication.getmInstance().getDownloadMap().get(url));
    }
    //回调接口
    public interface CallBack{
        /**
         * rate is a percent from 0 to 98 while running, 100 when done or -1 on failure.
         */
        void progress(String url, int rate);
    }
}
