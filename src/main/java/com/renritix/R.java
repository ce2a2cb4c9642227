package com.renritix;

public final class R {
  private R() {}

  public static final class drawable {
    public static int node_modules_reactnativepaper_src_assets_backchevron = 2131165279;
    public static int rn_edit_text_material = 2131165297;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131296260;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492865;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131558429;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131623943;

    private style() {}
  }
}
