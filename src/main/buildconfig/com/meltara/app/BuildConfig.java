package com.meltara.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("${buildconfig.debug}");
  public static final String APPLICATION_ID = "com.meltara.app";
  public static final String BUILD_TYPE = "${buildconfig.type}";
  public static final String VERSION_NAME = "${project.version}";
  public static final int VERSION_CODE = ${buildconfig.version.code};
  public static final String API_BASE_URL = "${api.base.url}";
}
