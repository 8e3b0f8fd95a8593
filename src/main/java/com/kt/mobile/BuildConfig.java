package com.kt.mobile;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.kt.mobile.stu";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "stu";
    public static final int VERSION_CODE = 21;
    public static final String VERSION_NAME = "2.4.2";
}
