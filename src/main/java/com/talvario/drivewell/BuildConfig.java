package com.talvario.drivewell;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.talvario.enterprise.driveright";
    public static final String BUILD_TYPE = "prodRelease";
    public static final String FLAVOR = "acmedriveright";
    public static final int VERSION_CODE = 10346;
    public static final String VERSION_NAME = "acmedriveright-v1.0.0.0-10346-g71f7109-prod";
    public static final boolean BETA = false;
    public static final String PACKAGE_ROOT = "";
    public static final boolean USE_CRASHLYTICS = true;
    public static final boolean USE_STRICTMODE = false;
}
