package it.lannono;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int slide_in_left = 0x7f010019;

    public static int slide_in_right = 0x7f01001a;

    public static int slide_out_left = 0x7f01001b;

    public static int slide_out_right = 0x7f01001c;
  }

  public static final class color {
    private color() {}

    public static int accent_color = 0x7f060019;

    public static int background_color = 0x7f06001e;

    public static int black = 0x7f060023;

    public static int cdv_splashscreen_background = 0x7f06004d;

    public static int cdv_splashscreen_icon_background = 0x7f06004e;

    public static int foreground_color = 0x7f060068;

    public static int ic_launcher_background = 0x7f06006d;

    public static int mediaControlColor = 0x7f06007a;

    public static int mediaListBackground = 0x7f06007b;

    public static int menu_icon_tint = 0x7f06007c;

    public static int nowPlayingBackground = 0x7f060091;

    public static int nowPlayingWhiteBackground = 0x7f060092;

    public static int radioColor = 0x7f06009b;

    public static int transparent = 0x7f0600aa;
  }

  public static final class dimen {
    private dimen() {}

    public static int button_height = 0x7f070053;

    public static int button_width = 0x7f070054;

    public static int media_item_art = 0x7f0700b5;

    public static int media_item_control_margin = 0x7f0700b6;

    public static int media_item_half_radius = 0x7f0700b7;

    public static int media_item_height = 0x7f0700b8;

    public static int media_item_icon_margin_start = 0x7f0700b9;

    public static int media_item_negative_half_radius = 0x7f0700ba;

    public static int media_item_radius = 0x7f0700bb;

    public static int media_item_text_margin_start = 0x7f0700bc;

    public static int notification_action_height = 0x7f0700cc;

    public static int notification_action_padding = 0x7f0700ce;

    public static int notification_action_width = 0x7f0700d0;

    public static int notification_big_icon_height = 0x7f0700d2;

    public static int notification_big_icon_width = 0x7f0700d3;

    public static int notification_expanded_button_height = 0x7f0700d5;

    public static int notification_expanded_button_padding = 0x7f0700d6;

    public static int notification_expanded_buttons_divider_padding = 0x7f0700d7;

    public static int notification_expanded_collapse_padding = 0x7f0700d8;

    public static int notification_expanded_content_padding_top = 0x7f0700d9;

    public static int notification_expanded_height = 0x7f0700da;

    public static int notification_info_container_padding_bottom = 0x7f0700db;

    public static int notification_info_container_padding_left = 0x7f0700dc;

    public static int now_playing_album_art_margin = 0x7f0700e8;

    public static int now_playing_artist_bottom_margin = 0x7f0700e9;

    public static int now_playing_artist_size = 0x7f0700ea;

    public static int now_playing_play_pause_bottom_margin = 0x7f0700eb;

    public static int now_playing_play_pause_top_margin = 0x7f0700ec;

    public static int now_playing_skip_margin = 0x7f0700ed;

    public static int now_playing_skip_top_margin = 0x7f0700ee;

    public static int now_playing_text_padding = 0x7f0700ef;

    public static int now_playing_title_bottom_margin = 0x7f0700f0;

    public static int now_playing_title_size = 0x7f0700f1;

    public static int now_playing_title_top_margin = 0x7f0700f2;

    public static int padding = 0x7f0700f3;

    public static int text_margin = 0x7f0700fb;
  }

  public static final class drawable {
    private drawable() {}

    public static int adv_placeholder = 0x7f08004f;

    public static int baseline_album_24 = 0x7f080051;

    public static int baseline_bluetooth_drive_24 = 0x7f080052;

    public static int baseline_bluetooth_drive_96 = 0x7f080053;

    public static int empty_thumb = 0x7f0800ab;

    public static int fastforward = 0x7f0800fe;

    public static int ic_cdv_splashscreen = 0x7f080106;

    public static int icon = 0x7f0801cb;

    public static int next = 0x7f0801e9;

    public static int no_border_dialog = 0x7f0801ea;

    public static int pause = 0x7f0801f7;

    public static int play = 0x7f0801f9;

    public static int previous = 0x7f0801fa;

    public static int rewind = 0x7f080224;
  }

  public static final class id {
    private id() {}

    public static int adVideoView = 0x7f0a0043;

    public static int advImageView = 0x7f0a004e;

    public static int companionView = 0x7f0a009a;

    public static int editTextText = 0x7f0a00c0;

    public static int editTextTextMultiLine = 0x7f0a00c1;

    public static int exo_buffering = 0x7f0a00cc;

    public static int exo_buttons = 0x7f0a00cd;

    public static int exo_image = 0x7f0a00dc;

    public static int exo_subtitle = 0x7f0a00f4;

    public static int exo_timebar = 0x7f0a00f8;

    public static int exo_title = 0x7f0a00f9;

    public static int fragmentContainer = 0x7f0a0107;

    public static int guideline = 0x7f0a0111;

    public static int imageView = 0x7f0a011e;

    public static int progressBar = 0x7f0a0189;

    public static int textView = 0x7f0a01df;

    public static int textView1 = 0x7f0a01e0;

    public static int textView2 = 0x7f0a01e1;
  }

  public static final class layout {
    private layout() {}

    public static int activity_automotive = 0x7f0d001c;

    public static int cast_context_error = 0x7f0d001f;

    public static int companion_banner = 0x7f0d0026;

    public static int exo_playback_control_view = 0x7f0d0029;

    public static int exo_rounded_corners = 0x7f0d002c;

    public static int exo_simple_player_view = 0x7f0d002d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_background = 0x7f0e0001;

    public static int ic_launcher_foreground = 0x7f0e0002;

    public static int ic_launcher_monochrome = 0x7f0e0003;

    public static int ic_launcher_round = 0x7f0e0004;
  }

  public static final class raw {
    private raw() {}

    public static int certificato = 0x7f100001;
  }

  public static final class string {
    private string() {}

    public static int activity_name = 0x7f11001b;

    public static int album_art_alt = 0x7f11001c;

    public static int app_name = 0x7f110020;

    public static int cast_context_error = 0x7f110028;

    public static int com_crashlytics_android_build_id = 0x7f110051;

    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f110052;

    public static int duration_format = 0x7f110066;

    public static int duration_unknown = 0x7f110067;

    public static int gcm_defaultSenderId = 0x7f1100a8;

    public static int google_api_key = 0x7f1100aa;

    public static int google_app_id = 0x7f1100ab;

    public static int google_crash_reporting_api_key = 0x7f1100ac;

    public static int google_storage_bucket = 0x7f1100ad;

    public static int launcher_name = 0x7f1100af;

    public static int menu_music_queue = 0x7f1100b2;

    public static int pause = 0x7f1100d3;

    public static int play = 0x7f1100d4;

    public static int project_id = 0x7f1100d9;

    public static int skip_back_10s = 0x7f1100dd;

    public static int skip_forward_10s = 0x7f1100de;
  }

  public static final class style {
    private style() {}

    public static int AlternativeCarTheme = 0x7f120002;

    public static int AppTheme = 0x7f120006;

    public static int Exo = 0x7f1200b2;

    public static int Exo_FastForward = 0x7f1200b3;

    public static int Exo_Next = 0x7f1200b4;

    public static int Exo_Pause = 0x7f1200b5;

    public static int Exo_Play = 0x7f1200b6;

    public static int Exo_Previous = 0x7f1200b7;

    public static int Exo_Rewind = 0x7f1200b8;

    public static int MediaItemList = 0x7f1200d9;

    public static int MediaStateIcon = 0x7f1200da;

    public static int NotificationAction = 0x7f1200db;

    public static int NotificationAction_Collapse = 0x7f1200dc;

    public static int NotificationAction_Next = 0x7f1200dd;

    public static int NotificationAction_Play = 0x7f1200de;

    public static int NotificationAction_Previous = 0x7f1200df;

    public static int NotificationText = 0x7f1200e0;

    public static int Seekbar_Custom = 0x7f1200fc;

    public static int TextAppearance_Uamp_Subtitle = 0x7f120146;

    public static int TextAppearance_Uamp_Title = 0x7f120147;

    public static int Theme_App_SplashScreen = 0x7f12014b;
  }

  public static final class xml {
    private xml() {}

    public static int automotive_app_desc = 0x7f140001;

    public static int camera_provider_paths = 0x7f140002;

    public static int cdv_core_file_provider_paths = 0x7f140003;

    public static int config = 0x7f140004;

    public static int network_security_config = 0x7f140006;

    public static int sharing_paths = 0x7f140007;
  }
}
