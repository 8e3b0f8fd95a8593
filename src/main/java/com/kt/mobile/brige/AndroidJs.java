/*
 * Connects a WebView page to native features: each @JavascriptInterface method takes one argument
 * from the page and either answers at once, stores state, or hands work to the shared BaseHandler
 * as a Message whose what code selects the action. Actions that need the camera, storage or
 * microphone first run an XXPermissions request, and only a fully granted result posts the
 * message; a denial opens the permission-settings dialog instead. The handler's main activity is
 * the single context for permissions, dialogs, toasts and preferences. Page data is mostly passed
 * on untouched as Message.obj, so parsing is left to the code that handles that what code.
 */
package com.kt.mobile.brige;

import android.app.Activity;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hjq.permissions.IPermissionInterceptor;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.kt.mobile.BuildConfig;
import com.kt.mobile.application.MyApplication;
import com.kt.mobile.utils.BaseHandler;
import com.kt.mobile.utils.Constant;
import com.kt.mobile.utils.HintDialogUtil;
import com.kt.mobile.utils.PermissionSetDialogUtil;
import com.kt.mobile.utils.SPUtils;
import com.kt.mobile.utils.SystemUtil;
import com.orhanobut.logger.Logger;

import java.util.List;
import java.util.Map;

/*
 * Android与JS交互
 * */
public class AndroidJs {
    /**
     * The single link to the native side: it supplies the main activity and receives every posted
     * Message. It is set once in the constructor and never replaced.
     */
    private BaseHandler mHandler;

    public AndroidJs(BaseHandler handler) {
        mHandler = handler;
    }

    /**
     * The argument is ignored; the method only signals the handler with HANDLER_CLOSEWEL and sends
     * no payload.
     */
    @JavascriptInterface
    public void closeWel(Object object) {
        mHandler.sendEmptyMessage(Constant.HANDLER_CLOSEWEL);
    }

    /**
     * Requests the camera, and posts HANDLER_SCAN_CODE only when every requested permission is
     * granted; the scan itself happens wherever the handler processes that code.
     */
    @JavascriptInterface
    public void scanCode(Object object) {
        XXPermissions xxPermissions = XXPermissions.with(mHandler.getMainActivity());

        // The interceptor is set through a static method, so it applies to the next request from
        // anywhere. Each permission method installs its own interceptor before requesting, so the
        // explanation dialog matches the permissions being asked for.
        XXPermissions.setInterceptor(new IPermissionInterceptor() {
            @Override
            public void requestPermissions(Activity activity, OnPermissionCallback callback, List<String> permissions) {
                // Calling the default implementation first keeps the library's normal request
                // going, so the hint dialog appears alongside the system prompt rather than
                // replacing it.
                IPermissionInterceptor.super.requestPermissions(activity, callback, permissions);
                HintDialogUtil.getInstance(mHandler.getMainActivity()).showHintDialog(
                        "申请相机权限说明", "相机权限用于扫描二维码");
            }
        });

        // The callbacks arrive after the user answers, so this method returns to the page before
        // any result is known; the outcome shows only through the message that is or is not
        // posted.
        xxPermissions.permission(Permission.CAMERA)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // A partial grant (all false) only logs, and nothing is posted to the
                        // handler.
                        if (all) {
                            Logger.e("全部权限获取成功");
                            mHandler.sendEmptyMessage(Constant.HANDLER_SCAN_CODE);
                        } else {
                            Logger.e("部分权限获取异常");
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            Logger.e("被永久拒绝授权");
                        } else {
                            Logger.e("权限获取失败");
                        }
                        // Shown on both temporary and permanent denial, so the user is pointed to
                        // the permission settings either way.
                        PermissionSetDialogUtil.getInstance(mHandler.getMainActivity()).showDialog();
                    }
                });
    }

    /**
     * The argument's toString is parsed as a JSON object and passed to the application instance's
     * setter; text that is not valid JSON makes fastjson throw here.
     */
    @JavascriptInterface
    public void setUploadToken(Object object) {
        MyApplication.getmInstance().setOssTokenObject(JSONObject.parseObject(object.toString()));
    }

    @JavascriptInterface
    public void startRecord(Object object) {
        XXPermissions xxPermissions = XXPermissions.with(mHandler.getMainActivity());

        XXPermissions.setInterceptor(new IPermissionInterceptor() {
            @Override
            public void requestPermissions(Activity activity, OnPermissionCallback callback, List<String> permissions) {
                IPermissionInterceptor.super.requestPermissions(activity, callback, permissions);
                HintDialogUtil.getInstance(mHandler.getMainActivity()).showHintDialog(
                        "申请麦克风和文件权限说明", "麦克风权限用于录音，文件权限用于保存和获取录音文件");
            }
        });

        // The storage group and RECORD_AUDIO are requested together, so all of them must be
        // granted before HANDLER_RECORD_START is sent; the page's argument is not forwarded.
        xxPermissions.permission(Permission.Group.STORAGE).permission(Permission.RECORD_AUDIO)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            Logger.e("全部权限获取成功");
                            mHandler.sendEmptyMessage(Constant.HANDLER_RECORD_START);
                        } else {
                            Logger.e("部分权限获取异常");
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            Logger.e("被永久拒绝授权");
                        } else {
                            Logger.e("权限获取失败");
                        }
                        PermissionSetDialogUtil.getInstance(mHandler.getMainActivity()).showDialog();
                    }
                });
    }

    /**
     * Unlike startRecord, there is no permission step: HANDLER_RECORD_STOP is posted every time
     * this is called.
     */
    @JavascriptInterface
    public void stopRecord(Object object) {
        mHandler.sendEmptyMessage(Constant.HANDLER_RECORD_STOP);
    }

    @JavascriptInterface
    public void startEvaluation(Object object) {
        // initXf runs before the permission request and independently of it, so it also happens
        // when permissions are then denied.
        mHandler.getMainActivity().initXf();
        XXPermissions xxPermissions = XXPermissions.with(mHandler.getMainActivity());

        XXPermissions.setInterceptor(new IPermissionInterceptor() {
            @Override
            public void requestPermissions(Activity activity, OnPermissionCallback callback, List<String> permissions) {
                IPermissionInterceptor.super.requestPermissions(activity, callback, permissions);
                HintDialogUtil.getInstance(mHandler.getMainActivity()).showHintDialog(
                        "申请麦克风和文件权限说明", "麦克风权限用于录音，文件权限用于保存和获取录音文件");
            }
        });

        xxPermissions.permission(Permission.Group.STORAGE).permission(Permission.RECORD_AUDIO)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            Logger.e("全部权限获取成功");
                            Message message = new Message();
                            message.what = Constant.HANDLER_EVALUATION_START;
                            // The page's argument travels unchanged as Message.obj to the
                            // HANDLER_EVALUATION_START case. The anonymous callback can read
                            // object because the parameter is effectively final.
                            message.obj = object;
                            mHandler.sendMessage(message);
                        } else {
                            Logger.e("部分权限获取异常");
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            Logger.e("被永久拒绝授权");
                        } else {
                            Logger.e("权限获取失败");
                        }
                        PermissionSetDialogUtil.getInstance(mHandler.getMainActivity()).showDialog();
                    }
                });
    }

    @JavascriptInterface
    public void stopEvaluation(Object object) {
        mHandler.sendEmptyMessage(Constant.HANDLER_EVALUATION_STOP);
    }

    @JavascriptInterface
    public void takePicture(Object object) {
        XXPermissions xxPermissions = XXPermissions.with(mHandler.getMainActivity());

        XXPermissions.setInterceptor(new IPermissionInterceptor() {
            @Override
            public void requestPermissions(Activity activity, OnPermissionCallback callback, List<String> permissions) {
                IPermissionInterceptor.super.requestPermissions(activity, callback, permissions);
                HintDialogUtil.getInstance(mHandler.getMainActivity()).showHintDialog(
                        "申请相机和文件权限说明", "相机权限用于拍照，文件权限用于保存和获取照片文件");
            }
        });

        // Camera and the storage group are asked for in one request; all must be granted before
        // HANDLER_TAKE_PICTURE is posted with the page's argument.
        xxPermissions.permission(Permission.CAMERA).permission(Permission.Group.STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            Logger.e("全部权限获取成功");
                            Message message = new Message();
                            message.what = Constant.HANDLER_TAKE_PICTURE;
                            message.obj = object;
                            mHandler.sendMessage(message);
                        } else {
                            Logger.e("部分权限获取异常");
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            Logger.e("被永久拒绝授权");
                        } else {
                            Logger.e("权限获取失败");
                        }
                        PermissionSetDialogUtil.getInstance(mHandler.getMainActivity()).showDialog();
                    }
                });
    }

    @JavascriptInterface
    public void openAlbum(Object object) {
        XXPermissions xxPermissions = XXPermissions.with(mHandler.getMainActivity());

        XXPermissions.setInterceptor(new IPermissionInterceptor() {
            @Override
            public void requestPermissions(Activity activity, OnPermissionCallback callback, List<String> permissions) {
                IPermissionInterceptor.super.requestPermissions(activity, callback, permissions);
                HintDialogUtil.getInstance(mHandler.getMainActivity()).showHintDialog(
                        "申请文件权限说明", "文件权限用于保存和获取相册文件");
            }
        });

        // Storage only; a full grant posts HANDLER_OPEN_ALBUM with the raw argument, and a partial
        // grant only logs.
        xxPermissions.permission(Permission.Group.STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            Logger.e("全部权限获取成功");
                            Message message = new Message();
                            message.what = Constant.HANDLER_OPEN_ALBUM;
                            message.obj = object;
                            mHandler.sendMessage(message);
                        } else {
                            Logger.e("部分权限获取异常");
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            Logger.e("被永久拒绝授权");
                        } else {
                            Logger.e("权限获取失败");
                        }
                        PermissionSetDialogUtil.getInstance(mHandler.getMainActivity()).showDialog();
                    }
                });
    }

    /**
     * There is no permission step; the raw argument is forwarded under HANDLER_BASE64 for the
     * handler to interpret.
     */
    @JavascriptInterface
    public void handlerBase64(Object object) {
        Message message = new Message();
        message.what = Constant.HANDLER_BASE64;
        message.obj = object;
        mHandler.sendMessage(message);
    }

    /**
     * Builds a fresh object on each call from the device name, the build's version code and name,
     * and the status bar height; the argument is ignored.
     */
    @JavascriptInterface
    public JSONObject getDeviceInfo(Object object) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("deviceName", SystemUtil.getDeviceName());
        jsonObject.put("versionCode", BuildConfig.VERSION_CODE);
        jsonObject.put("versionName", BuildConfig.VERSION_NAME);
        jsonObject.put("statusBarHeight", SystemUtil.getStatusBarHeight());
        return jsonObject;
    }

    /*
     * 下载apk
     * */
    @JavascriptInterface
    public void downApk(Object object) {
        // The storage permission gates the download. On a full grant HANDLER_DOWNAPK is posted
        // with the page's argument; otherwise nothing is started from here.
        XXPermissions xxPermissions = XXPermissions.with(mHandler.getMainActivity());

        XXPermissions.setInterceptor(new IPermissionInterceptor() {
            @Override
            public void requestPermissions(Activity activity, OnPermissionCallback callback, List<String> permissions) {
                IPermissionInterceptor.super.requestPermissions(activity, callback, permissions);
                HintDialogUtil.getInstance(mHandler.getMainActivity()).showHintDialog(
                        "申请文件权限说明", "文件权限用于保存和获取文件");
            }
        });

        xxPermissions.permission(Permission.Group.STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            Logger.e("全部权限获取成功");
                            //下载APK文件
                            Message message = new Message();
                            message.what = Constant.HANDLER_DOWNAPK;
                            message.obj = object;
                            mHandler.sendMessage(message);
                        } else {
                            Logger.e("部分权限获取异常");
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            Logger.e("被永久拒绝授权");
                        } else {
                            Logger.e("权限获取失败");
                        }
                        PermissionSetDialogUtil.getInstance(mHandler.getMainActivity()).showDialog();
                    }
                });
    }

    /**
     * Forwarded without a permission check, so whatever the page passes reaches the HANDLER_TEL
     * case as Message.obj.
     */
    @JavascriptInterface
    public void tel(Object object) {
        Message message = new Message();
        message.what = Constant.HANDLER_TEL;
        message.obj = object;
        mHandler.sendMessage(message);
    }

    /**
     * Starts at 0, so the first exitApp call always takes the toast branch, because the current
     * time is far beyond 2000 ms.
     */
    private long lastBackTime;//上一次点击返回键的时间戳

    @JavascriptInterface
    public void exitApp(Object object) {
        // Two calls within 2000 ms exit the app. For example, a call at t=10000 shows the toast
        // and records 10000. A call at t=11500 gives 1500, which is not over 2000, so the app
        // exits. A call at t=12500 would instead give 2500, show the toast again and restart the
        // window. A gap of exactly 2000 also exits.
        if (System.currentTimeMillis() - lastBackTime > 2000) {
            Toast.makeText(mHandler.getMainActivity(),"再按一次退出程序",Toast.LENGTH_SHORT).show();
            lastBackTime = System.currentTimeMillis();
        } else {
            // finish closes the activity, and System.exit(0) then ends the whole process.
            mHandler.getMainActivity().finish();
            System.exit(0);
        }
    }

    /**
     * Performs the same shutdown as the second call of exitApp, but with no confirmation step.
     */
    @JavascriptInterface
    public void finishApp(Object object){
        mHandler.getMainActivity().finish();
        System.exit(0);
    }

    @JavascriptInterface
    public void setLocal(Object object){
        // Page-local storage is kept in preferences as one JSON string under H5_LOCAL. The default
        // "{}" means a first call starts from an empty object.
        JSONObject localObject= JSONObject.parseObject((String) SPUtils.get(mHandler.getMainActivity(),Constant.H5_LOCAL,"{}"));
        JSONObject changeObject= JSON.parseObject(object.toString());
        // An empty object from the page means clear everything: passing {} removes all stored
        // keys.
        if(changeObject.isEmpty()){
            localObject.clear();
        }else {
            // Otherwise this is a shallow merge: keys in the change overwrite stored ones and the
            // other stored keys are kept. For example, stored {"a":0,"b":2} with change {"a":1}
            // becomes {"a":1,"b":2}.
            for (Map.Entry<String, Object> entry : changeObject.entrySet()){
                localObject.put(entry.getKey(),entry.getValue());
            }
        }
        // The whole merged object is written back as a string, replacing the previous value.
        SPUtils.put(mHandler.getMainActivity(),Constant.H5_LOCAL,localObject.toString());
    }

    /**
     * Reads the same H5_LOCAL string that setLocal writes and parses it afresh on each call; the
     * argument is ignored.
     */
    @JavascriptInterface
    public JSONObject getLocal(Object object){
        return JSONObject.parseObject((String) SPUtils.get(mHandler.getMainActivity(),Constant.H5_LOCAL,"{}"));
    }

    @JavascriptInterface
    public void setStatusBar(Object object){
        // Expects a JSON object with a "color" string. getString yields null when the key is
        // absent, and that null is passed on to the activity.
        JSONObject jsonObject= JSON.parseObject(object.toString());
        mHandler.getMainActivity().setStatusBarUtil(jsonObject.getString("color"));
    }

    /**
     * Hides the soft keyboard for the main activity's WebView; the argument is ignored.
     */
    @JavascriptInterface
    public void closeBoard(Object object){
        SystemUtil.closeKeyBoard(mHandler.getMainActivity().getmWebView());
    }

    /**
     * Forwards the argument under HANDLER_OPEN_URL without inspecting it; the handler decides how
     * to read it.
     */
    @JavascriptInterface
    public void openWebview(Object object){
        Message message = new Message();
        message.what = Constant.HANDLER_OPEN_URL;
        message.obj = object;
        mHandler.sendMessage(message);
    }

    @JavascriptInterface
    public void saveFile(Object object){
        XXPermissions xxPermissions = XXPermissions.with(mHandler.getMainActivity());

        XXPermissions.setInterceptor(new IPermissionInterceptor() {
            @Override
            public void requestPermissions(Activity activity, OnPermissionCallback callback, List<String> permissions) {
                IPermissionInterceptor.super.requestPermissions(activity, callback, permissions);
                HintDialogUtil.getInstance(mHandler.getMainActivity()).showHintDialog(
                        "申请文件权限说明", "文件权限用于保存和获取文件");
            }
        });

        // Storage group only; a full grant posts HANDLER_SAVE_FILE with the raw argument, and a
        // partial grant only logs.
        xxPermissions.permission(Permission.Group.STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            Logger.e("全部权限获取成功");
                            Message message = new Message();
                            message.what = Constant.HANDLER_SAVE_FILE;
                            message.obj = object;
                            mHandler.sendMessage(message);
                        } else {
                            Logger.e("部分权限获取异常");
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            Logger.e("被永久拒绝授权");
                        } else {
                            Logger.e("权限获取失败");
                        }
                        PermissionSetDialogUtil.getInstance(mHandler.getMainActivity()).showDialog();
                    }
                });
    }
}
