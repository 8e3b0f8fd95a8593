/*
 * Holds shared keys, request codes, message codes and storage paths.
 */
package com.kt.mobile.utils;

import com.kt.mobile.application.MyApplication;

public class Constant {
    public final static String H5_LOCAL = "H5_LOCAL";
    /**
     * Request codes 201 to 203 let the activity's result handling tell scan, album crop and camera
     * crop apart.
     */
    public final static int ACTIVITY_REQUEST_CODE_SCAN = 201;
    public final static int ACTIVITY_REQUEST_ALBUM_CROP = 202;
    public final static int ACTIVITY_REQUEST_TAKE_PICTURE_CROP = 203;
    public final static String APP_MARK = "kt_mobile";
    public final static String SP_CROP_IMAGE_PATH = "SP_CROP_IMAGE_PATH";
    public final static String SP_TAKE_VUE_URL = "SP_TAKE_VUE_URL";
    /**
     * Message codes used as msg.what in BaseHandler's switch; as case labels they must stay
     * distinct or the switch does not compile.
     */
    public final static int HANDLER_CLOSEWEL = 100;
    public final static int HANDLER_SCAN_CODE = 101;
    public final static int HANDLER_RECORD_START = 102;
    public final static int HANDLER_RECORD_STOP = 103;
    public final static int HANDLER_EVALUATION_START = 104;
    public final static int HANDLER_EVALUATION_STOP = 105;
    public final static int HANDLER_TAKE_PICTURE = 106;
    public final static int HANDLER_OPEN_ALBUM = 107;
    public final static int HANDLER_BASE64 = 108;
    public final static int HANDLER_DOWNAPK = 109;
    public final static int HANDLER_TEL = 110;
    public final static int HANDLER_OPEN_URL = 210;
    public final static int HANDLER_SAVE_FILE = 220;
    /**
     * Computed once at class initialization, so the application instance must exist before SD_PATH
     * or FILE_PATH is first read.
     */
    public final static String SD_PATH = FileUtil.getSDPath(MyApplication.getmInstance().getApplicationContext());
    /**
     * Ends with a slash so file names can be appended directly, as in SD_PATH + /kt_mobile/file/ +
     * name.png.
     */
    public final static String FILE_PATH =  SD_PATH + "/" + APP_MARK + "/file/";
}
