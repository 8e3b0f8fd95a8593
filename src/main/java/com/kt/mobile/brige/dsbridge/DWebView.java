/*
 * Adds a two-way JSON call channel to an X5 web view. The page calls the one object injected as
 * _dsbridge. Its call method splits the name at the last dot into a namespace and a method, finds
 * the object registered under that namespace, and reflects on its public one-argument Object
 * method marked @JavascriptInterface. callHandler goes the other way: it wraps a method name, a
 * rising callback id and JSON-encoded arguments into a script posted to the main thread.
 */
package com.kt.mobile.brige.dsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.orhanobut.logger.Logger;
import com.tencent.smtt.sdk.WebView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * 支持dsbridge(3.x)的X5 WebView：网页通过注入的_dsbridge调用原生方法，原生通过callHandler调用网页注册的方法
 */
public class DWebView extends WebView {
    private final Map<String, Object> javaScriptNamespaceInterfaces = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Incremented before use, so the first id sent is 1.
     */
    private int callID = 0;

    public DWebView(Context context) {
        super(context);
        super.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public String call(String methodName, String argStr) {
                return DWebView.this.call(methodName, argStr);
            }
        }, "_dsbridge");
    }

    /**
     * 把对象中带@JavascriptInterface的方法提供给网页，namespace为空时直接用方法名调用
     */
    public void addJavascriptObject(Object object, String namespace) {
        if (object != null) {
            // A null namespace is stored under the empty key, the same key call uses for names
            // without a dot. A second object on one namespace replaces the first.
            javaScriptNamespaceInterfaces.put(namespace == null ? "" : namespace, object);
        }
    }

    /**
     * 网页调用原生方法，参数为{"data": ...}，返回{"code": 0, "data": 返回值}，找不到方法时code为-1
     */
    private String call(String methodName, String argStr) {
        JSONObject ret = new JSONObject();
        ret.put("code", -1);
        // Example: "media.scan" gives namespace "media" and method "scan". Plain "scan" has dot
        // -1, so the namespace is "" and substring(dot + 1) keeps the whole name.
        int dot = methodName.lastIndexOf('.');
        Object target = javaScriptNamespaceInterfaces.get(dot < 0 ? "" : methodName.substring(0, dot));
        try {
            // Only a public method with exactly one Object parameter matches. Any failed lookup or
            // invocation, including no object for the namespace, is logged and leaves code at -1.
            Method method = target.getClass().getMethod(methodName.substring(dot + 1), Object.class);
            if (method.isAnnotationPresent(JavascriptInterface.class)) {
                JSONObject arg = JSON.parseObject(argStr);
                ret.put("data", method.invoke(target, arg == null ? null : arg.get("data")));
                ret.put("code", 0);
            }
        } catch (Exception e) {
            Logger.e("js调用原生方法失败===" + methodName + " " + e);
        }
        return ret.toJSONString();
    }

    /**
     * 在主线程调用网页注册的方法
     */
    public void callHandler(String method, Object[] args) {
        JSONObject info = new JSONObject();
        info.put("method", method);
        info.put("callbackId", ++callID);
        // data is itself a JSON string of the array, so it travels as a string inside info.
        info.put("data", JSON.toJSONString(args));
        String script = "window._handleMessageFromNative(" + info.toJSONString() + ")";
        // evaluateJavascript is run on the main looper, so the script runs after callHandler
        // returns.
        mainHandler.post(() -> evaluateJavascript(script, null));
    }
}
