package com.example;

public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int black = 2131099682;
    public static int purple_200 = 2131099740;
    public static int purple_500 = 2131099741;
    public static int purple_700 = 2131099742;
    public static int teal_200 = 2131099755;
    public static int teal_700 = 2131099756;
    public static int white = 2131099761;
  }
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background = 2131230843;
    public static int ic_launcher_foreground = 2131230844;
    public static int ic_notification_bell = 2131230845;
    public static int vivex_logo = 2131230864;
  }
  public static final class font {
    private font() {}
    public static int jetbrains_mono = 2131296256;
    public static int plus_jakarta_sans = 2131296257;
    public static int space_grotesk = 2131296258;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_round = 2131623937;
  }
  public static final class string {
    private string() {}
    public static int app_name = 2131755038;
    public static int cd_hero_banner = 2131755046;
    public static int default_web_client_id = 2131755072;
    public static int firestore_database_id = 2131755084;
    public static int gcm_defaultSenderId = 2131755085;
    public static int google_api_key = 2131755089;
    public static int google_app_id = 2131755090;
    public static int google_crash_reporting_api_key = 2131755091;
    public static int google_storage_bucket = 2131755092;
    public static int owner_notif_channel_desc = 2131755154;
    public static int owner_notif_channel_name = 2131755155;
    public static int project_id = 2131755156;
    public static int server_limit_exit_button = 2131755161;
    public static int server_limit_message = 2131755162;
    public static int server_limit_subtext = 2131755163;
    public static int server_limit_title = 2131755164;
  }
  public static final class style {
    private style() {}
    public static int Theme_MyApplication = 2131820816;
  }
  public static final class xml {
    private xml() {}
    public static int backup_rules = 2131951616;
    public static int data_extraction_rules = 2131951617;
    public static int file_paths = 2131951618;
  }
}
