package it.lannono.common;

public final class R {
    private R() {}
    public static final class color {
        public static int ic_launcher_background=0x7f06006d;
        private color() {}
    }
    public static final class drawable {
        public static int backward_10=0x7f080050;
        public static int default_art=0x7f0800aa;
        public static int forward_10=0x7f0800ff;
        public static int ic_album=0x7f080102;
        public static int ic_branded=0x7f080105;
        public static int ic_embedded=0x7f08010a;
        public static int ic_explore=0x7f08010b;
        public static int ic_favorites=0x7f08010c;
        public static int ic_home=0x7f08012d;
        public static int ic_launcher_background=0x7f08012e;
        public static int ic_live=0x7f08012f;
        public static int ic_next=0x7f0801b7;
        public static int ic_notification=0x7f0801b8;
        public static int ic_originals=0x7f0801b9;
        public static int ic_playlists=0x7f0801ba;
        public static int ic_podcasts=0x7f0801bb;
        public static int ic_prev=0x7f0801bc;
        public static int ic_programs=0x7f0801bd;
        public static int ic_recommended=0x7f0801be;
        public static int ic_schedule=0x7f0801bf;
        public static int ic_speakers=0x7f0801c0;
        public static int ic_ultime_puntate=0x7f0801c1;
        public static int placeholder_playlist=0x7f0801f8;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher=0x7f0e0000;
        public static int ic_launcher_foreground=0x7f0e0002;
        public static int ic_launcher_round=0x7f0e0004;
        private mipmap() {}
    }
    public static final class string {
        public static int albums_title=0x7f11001d;
        public static int allowed_caller_log=0x7f11001e;
        public static int branded_title=0x7f110021;
        public static int embedded_title=0x7f110068;
        public static int error_media_not_found=0x7f110069;
        public static int explore_title=0x7f1100a2;
        public static int favorites_title=0x7f1100a6;
        public static int generic_error=0x7f1100a9;
        public static int home_title=0x7f1100ae;
        public static int live_title=0x7f1100b0;
        public static int media_route_menu_title=0x7f1100b1;
        public static int notification_channel=0x7f1100cc;
        public static int notification_channel_description=0x7f1100cd;
        public static int notification_pause=0x7f1100ce;
        public static int notification_play=0x7f1100cf;
        public static int notification_skip_to_next=0x7f1100d0;
        public static int notification_skip_to_previous=0x7f1100d1;
        public static int originals_title=0x7f1100d2;
        public static int playlist_title=0x7f1100d5;
        public static int playlists_title=0x7f1100d6;
        public static int podcast_title=0x7f1100d7;
        public static int programs_title=0x7f1100d8;
        public static int recommended_title=0x7f1100da;
        public static int schedule_title=0x7f1100db;
        public static int speakers_title=0x7f1100df;
        private string() {}
    }
    public static final class xml {
        public static int allowed_media_browser_callers=0x7f140000;
        public static int network_security_config=0x7f140006;
        private xml() {}
    }
}
