package com.syriria.snaprack.android;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int ic_snaprack_mark = 0x7f070082;
    public static int app_icon_round_image = 0x7f070052;
    public static int app_icon_round = 0x7f070051;
    public static int app_icon_image = 0x7f070050;
    public static int app_icon = 0x7f07004f;

    private drawable() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f0d0022;
    public static int google_app_id = 0x7f0d0064;
    public static int google_api_key = 0x7f0d0063;
    public static int gcm_defaultSenderId = 0x7f0d0062;
    public static int google_crash_reporting_api_key = 0x7f0d0065;
    public static int project_id = 0x7f0d0095;
    public static int google_storage_bucket = 0x7f0d0066;
    public static int default_web_client_id = 0x7f0d0050;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_SnapRackAndroid_Starting = 0x7f0e0118;
    public static int Theme_SnapRackAndroid = 0x7f0e0117;

    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules = 0x7f100000;
    public static int data_extraction_rules = 0x7f100001;

    private xml() {
    }
  }

  public static final class color {
    public static int snaprack_splash = 0x7f050060;

    private color() {
    }
  }
}
