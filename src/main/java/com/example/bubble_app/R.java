package com.example.bubble_app;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7F06003C;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7F080061;
    public static int ic_launcher_foreground = 0x7F080062;
    public static int ic_launcher_monochrome = 0x7F080063;
    public static int launch_background = 0x7F080065;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7F0D0000;

    private mipmap() {}
  }

  public static final class style {
    public static int LaunchTheme = 0x7F0F00A3;
    public static int NormalTheme = 0x7F0F00A4;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7F110000;

    private xml() {}
  }
}
