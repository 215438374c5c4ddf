package club.calvavel.android;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_background = 0x7f040005;
    public static int ic_splash_logo = 0x7f04000c;
    public static int ic_notif = 0x7f040007;
    public static int ic_play = 0x7f040009;
    public static int ic_pause = 0x7f040008;
    public static int ic_next = 0x7f040006;
    public static int ic_back10 = 0x7f040003;
    public static int ic_fwd10 = 0x7f040004;
    public static int ic_shortcut_licenses_fg = 0x7f04000b;
    public static int ic_shortcut_licenses = 0x7f04000a;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080003;
    public static int ic_launcher_foreground = 0x7f080001;
    public static int ic_launcher_monochrome = 0x7f080002;
    private mipmap() {}
  }

  public static final class color {
    public static int brand_cyan = 0x7f020001;
    public static int brand_500 = 0x7f020000;
    public static int page_bg = 0x7f020004;
    private color() {}
  }

  public static final class string {
    public static int net_offline = 0x7f09000d;
    public static int net_paused = 0x7f09000e;
    public static int update_available = 0x7f090039;
    public static int update_now = 0x7f090057;
    public static int update_later = 0x7f09004f;
    public static int update_progress = 0x7f09005d;
    public static int update_verifying = 0x7f090061;
    public static int update_installing = 0x7f09004c;
    public static int update_done = 0x7f09003c;
    public static int update_open_settings = 0x7f090059;
    public static int update_permission_title = 0x7f09005c;
    public static int update_permission_body = 0x7f09005a;
    public static int update_err_generic = 0x7f090043;
    public static int update_required = 0x7f09005f;
    public static int update_required_body = 0x7f090060;
    public static int update_download_site = 0x7f09003d;
    public static int update_quit = 0x7f09005e;
    public static int update_close = 0x7f09003b;
    public static int update_first_confirm = 0x7f09004b;
    public static int update_wait_retry = 0x7f090064;
    public static int update_err_incompatible = 0x7f090044;
    public static int update_err_invalid = 0x7f090045;
    public static int update_open_app = 0x7f090058;
    public static int update_permission_once = 0x7f09005b;
    public static int update_failed_title = 0x7f09004a;
    public static int update_err_storage = 0x7f090047;
    public static int update_err_verify = 0x7f090049;
    public static int update_err_conflict = 0x7f090041;
    public static int update_err_blocked = 0x7f090040;
    public static int update_err_rejected = 0x7f090046;
    public static int update_err_aborted = 0x7f09003f;
    public static int update_err_timeout = 0x7f090048;
    public static int update_err_download = 0x7f090042;
    public static int update_needs_android = 0x7f090054;
    public static int update_installing_title = 0x7f09004e;
    public static int update_manual_body = 0x7f090050;
    public static int update_notif_ready = 0x7f090055;
    public static int update_notif_tap = 0x7f090056;
    public static int update_wait_storage = 0x7f090065;
    public static int update_wait_network = 0x7f090062;
    public static int update_wait_playback = 0x7f090063;
    public static int update_downloading = 0x7f09003e;
    public static int update_installing_silent = 0x7f09004d;
    public static int update_channel = 0x7f09003a;
    public static int update_mobile_wifi = 0x7f090052;
    public static int update_mobile_ask = 0x7f090051;
    public static int update_mobile_yes = 0x7f090053;
    public static int licenses_title = 0x7f09000b;
    public static int licenses_intro = 0x7f090009;
    public static int licenses_back = 0x7f090008;
    public static int licenses_shortcut = 0x7f09000a;
    public static int player_close = 0x7f090016;
    public static int force_title = 0x7f090007;
    public static int force_metered = 0x7f090002;
    public static int force_offline = 0x7f090003;
    public static int force_reason = 0x7f090004;
    public static int force_reason_min = 0x7f090005;
    public static int force_allow_mobile = 0x7f090000;
    public static int force_retry = 0x7f090006;
    public static int force_download_site = 0x7f090001;
    public static int notif_channel = 0x7f09000f;
    public static int notif_channel_desc = 0x7f090010;
    public static int notif_episode = 0x7f090011;
    public static int player_play = 0x7f090020;
    public static int player_pause = 0x7f09001d;
    public static int player_paused = 0x7f09001e;
    public static int player_next = 0x7f09001b;
    public static int splash_failed = 0x7f090031;
    public static int splash_failed_hint = 0x7f090032;
    public static int splash_retry = 0x7f090035;
    public static int splash_offline = 0x7f090033;
    public static int splash_offline_hint = 0x7f090034;
    public static int stats_title = 0x7f090037;
    public static int stats_hint = 0x7f090036;
    public static int player_loading = 0x7f09001a;
    public static int player_tracks = 0x7f09002d;
    public static int player_buffering = 0x7f090014;
    public static int player_resumed_at = 0x7f090021;
    public static int net_continue_mobile = 0x7f09000c;
    public static int player_seek_fwd = 0x7f090023;
    public static int player_seek_back = 0x7f090022;
    public static int player_skipped_op = 0x7f090028;
    public static int player_skipped_ed = 0x7f090027;
    public static int player_undo_skip = 0x7f09002e;
    public static int player_next_in = 0x7f09001c;
    public static int power_hot = 0x7f09002f;
    public static int player_subtitles = 0x7f09002a;
    public static int player_subtitles_off = 0x7f09002b;
    public static int player_audio = 0x7f090012;
    public static int player_track_n = 0x7f09002c;
    public static int player_pip = 0x7f09001f;
    public static int player_fullscreen = 0x7f090018;
    public static int player_exit_fullscreen = 0x7f090017;
    public static int player_fwd10 = 0x7f090019;
    public static int player_back10 = 0x7f090013;
    public static int player_cancel = 0x7f090015;
    public static int power_save = 0x7f090030;
    public static int player_skip_op = 0x7f090025;
    public static int player_skip_ed = 0x7f090024;
    public static int player_skip_recap = 0x7f090026;
    public static int player_skipped_recap = 0x7f090029;

    private string() {}
  }

  public static final class style {
    public static int Theme_CalvaVel = 0x7f0a000c;
    public static int Theme_CalvaVel_Starting = 0x7f0a000d;
    private style() {}
  }

  public static final class xml {
    public static int shortcuts = 0x7f0c0000;
    private xml() {}
  }
}
