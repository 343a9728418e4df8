package com.velrebex.core;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.velrebex.agent";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "agent";
    public static final int VERSION_CODE = 304021726;
    public static final String VERSION_NAME = "3.8.132";
    public static final String BRAND = "AGENT";
    public static final boolean COMPANY_REQUIRED = false;
    public static final boolean JOIN_ENABLED = true;
    public static final boolean SIGN_UP_ENABLED = true;
    public static final boolean AVATAR_ENABLED = true;
    public static final boolean MYINFO_ENABLED = true;
    public static final boolean EXTERNAL_LOGIN = false;
}
