package com.meltara.app;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int meltara_icon = 2131034112;

    public static int ic_door_lock = 2131034140;

    public static int ic_notification = 2131034141;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131361793;

    public static int gcm_defaultSenderId = 2131361825;

    public static int google_api_key = 2131361826;

    public static int google_app_id = 2131361827;

    public static int google_crash_reporting_api_key = 2131361828;

    public static int google_storage_bucket = 2131361829;

    public static int project_id = 2131361891;
  }

  public static final class style {
    private style() {}

    public static int Theme_Meltara = 2131427338;
  }
}
