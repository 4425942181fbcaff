package com.lansarel.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.lansarel.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1177;
    public static final String VERSION_NAME = "0.1.1177";
}
