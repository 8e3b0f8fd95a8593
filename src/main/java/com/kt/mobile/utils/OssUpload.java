/*
 * Uploads a local file to an OSS bucket using authorization details stored on the application
 * object. The constructor builds an OSSClient from the stored endpoint and an STS provider.
 * getUploadPath and getFileCdn work out the object key and its public CDN address. asyncPutFile
 * uploads the file, calls the listener on success and then deletes the local copy. The endpoint is
 * fixed when the client is built, but the bucket, CDN prefix and credentials are read from the
 * stored token object each time they are used.
 */
package com.kt.mobile.utils;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.kt.mobile.activity.MainActivity;
import com.kt.mobile.application.MyApplication;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 阿里云oss资源上传基础类
 */
public class OssUpload {
    /**
     * Null when no token object was stored at construction; asyncPutFile then does nothing and
     * getFileCdn returns null.
     */
    private OSS oss;
    private MainActivity mainActivity;

    public OssUpload(MainActivity mainActivity){
        this.mainActivity = mainActivity;
        STSGetter stsGetter = new STSGetter(); //用于获取STS临时密钥。
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时15秒。
        conf.setSocketTimeout(15 * 1000); // socket超时15秒。
        conf.setMaxConcurrentRequest(5); // 最大并发请求数5个。
        conf.setMaxErrorRetry(2); // 失败后最大重试次数2次。

        // Without a stored token object, oss stays null and the methods below upload nothing. This
        // constructor itself only logs the problem.
        if (MyApplication.getmInstance().getOssTokenObject() == null){
            Logger.e("获取授权失败");
            return;
        }

        //OSS服务，获取OSSClient对象。
        oss = new OSSClient(mainActivity, MyApplication.getmInstance().getOssTokenObject().getString("endpoint"), stsGetter,conf);
    }

    public void asyncPutFile(String localFile,String uploadPath,UploadListener uploadListener) {
        if (oss == null) {
            return;
        }
        // The bucket name is read from the stored token object at upload time, and the object key
        // is the path from getUploadPath.
        PutObjectRequest put = new PutObjectRequest(MyApplication.getmInstance().getOssTokenObject().getString("bucket"), uploadPath, localFile);
        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {

            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // A null listener is allowed; the upload still counts as done and the local file
                // is still deleted.
                if (uploadListener != null){
                    uploadListener.onComplete();
                }
                Logger.e("上传成功");
                // The local file is removed only after a successful upload; after a failure it
                // stays on disk.
                new File(localFile).delete();
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // Failures are only logged and the listener is not called, so a caller waiting on
                // onComplete gets no signal.
                Logger.e("文件上传失败");
                if (clientException != null) {
                    // 本地异常，如网络异常等。
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常。
                    Logger.e("ErrorCode==" + serviceException.getErrorCode());
                    Logger.e("RequestId==" + serviceException.getRequestId());
                    Logger.e("HostId==" + serviceException.getHostId());
                    Logger.e("RawMessage==" + serviceException.getRawMessage());
                }
            }
        });
    }

    /**
     * 上传完成回调
     */
    public interface UploadListener{
        void onComplete();
    }

    public String getUploadPath(File file){
        // The key is APP_MARK, then /yyyy/MM/dd/ for the device's current local date, then the
        // file name. Files from one day share a folder, and two files with the same name on one
        // day map to the same key.
        return Constant.APP_MARK + new SimpleDateFormat("/yyyy/MM/dd/").format(new Date(System.currentTimeMillis())) + file.getName();
    }

    public String getFileCdn(String uploadPath){
        if (oss == null) {
            return null;
        }
        // The stored oss_cdn prefix is joined directly to the upload path with no separator added,
        // so any separator between them must come from the prefix or APP_MARK.
        return MyApplication.getmInstance().getOssTokenObject().getString("oss_cdn") + uploadPath;
    }

    /**
     * 用应用中保存的授权信息构造STS临时访问凭证。
     */
    private class STSGetter extends OSSFederationCredentialProvider {
        @Override
        public OSSFederationToken getFederationToken() {
            // Each request for credentials builds a new token from the four stored fields, so
            // credentials stored later are used the next time the client asks.
            return new OSSFederationToken(MyApplication.getmInstance().getOssTokenObject().getString("accesskeyid"),
                    MyApplication.getmInstance().getOssTokenObject().getString("accesskeysecret"),
                    MyApplication.getmInstance().getOssTokenObject().getString("securitytoken"),
                    MyApplication.getmInstance().getOssTokenObject().getString("expiration"));
        }
    }
}
