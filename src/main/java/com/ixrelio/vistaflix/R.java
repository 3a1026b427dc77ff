package com.ixrelio.vistaflix;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_home = 2131230902;
        public static int ic_search = 2131230915;
        public static int ic_download = 2131230898;
        public static int ic_menu = 2131230905;
        public static int ic_back = 2131230889;
        public static int ic_play = 2131230912;
        public static int ic_pause = 2131230911;
        public static int ic_rewind = 2131230914;
        public static int ic_forward = 2131230901;
        public static int bg_nav_glass_bar = 2131230936;
        public static int bg_nav_glass_button = 2131230937;
        public static int dialog_background = 2131230807;
        public static int ic_tv = 2131230918;
        public static int ic_movie = 2131230907;
        public static int ic_music = 2131230908;
        public static int ic_notification = 2131230909;
        public static int ic_mail = 2131230904;
        public static int ic_novels = 2131230910;
        public static int ic_sport_stream = 2131230917;
        public static int ic_football = 2131230900;
        public static int ic_bookmark = 2131230890;
        public static int ic_code = 2131230897;
        public static int ic_explore = 2131230899;
        public static int ic_logo = 2131230903;
        public static int ic_more = 2131230906;
        public static int ic_refresh = 2131230913;
        public static int ic_send = 2131230916;
        public static int ic_whatsapp = 2131230919;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class style {
        private style() {}
        public static int VistaPopupMenu = 2131820858;
        public static int VistaDialogTheme = 2131820857;
        public static int AppTheme = 2131820549;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131951616;
    }
}
