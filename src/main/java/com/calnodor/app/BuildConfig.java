package com.calnodor.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.umoovy.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "0.7.2-prototype";
    public static final String CATALOG_URL = "https://api.catalog.example";
}
