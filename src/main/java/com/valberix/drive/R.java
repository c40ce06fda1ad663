package com.valberix.drive;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
    }

    public static final class xml {
        private xml() {}
        public static int member_update_paths = 2131755008;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165298;
        public static int ic_launcher_foreground = 2131165299;
    }

    public static final class color {
        private color() {}
        public static int bg_dark = 2131034147;
        public static int icon_bg = 2131034179;
        public static int icon_fg = 2131034180;
        public static int accent = 2131034137;
        public static int bar_dark = 2131034146;
        public static int sky = 2131034210;
        public static int text_light = 2131034217;
    }

    public static final class style {
        private style() {}
        public static int Theme_TourGuide = 2131624207;
    }
}
