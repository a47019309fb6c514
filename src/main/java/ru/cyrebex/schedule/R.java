package ru.cyrebex.schedule;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f050038;
    public static int w_now_bg = 0x7f05005d;
    public static int w_now_fg = 0x7f05005e;
    public static int w_now_track = 0x7f05005f;
    public static int w_off_bg = 0x7f050060;
    public static int w_off_fg = 0x7f050061;
    public static int w_off_track = 0x7f050062;
    public static int w_soft_bg = 0x7f050063;
    public static int w_soft_fg = 0x7f050064;
    public static int w_soft_track = 0x7f050065;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f070060;
    public static int ic_launcher_foreground = 0x7f070061;
    public static int ic_stat_logo = 0x7f070062;
    public static int splash = 0x7f070072;
    public static int w_bg_now = 0x7f070076;
    public static int w_bg_off = 0x7f070077;
    public static int w_bg_soft = 0x7f070078;
    public static int w_progress_now = 0x7f070079;
    public static int w_progress_off = 0x7f07007a;
    public static int w_progress_soft = 0x7f07007b;

    private drawable() {}
  }

  public static final class id {
    public static int w_cap = 0x7f0800bf;
    public static int w_chrono = 0x7f0800c0;
    public static int w_label = 0x7f0800c1;
    public static int w_next = 0x7f0800c2;
    public static int w_progress = 0x7f0800c3;
    public static int w_root = 0x7f0800c4;
    public static int w_sub = 0x7f0800c5;
    public static int w_timer = 0x7f0800c6;
    public static int w_title = 0x7f0800c7;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;
    public static int widget_now = 0x7f0b002e;
    public static int widget_off = 0x7f0b002f;
    public static int widget_soft = 0x7f0b0030;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_foreground = 0x7f0c0001;
    public static int ic_launcher_round = 0x7f0c0002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0d001c;
    public static int custom_url_scheme = 0x7f0d0024;
    public static int package_name = 0x7f0d0026;
    public static int title_activity_main = 0x7f0d0029;
    public static int widget_desc = 0x7f0d002a;
    public static int widget_name = 0x7f0d002b;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0e0005;
    public static int AppTheme_NoActionBar = 0x7f0e0006;
    public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;

    private style() {}
  }

  public static final class xml {
    public static int config = 0x7f100000;
    public static int file_paths = 0x7f100001;
    public static int widget_lesson_info = 0x7f100002;

    private xml() {}
  }
}
