package tech.cyrinix.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
        public static int shortcut_search_short = 2131755193;
        public static int shortcut_search_long = 2131755192;
        public static int shortcut_watchlist_short = 2131755195;
        public static int shortcut_watchlist_long = 2131755194;
        public static int shortcut_anime_short = 2131755191;
        public static int shortcut_anime_long = 2131755190;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131230894;
        public static int ic_launcher_foreground = 2131230895;
        public static int ic_launcher_ios = 2131230896;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class xml {
        private xml() {}
        public static int shortcuts = 2131951616;
    }
}
