package com.taptap.sdk.achievement;

public final class R {
  private R() {
  }

  public static final class drawable {
    private drawable() {
    }

    public static final int achv_toast_icon = 2131099648;

    public static final int bg_achievement_toast = 2131099649;

    public static final int bg_web_loading = 2131099653;
  }

  public static final class id {
    private id() {
    }

    public static final int achv_toast_achievement_name = 2131230753;

    public static final int achv_toast_achievement_tips = 2131230754;

    public static final int achv_toast_content = 2131230755;

    public static final int achv_toast_icon = 2131230756;

    public static final int achv_web_close = 2131230757;

    public static final int achv_web_container = 2131230758;

    public static final int achv_web_webview = 2131230759;

    public static final int container = 2131230771;
  }

  public static final class layout {
    private layout() {
    }

    public static final int fragment_achievement_web = 2131361801;

    public static final int layout_achievement_toast = 2131361803;
  }

  public static final class string {
    private string() {
    }

    public static final int achievement_tips_text = 2131558405;
  }
}
