/*
 * Lazily creates one shared image engine for the photo picker. getInstance is synchronized, so
 * concurrent first calls still build only one.
 */
package com.kt.mobile.utils;

import com.huantansheng.easyphotos.engine.ImageEngine;

/**
 * 相册的图片加载引擎
 */
public class GlideEngine implements ImageEngine {
    private static GlideEngine instance;

    public static synchronized GlideEngine getInstance() {
        if (instance == null) {
            instance = new GlideEngine();
        }
        return instance;
    }
}
