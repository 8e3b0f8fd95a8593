package com.kt.mobile.activity;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * 扫码页面，扫描结果以"SCAN_RESULT"返回
 */
public class ScanCodeActivity extends CaptureActivity {
}
