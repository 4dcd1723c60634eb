package net.melvavel.wallet;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_browser_back = 0x7f08005b;
    public static int ic_browser_forward = 0x7f08005e;
    public static int ic_browser_reload = 0x7f080062;
    public static int ic_browser_more = 0x7f080060;
    public static int ic_browser_close = 0x7f08005d;
    public static int ic_browser_plus = 0x7f080061;
    public static int ic_browser_wallet = 0x7f080063;
    public static int ic_browser_check = 0x7f08005c;
    public static int ic_browser_lock = 0x7f08005f;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_round = 0x7f0d0002;
    public static int ic_launcher_foreground = 0x7f0d0001;

    private mipmap() {}
  }

  public static final class xml {
    public static int config = 0x7f110001;
    public static int network_security_config = 0x7f110003;
    public static int backup_rules = 0x7f110000;
    public static int data_extraction_rules = 0x7f110002;

    private xml() {}
  }

  public static final class string {
    public static int title_activity_main = 0x7f0e0035;
    public static int package_name = 0x7f0e0032;
    public static int custom_url_scheme = 0x7f0e0025;
    public static int app_name = 0x7f0e001c;

    private string() {}
  }

  public static final class style {
    public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
    public static int AppTheme_NoActionBar = 0x7f0f0006;
    public static int AppTheme = 0x7f0f0005;

    private style() {}
  }

  public static final class color {
    public static int ic_launcher_background = 0x7f060039;

    private color() {}
  }
}
