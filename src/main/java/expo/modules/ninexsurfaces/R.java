package expo.modules.ninexsurfaces;

public final class R {
  private R() {
    // no instances
  }

  public static final class drawable {
    private drawable() {
      // no instances
    }

    public static int ninex_hide = 2131231122;
    public static int ninex_minus = 2131231123;
    public static int ninex_next = 2131231124;
    public static int ninex_note = 2131231125;
    public static int ninex_pause = 2131231126;
    public static int ninex_play = 2131231127;
    public static int ninex_plus = 2131231128;
    public static int ninex_prev = 2131231129;
    public static int ninex_refresh = 2131231130;
    public static int ninex_search = 2131231131;
    public static int ninex_shortcut = 2131231132;
    public static int ninex_trash = 2131231133;
    public static int ninex_widget_plate = 2131231134;
    public static int ninex_widget_scrim = 2131231135;
    public static int ninex_widget_shape = 2131231136;
  }

  public static final class id {
    private id() {
      // no instances
    }

    public static int ninex_note_art = 2131362207;
    public static int ninex_note_line = 2131362208;
    public static int ninex_note_next = 2131362209;
    public static int ninex_widget_art = 2131362210;
    public static int ninex_widget_artist = 2131362211;
    public static int ninex_widget_bg = 2131362212;
    public static int ninex_widget_line = 2131362213;
    public static int ninex_widget_next_button = 2131362214;
    public static int ninex_widget_picture = 2131362215;
    public static int ninex_widget_play = 2131362216;
    public static int ninex_widget_prev = 2131362217;
    public static int ninex_widget_record_box = 2131362218;
    public static int ninex_widget_root = 2131362219;
    public static int ninex_widget_scrim = 2131362220;
    public static int ninex_widget_title = 2131362221;
    public static int ninex_widget_translation = 2131362222;
    public static int ninex_widget_vinyl = 2131362223;
  }

  public static final class layout {
    private layout() {
      // no instances
    }

    public static int ninex_notification = 2131558521;
    public static int ninex_widget_card = 2131558522;
    public static int ninex_widget_compact = 2131558523;
    public static int ninex_widget_now = 2131558524;
  }

  public static final class string {
    private string() {
      // no instances
    }

    public static int ninex_fgs_reason = 2131886390;
    public static int ninex_tile_label = 2131886391;
    public static int ninex_widget_description = 2131886392;
    public static int ninex_widget_label = 2131886393;
  }

  public static final class xml {
    private xml() {
      // no instances
    }

    public static int ninex_widget_info = 2132082697;
  }
}
