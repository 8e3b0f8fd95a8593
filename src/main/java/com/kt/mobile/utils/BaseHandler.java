/*
 * Runs native actions on behalf of the web page: each message's what code picks a case, and most
 * cases read their arguments from a JSON string in msg.obj. Camera, album, base64 and recording
 * results share one path: a local file gets an upload path and CDN URL, is uploaded, and on
 * completion that URL is passed to a named JavaScript handler on the main activity's WebView.
 * Cropping hands off to UCrop and stores the output path in shared preferences so it can be read
 * back later. The handler is bound to a MainActivity, which it uses for intents, toasts and the
 * WebView.
 */
package com.kt.mobile.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huantansheng.easyphotos.EasyPhotos;
import com.huantansheng.easyphotos.callback.SelectCallback;
import com.huantansheng.easyphotos.models.album.entity.Photo;
import com.kt.mobile.activity.MainActivity;
import com.kt.mobile.activity.MyWebviewActivity;
import com.kt.mobile.activity.ScanCodeActivity;
import com.nanchen.compresshelper.CompressHelper;
import com.orhanobut.logger.Logger;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.zlw.main.recorderlib.RecordManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class BaseHandler extends Handler {
    /**
     * Created on the first evaluation start or stop message and then reused for later ones.
     */
    private IseUtil iseUtil;
    private MainActivity mainActivity;

    /**
     * The context must be a MainActivity or the cast throws ClassCastException; the recording
     * listener is registered here, once per handler.
     */
    public BaseHandler(Context context) {
        mainActivity = (MainActivity) context;
        initRecordMonitor();
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Cases that parse msg.obj expect it to be non-null with a toString that is JSON object
        // text; a null obj throws NullPointerException inside handleMessage.
        switch (msg.what) {
            case Constant.HANDLER_CLOSEWEL:
                mainActivity.hideWelcomeImg();
                break;
            case Constant.HANDLER_SCAN_CODE:
                // The scan result comes back to the activity's result handling under
                // ACTIVITY_REQUEST_CODE_SCAN, 201.
                Intent scanIntent = new Intent(mainActivity, ScanCodeActivity.class);
                mainActivity.startActivityForResult(scanIntent, Constant.ACTIVITY_REQUEST_CODE_SCAN);
                break;
            case Constant.HANDLER_RECORD_START:
                // Recording output is not returned here; the listener set in initRecordMonitor
                // receives the finished file and uploads it.
                RecordManager.getInstance().start();
                break;
            case Constant.HANDLER_RECORD_STOP:
                RecordManager.getInstance().stop();
                break;
            case Constant.HANDLER_EVALUATION_START:
                // Both evaluation cases create the IseUtil on demand, so a stop message that
                // arrives first still has an instance to call.
                if (iseUtil == null) {
                    iseUtil = new IseUtil(mainActivity);
                }
                // Expects JSON such as {"text": "...", "type": 1}; a missing type reads as 0
                // through getIntValue.
                JSONObject jsonObject = JSON.parseObject(msg.obj.toString());
                String text = jsonObject.getString("text");
                int type = jsonObject.getIntValue("type");
                iseUtil.startIse(text, type);
                break;
            case Constant.HANDLER_EVALUATION_STOP:
                if (iseUtil == null) {
                    iseUtil = new IseUtil(mainActivity);
                }
                iseUtil.stopIse();
                break;
            case Constant.HANDLER_TAKE_PICTURE:
                JSONObject pictureObject = JSON.parseObject(msg.obj.toString());
                // Only isCrop equal to 1 enables cropping; a missing or any other value goes
                // straight to upload.
                boolean isPictureCrop = pictureObject.getIntValue("isCrop") == 1;
                EasyPhotos.createCamera(mainActivity, false)//参数说明：上下文，是否使用原始相机
                        .setFileProviderAuthority(mainActivity.getPackageName() + ".fileprovider")//参数说明：包名.fileprovider
                        .start(new SelectCallback() {
                            @Override
                            public void onResult(ArrayList<Photo> photos, boolean resultOriginal) {
                                // Compression and upload run on a new thread so the callback
                                // returns at once; only the first photo in the list is used.
                                new Thread(() -> {
                                    // The image is scaled to fit within 1920 by 2560 and written
                                    // as JPEG under a random name in FILE_PATH.
                                    File file = new CompressHelper.Builder(mainActivity)
                                            .setMaxHeight(2560f)
                                            .setMaxWidth(1920f)
                                            .setFileName(SystemUtil.getRandomStr())
                                            .setCompressFormat(Bitmap.CompressFormat.JPEG)
                                            .setDestinationDirectoryPath(Constant.FILE_PATH)
                                            .build()
                                            .compressToFile(new File(photos.get(0).path));
                                    if (isPictureCrop) {
                                        // With cropping, nothing is uploaded here; the cropped
                                        // result arrives later under request code 203.
                                        cropImage(file, Constant.ACTIVITY_REQUEST_TAKE_PICTURE_CROP);
                                    } else {
                                        OssUpload upload = new OssUpload(mainActivity);
                                        // The upload path and CDN URL are worked out before the
                                        // upload starts, so the {file_url} object is ready and is
                                        // sent only when onComplete fires.
                                        String uploadPath = upload.getUploadPath(file);
                                        String fileCdn = upload.getFileCdn(uploadPath);
                                        JSONObject takeObject = new JSONObject();
                                        takeObject.put("file_url", fileCdn);
                                        upload.asyncPutFile(file.getAbsolutePath(), uploadPath, new OssUpload.UploadListener() {
                                            @Override
                                            public void onComplete() {
                                                mainActivity.getmWebView().callHandler("takePictureResult", new Object[]{takeObject});

                                            }
                                        });
                                    }
                                }).start();
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                break;
            case Constant.HANDLER_OPEN_ALBUM:
                JSONObject albumObject = JSON.parseObject(msg.obj.toString());
                boolean isAlbumCrop = albumObject.getIntValue("isCrop") == 1;
                // The album opens without the puzzle and clean menus; its result follows the same
                // compress, then crop-or-upload path as the camera case.
                EasyPhotos.createAlbum(mainActivity, false, true, GlideEngine.getInstance())
                        .setPuzzleMenu(false)
                        .setCleanMenu(false)
                        .start(new SelectCallback() {
                            @Override
                            public void onResult(ArrayList<Photo> photos, boolean resultOriginal) {
                                new Thread(() -> {
                                    File file = new CompressHelper.Builder(mainActivity)
                                            .setMaxHeight(2560f)
                                            .setMaxWidth(1920f)
                                            .setFileName(SystemUtil.getRandomStr())
                                            .setCompressFormat(Bitmap.CompressFormat.JPEG)
                                            .setDestinationDirectoryPath(Constant.FILE_PATH)
                                            .build()
                                            .compressToFile(new File(photos.get(0).path));
                                    if (isAlbumCrop) {
                                        // An album crop reports under request code 202, which
                                        // tells it apart from the camera crop's 203.
                                        cropImage(file, Constant.ACTIVITY_REQUEST_ALBUM_CROP);
                                    } else {
                                        OssUpload upload = new OssUpload(mainActivity);
                                        String uploadPath = upload.getUploadPath(file);
                                        String fileCdn = upload.getFileCdn(uploadPath);
                                        JSONObject takeObject = new JSONObject();
                                        takeObject.put("file_url", fileCdn);
                                        upload.asyncPutFile(file.getAbsolutePath(), uploadPath, new OssUpload.UploadListener() {
                                            @Override
                                            public void onComplete() {
                                                mainActivity.getmWebView().callHandler("openAlbumResult", new Object[]{takeObject});

                                            }
                                        });
                                    }
                                }).start();
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                break;
            case Constant.HANDLER_BASE64:
                JSONObject base64Object = JSON.parseObject(msg.obj.toString());
                String content = base64Object.getString("content");
                // Unlike the camera and album cases, decoding and upload setup run directly in
                // handleMessage rather than on a new thread; the URL goes to base64Result.
                File imageFile = ImageUtil.convertString64ToImage(content);
                OssUpload upload = new OssUpload(mainActivity);
                String uploadPath = upload.getUploadPath(imageFile);
                String fileCdn = upload.getFileCdn(uploadPath);
                JSONObject takeObject = new JSONObject();
                takeObject.put("file_url", fileCdn);
                upload.asyncPutFile(imageFile.getAbsolutePath(), uploadPath, new OssUpload.UploadListener() {
                    @Override
                    public void onComplete() {
                        mainActivity.getmWebView().callHandler("base64Result", new Object[]{takeObject});

                    }
                });
                break;
            case Constant.HANDLER_SAVE_FILE:
                String saveMessage = msg.obj.toString();
                // Parsing and writing happen off the handler's thread; the JSON carries img as a
                // data URI, plus name and type that together form the file name.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonObject = JSON.parseObject(saveMessage);
                        // 图片64编码
                        String img64Encode = jsonObject.getString("img");
                        // 文件名称
                        String name = jsonObject.getString("name");
                        // 文件类型
                        String type = jsonObject.getString("type");
                        // 缓存指定图片路径
                        stringToBitmap(img64Encode, name, type);
                    }
                }).start();
                break;
            case Constant.HANDLER_DOWNAPK:
                JSONObject downObject = JSON.parseObject(msg.obj.toString());
                String downUrl = downObject.getString("down_url");
                // The APK gets a random name in FILE_PATH so repeated downloads do not share a
                // path.
                String apkPath = Constant.FILE_PATH + SystemUtil.getRandomStr() + ".apk";
                // Each progress value is forwarded to downResult; DownLoadUtils holds running
                // progress at 98, so 100 comes only from completion and triggers the install,
                // while -1 marks a failed download.
                DownLoadUtils.startDownload(downUrl, apkPath, "", (url, progress) -> {
                    JSONObject progressObject = new JSONObject();
                    progressObject.put("percent", progress);
                    mainActivity.getmWebView().callHandler("downResult", new Object[]{progressObject});
                    Logger.e("下载中" + progress);
                    if (progress == 100) {
                        SystemUtil.installApp(mainActivity, apkPath);
                    }
                });
                break;
            case Constant.HANDLER_TEL:
                JSONObject telObj = JSON.parseObject(msg.obj.toString());
                String phone = telObj.getString("phone");
                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // The number goes into a tel: URI for ACTION_DIAL, which opens the dialer
                    // without placing the call.
                    Uri data = Uri.parse("tel:" + phone);
                    intent.setData(data);
                    mainActivity.startActivity(intent);
                } catch (Exception e) {
                    // Any exception from starting the dialer, such as no app handling the intent,
                    // ends in a short toast instead of a crash.
                    Toast.makeText(mainActivity, "系统暂不支持", Toast.LENGTH_SHORT).show();
                }
                break;

            case Constant.HANDLER_OPEN_URL:
                JSONObject urlObject = JSON.parseObject(msg.obj.toString());
                String url = urlObject.getString("url");
                String title = urlObject.getString("title");
                // The page opens in MyWebviewActivity with url and title passed as intent extras.
                Intent intent = new Intent(mainActivity, MyWebviewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                mainActivity.startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Writes a base64 data URI to FILE_PATH as name.type, logging rather than throwing on any
     * failure.
     */
    public void stringToBitmap(String img64Encode, String fileName, String type) {
        try {
            // Only the second comma-separated part is decoded, as in data:image/png;base64,AAAA;
            // input with no comma throws ArrayIndexOutOfBoundsException, which is caught and
            // logged.
            String[] dataParts = img64Encode.split(",");
            //2.将base64字符串转化为byte数组
            byte[] bytes = Base64.decode(dataParts[1], Base64.DEFAULT);
            //4.创建文件
            File file = new File(Constant.FILE_PATH + fileName + "." + type);
            // Both paths are made canonical, so a name such as ../../x that resolves outside
            // FILE_PATH is logged and skipped before any file is opened.
            String basePath = new File(Constant.FILE_PATH).getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                Log.e("stringToBitmap", "保存失败===" + fileName + "." + type);
                return;
            }
            // This stream is closed through the buffered wrapper that the try-with-resources block
            // closes.
            FileOutputStream outputStream = new FileOutputStream(file);
            try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream)) {
                //5.将byte数组输入到文件中
                bufferedOutputStream.write(bytes);
            }
        } catch (Exception e) {
            Log.e("stringToBitmap", "保存失败===" + e);
            e.printStackTrace();
        }
    }

    ////--------------------------------------------------------------------------------------------录音监听
    private void initRecordMonitor() {
        // Each finished recording is renamed to a random .mp3 in its own directory, then uploaded,
        // and its CDN URL sent to recordResult.
        RecordManager.getInstance().setRecordResultListener(result -> {
            String mp3Name = SystemUtil.getRandomStr() + ".mp3";
            FileUtil.renameFile(result.getAbsolutePath(), mp3Name);
            // The file is rebuilt from FILE_PATH while renameFile keeps the original directory, so
            // this expects the recorder to write into FILE_PATH.
            File file = new File(Constant.FILE_PATH + mp3Name);
            OssUpload upload = new OssUpload(mainActivity);
            String uploadPath = upload.getUploadPath(file);
            String fileCdn = upload.getFileCdn(uploadPath);
            JSONObject takeObject = new JSONObject();
            takeObject.put("file_url", fileCdn);
            upload.asyncPutFile(file.getAbsolutePath(), uploadPath, new OssUpload.UploadListener() {
                @Override
                public void onComplete() {
                    mainActivity.getmWebView().callHandler("recordResult", new Object[]{takeObject});
                }
            });
        });
    }

    //剪切图片
    private void cropImage(File sourceFile, int requestCode) {
        //设置裁剪
        UCrop.Options options = new UCrop.Options();
        //隐藏底部工具
        options.setHideBottomControls(true);
        //设置可以任意缩放图片
        options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.ROTATE, UCropActivity.ALL);
        //设置修剪网格
        options.setShowCropGrid(false);
        //修改标题
        options.setToolbarTitle("");
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);
        // Output goes to a new random .png in FILE_PATH, matching the PNG compression format set
        // above.
        String newPath = Constant.FILE_PATH + SystemUtil.getRandomStr() + ".png";
        // The output path is stored under SP_CROP_IMAGE_PATH before the crop starts so it can be
        // read back when the crop result arrives.
        SPUtils.put(mainActivity, Constant.SP_CROP_IMAGE_PATH, newPath);
        UCrop uCrop = UCrop.of(Uri.fromFile(sourceFile), Uri.fromFile(new File(newPath)));
        uCrop.withOptions(options);

        //设置宽高比例
        uCrop.withAspectRatio(1, 1);
        ///设置剪切主页
        uCrop.start(mainActivity, requestCode);
    }

}
