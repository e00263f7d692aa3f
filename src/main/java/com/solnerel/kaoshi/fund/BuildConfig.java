package com.solnerel.kaoshi.fund;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.solnerel.kaoshi.fund";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "channel_hw";
    public static final int VERSION_CODE = 30;
    public static final String VERSION_NAME = "5.3";
}
