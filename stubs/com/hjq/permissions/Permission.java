/* Stand-in for XXPermissions (com.hjq.permissions): see XXPermissions. */
package com.hjq.permissions;

import android.Manifest;

/**
 * Holds only these values; the library's class defines many more permissions.
 */
public final class Permission {
    public static final String CAMERA = Manifest.permission.CAMERA;
    public static final String RECORD_AUDIO = Manifest.permission.RECORD_AUDIO;

    public static final class Group {
        public static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }
}
