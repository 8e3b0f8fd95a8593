/*
 * Stand-in for XXPermissions (com.hjq.permissions), which no registry here serves: only the calls the app
 * makes. Permissions already granted answer at once; the others are asked of Android through the
 * activity's ActivityResultRegistry, and the user's answer comes back as onGranted or onDenied.
 */
package com.hjq.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class XXPermissions {
    private static IPermissionInterceptor sInterceptor;

    private final Activity mActivity;
    private final List<String> mPermissions = new ArrayList<>();

    private XXPermissions(Activity activity) {
        mActivity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public static void setInterceptor(IPermissionInterceptor interceptor) {
        sInterceptor = interceptor;
    }

    public XXPermissions permission(String permission) {
        mPermissions.add(permission);
        return this;
    }

    public XXPermissions permission(String[] permissions) {
        mPermissions.addAll(Arrays.asList(permissions));
        return this;
    }

    public void request(OnPermissionCallback callback) {
        for (String permission : mPermissions) {
            if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                IPermissionInterceptor interceptor = sInterceptor != null ? sInterceptor : new IPermissionInterceptor() {
                };
                interceptor.requestPermissions(mActivity, callback, mPermissions);
                return;
            }
        }
        callback.onGranted(mPermissions, true);
    }
}
