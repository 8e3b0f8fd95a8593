/*
 * Builds the interceptor used for local resources: one UrlAssetInterceptRule is filled with URL
 * markers and registered on a new LocalResourceInterceptor, with debug mode switched on.
 */
package com.kt.mobile.localresource;

import com.kt.mobile.R;
import com.kt.mobile.application.MyApplication;
import com.kt.mobile.utils.Constant;

/**
* 设置拦截规则
*/
public class Interceptor {
    public static LocalResourceInterceptor getLocalResInterceptor() {
        LocalResourceInterceptor.DEBUG = true;
        LocalResourceInterceptor localResourceInterceptor = new LocalResourceInterceptor();

        UrlAssetInterceptRule urlAssetInterceptRule = new UrlAssetInterceptRule();
        // The vue URL is added only when the is_local resource flag is true, while APP_MARK is
        // added in every case.
        if (MyApplication.getmInstance().getResources().getBoolean(R.bool.is_local))
            //使用本地会拦截掉vue的路径
            urlAssetInterceptRule.add(MyApplication.getmInstance().getString(R.string.vueUrl));
        urlAssetInterceptRule.add(Constant.APP_MARK);
        localResourceInterceptor.addRule(urlAssetInterceptRule);

        return localResourceInterceptor;
    }
}
