/*
 * Starts the app and hosts the main web page. onCreate sets a white status bar, starts the X5 web
 * engine and UMeng, finds the views and builds the BaseHandler, then creates a DWebView bridged
 * through AndroidJs inside flRoot, so initView must run before initWebView. The page address comes
 * from the vueUrl string resource when is_local is true, otherwise from a dialog whose last entry
 * is kept in SPUtils. Back presses and the results of scanning, photo and album activities are
 * passed to the page through callHandler.
 */
package com.kt.mobile.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.iflytek.cloud.SpeechUtility;
import com.kt.mobile.R;
import com.kt.mobile.brige.AndroidJs;
import com.kt.mobile.brige.dsbridge.DWebView;
import com.kt.mobile.utils.BaseHandler;
import com.kt.mobile.utils.Constant;
import com.kt.mobile.utils.OssUpload;
import com.kt.mobile.utils.SPUtils;
import com.kt.mobile.utils.WebViewUtil;
import com.leaf.library.StatusBarUtil;
import com.orhanobut.logger.Logger;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.util.List;

/**
 * 启动页
 *
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set in initWebView, so it stays null until onCreate has finished; onBackPressed and
     * onActivityResult depend on that.
     */
    private DWebView mWebView;

    /**
     * Welcome image left over the page until hideWelcomeImg hides it.
     */
    private ImageView ivWel;
    private FrameLayout flRoot;

    /**
     * Handed to AndroidJs so calls from the page can reach this activity; it must be created
     * before initWebView runs.
     */
    private BaseHandler mHandler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The empty string picks the default colour chosen in setStatusBarUtil.
        setStatusBarUtil("");
        setContentView(R.layout.activity_main);

        //x5内核加载
        initX5();
        initUMeng();
        initView();
        initWebView();
    }

    private void initUMeng() {
        // The same umeng_key string resource is passed to both preInit and init, and preInit runs
        // first.
        UMConfigure.preInit(this, getString(R.string.umeng_key), "");
        UMConfigure.init(this, getString(R.string.umeng_key), "Umeng", UMConfigure.DEVICE_TYPE_PHONE, "");
    }


    private void initX5() {

        // Lets the X5 core be downloaded over mobile data as well as over Wi-Fi.
        QbSdk.setDownloadWithoutWifi(true);
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean x5Loaded) {
                // x5內核初始化完成的回调，为true表示x5内核加载成功，否则表示x5内核加载失败，会自动切换到系统内核。
                Logger.d("开启TBS===X5加速成功");
            }

            @Override
            public void onCoreInitFinished() {
                Logger.d("开启TBS===X5加速失败");
            }
        };
        //x5内核初始化接口
        QbSdk.initX5Environment(getApplicationContext(), cb);
    }

    //讯飞语音
    public void initXf(){
        // The utility is created only once; later calls find the existing one and do nothing.
        if (SpeechUtility.getUtility() == null) {
            SpeechUtility.createUtility(MainActivity.this, "appid=YOUR_XF_APPID");
        }
    }

    public FrameLayout getFlRoot() {
        return flRoot;
    }

    /**
     * 设置状态栏颜色，传入空字符串时使用默认颜色
     */
    public void setStatusBarUtil(String color) {
        // Posted to the UI thread so this method can be called from any thread.
        runOnUiThread(() -> {
            // An empty string gives Color.WHITE on M and later and the fixed hex colour below M.
            // Any other value must be a format Color.parseColor accepts, or it throws
            // IllegalArgumentException; null throws at equals.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StatusBarUtil.setColor(MainActivity.this, color.equals("") ? Color.WHITE : Color.parseColor(color));
            } else {
                StatusBarUtil.setColor(MainActivity.this, Color.parseColor(color.equals("") ? "#d1d1d1" : color));
            }
            StatusBarUtil.setDarkMode(MainActivity.this);
        });
    }

    @Override
    public void onBackPressed() {
        // super is never called, so the activity does not finish here; the page's onBackPressed
        // handler decides what happens.
        this.getmWebView().callHandler("onBackPressed", new Object[0]);
    }

    private void initView() {
        ivWel = findViewById(R.id.iv_wel);
        flRoot = findViewById(R.id.fl_root);

        mHandler = new BaseHandler(MainActivity.this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results without an Intent are ignored, but super still runs below.
        if (resultCode == RESULT_OK && data != null) {
            // The scan carries the scanner's "SCAN_RESULT" text back to the page as {"result": ...}.
            if (requestCode == Constant.ACTIVITY_REQUEST_CODE_SCAN) {
                //扫描二维码返回
                JSONObject scanObject = new JSONObject();
                scanObject.put("result", data.getStringExtra("SCAN_RESULT"));
                mWebView.callHandler("scanResult", new Object[]{scanObject});
            } else if (requestCode == Constant.ACTIVITY_REQUEST_TAKE_PICTURE_CROP || requestCode == Constant.ACTIVITY_REQUEST_ALBUM_CROP) {
                // The image path is read from the one stored under SP_CROP_IMAGE_PATH before the
                // camera or album was opened. If none is stored, it is the empty string.
                String sourcePath = (String) SPUtils.get(this, Constant.SP_CROP_IMAGE_PATH, "");

                // The upload path is derived from the source file, and the CDN address is computed
                // from it before the upload starts, so the address sent to the page is known in
                // advance.
                OssUpload upload = new OssUpload(this);
                String uploadPath = upload.getUploadPath(new File(sourcePath));
                String fileCdn = upload.getFileCdn(uploadPath);

                JSONObject takeObject = new JSONObject();
                takeObject.put("file_url", fileCdn);

                //拍照或相册选图返回，上传完成后通知网页
                upload.asyncPutFile(sourcePath, uploadPath, new OssUpload.UploadListener() {
                    // The page is told only from onComplete, once the upload has finished.
                    @Override
                    public void onComplete() {
                        // The photo's crop reports a photo and the album's crop an album pick. Both
                        // send the same {"file_url": ...} object.
                        if (requestCode == Constant.ACTIVITY_REQUEST_TAKE_PICTURE_CROP) {
                            mWebView.callHandler("takePictureResult", new Object[]{takeObject});
                        } else {
                            mWebView.callHandler("openAlbumResult", new Object[]{takeObject});
                        }
                    }
                });
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initWebView() {
        // The file directory, with its parents, is created before the WebView exists.
        checkDir();

        // AndroidJs gets mHandler, which initView has already set. The third argument is true here
        // and false in MyWebviewActivity.
        mWebView = WebViewUtil.init(this, new AndroidJs(mHandler), true);

        flRoot.addView(mWebView);
        // When true, loadVueUrl("") opens index.html under the vueUrl resource; when false, the
        // user is asked for an address.
        if (this.getResources().getBoolean(R.bool.is_local)) {
            this.loadVueUrl("");
        } else {
            this.inputApiPath();
        }
    }

    /**
     * 检测目录
     */
    private void checkDir() {
        // The result of mkdirs is not checked.
        File dirImage = new File(Constant.FILE_PATH);
        if (!dirImage.exists()) {
            dirImage.mkdirs();
        }
    }

    /**
     * 加载vue网站
     */
    private void loadVueUrl(String url) {
        // The empty string loads the vueUrl resource with "/index.html" appended; any other string
        // is loaded exactly as given.
        if(url.equals("")){
            this.mWebView.loadUrl(this.getString(R.string.vueUrl)+"/index.html");
        }else{
            this.mWebView.loadUrl(url);
        }
    }

    public void hideWelcomeImg() {
        // Hiding is scheduled only while the image is visible, so a second call within the two
        // seconds posts one more hide with the same effect.
        if (ivWel.getVisibility() == View.VISIBLE) {
            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // thread that has one; the image hides after 2000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ivWel.setVisibility(View.GONE);
                }
            }, 2000);
        }
    }

    /**
     * 动态权限申请
     */
    private void rquestPermissions() {
        // Storage, camera and microphone are requested together, and the callbacks only log the
        // outcome.
        XXPermissions.with(this)
                // 申请多个权限
                .permission(Permission.Group.STORAGE)
                .permission(Manifest.permission.CAMERA)
                .permission(Manifest.permission.RECORD_AUDIO)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // all is true only when every requested permission was granted.
                        if (all) {
                            Logger.e("全部权限获取成功");
                        } else {
                            Logger.e("部分权限获取异常");
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        // never is true when permission was permanently denied, so asking again
                        // will not show a prompt.
                        if (never) {
                            Logger.e("被永久拒绝授权");

                        } else {
                            Logger.e("权限获取失败");
                        }
                    }
                });

    }


    public DWebView getmWebView() {
        return mWebView;
    }

    public void inputApiPath() {
        final EditText et = new EditText(this);
        // Pre-filled with the last saved address, or with the vueUrl resource when none is saved.
        et.setText((String)SPUtils.get(this, Constant.SP_TAKE_VUE_URL, this.getString(R.string.vueUrl)));
        new AlertDialog.Builder(this).setTitle("vue地址")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(et)
                .setPositiveButton("确定", (dialog, which) -> {
                    // Saved before loading so the next launch pre-fills it; empty text makes
                    // loadVueUrl open the default index page.
                    SPUtils.put(this, Constant.SP_TAKE_VUE_URL, et.getText().toString());
                    this.loadVueUrl(et.getText().toString());
                }).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The web view is destroyed through WebViewUtil first and then taken out of flRoot.
        WebViewUtil.destory(mWebView);
        flRoot.removeView(mWebView);
    }
}
