package com.obvolor.app.obvolor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final boolean RICH_LOGGING = true;
  public static final boolean DEBUG_SHARE_JSON = false;
  public static final boolean DEBUG_BYPASS_SERVER = false;
  public static final String APPLICATION_ID = "com.obvolor.app.obvolor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.8.3";
  // the API server's address: the system property obvolor.api.url, else the given address
  public static final String API_URL = System.getProperty("obvolor.api.url", "http://203.0.113.10:10010/");
  public static final boolean IS_SECURE = false;
}
