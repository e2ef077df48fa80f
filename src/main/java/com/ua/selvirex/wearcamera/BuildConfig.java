package com.ua.selvirex.wearcamera;

/** Build constants (as the Android build writes them). */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ua.selvirex.wearcamera";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 621;
    public static final String VERSION_NAME = "6.2.1";
}
