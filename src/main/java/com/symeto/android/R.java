package com.symeto.android;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 2131034145;

    public static int ic_launcher_background = 2131034212;

    public static int purple_200 = 2131034877;

    public static int purple_500 = 2131034878;

    public static int purple_700 = 2131034879;

    public static int teal_200 = 2131034892;

    public static int teal_700 = 2131034893;

    public static int white = 2131034896;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131165329;

    public static int ic_launcher_foreground = 2131165330;

    private drawable() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_foreground = 2131558401;

    public static int ic_launcher_round = 2131558402;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131755036;

    public static int main_activity_title = 2131755083;

    private string() {}
  }

  public static final class style {
    public static int Theme_symeto_android = 2131821172;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131951616;

    private xml() {}
  }
}
