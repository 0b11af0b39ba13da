package com.meltara.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.meltara.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.3.1";
  public static final int VERSION_CODE = 4;
  public static final String API_BASE_URL = "https://app-backend.example/api/v1/";
}
