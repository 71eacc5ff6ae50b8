package app.marquee.android;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int accent = 0x7f050019;
        public static int accent2 = 0x7f05001a;
        public static int bg = 0x7f050023;
    }

    public static final class drawable {
        private drawable() {}
        public static int banner = 0x7f07004f;
        public static int ic_launcher_background = 0x7f07005e;
        public static int ic_launcher_bg_art = 0x7f07005f;
        public static int ic_launcher_foreground = 0x7f070060;
        public static int ic_launcher_monochrome = 0x7f070061;
        public static int ic_n_back10 = 0x7f070062;
        public static int ic_n_fwd10 = 0x7f070063;
        public static int ic_n_heart = 0x7f070064;
        public static int ic_n_heart_on = 0x7f070065;
        public static int ic_n_next = 0x7f070066;
        public static int ic_n_pause = 0x7f070067;
        public static int ic_n_play = 0x7f070068;
        public static int ic_n_prev = 0x7f070069;
        public static int ic_n_sleep = 0x7f07006a;
        public static int ic_n_sleep_on = 0x7f07006b;
        public static int ic_stat_rj = 0x7f07006c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class style {
        private style() {}
        public static int Theme_Marquee = 0x7f0f010a;
        public static int Theme_Marquee_GameMenu = 0x7f0f010b;
        public static int Theme_Marquee_Player = 0x7f0f010c;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f110000;
        public static int network_security_config = 0x7f110001;
    }
}
