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
        LocalResourceInterceptor mLocalResourceInterceptor = new LocalResourceInterceptor();

        UrlAssetInterceptRule mUrlAssetInterceptRule = new UrlAssetInterceptRule();
        if (MyApplication.getmInstance().getResources().getBoolean(R.bool.is_local))
            //使用本地会拦截掉vue的路径
            mUrlAssetInterceptRule.add(MyApplication.getmInstance().getString(R.string.vueUrl));
        mUrlAssetInterceptRule.add(Constant.APP_MARK);
        mLocalResourceInterceptor.addRule(mUrlAssetInterceptRule);

        return mLocalResourceInterceptor;
    }
}
