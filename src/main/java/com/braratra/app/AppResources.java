/*
 * Integer resource ids grouped into nested holder classes by resource kind, read as
 * AppResources.kind.name. Each holder has a private constructor and only static int fields, so
 * nothing is ever instantiated. The fields are not final, so any code can reassign one, and the
 * change is seen by every later reader. Each value has to equal the id the app's built resources
 * assign to that name, or a lookup through it resolves to a different resource or to none.
 */
package com.braratra.app;

/**
 * Resource ids of the app.
 */
public final class AppResources {
    /**
     * Private constructor: the outer class only groups the nested holders.
     */
    private AppResources() {}

    // String resources
    public static final class string {
        /**
         * Private constructor, as in every holder below; string ids are meant for lookups such as
         * getString.
         */
        private string() {}

        public static int app_name = 2131755036;
        public static int hint = 2131755060;
        public static int confirm = 2131755049;
        public static int pconfirm = 2131755176;
        public static int cancel = 2131755044;
        public static int exit_app = 2131755054;
        public static int exit_confirmation = 2131755055;
        public static int exit = 2131755053;
        public static int input_hint = 2131755062;
        public static int save = 2131755177;
        public static int error = 2131755050;
        public static int location_denied = 2131755064;
        public static int storage_denied = 2131755185;
        /**
         * The menu_* names here are string ids and share their names with the view ids in the id
         * holder, but the values differ (string menu_back is 2131755103, id menu_back is
         * 2131230986), so picking the wrong holder compiles but finds the wrong resource.
         */
        public static int menu_back = 2131755103;
        public static int menu_forward = 2131755106;
        public static int menu_home = 2131755107;
        public static int menu_refresh = 2131755108;
        public static int menu_clear_cache = 2131755104;
        public static int menu_exit = 2131755105;
    }

    // Color resources
    public static final class color {
        /**
         * Color ids, resolved through the resources rather than used as colors themselves.
         */
        private color() {}

        public static int black = 2131034145;
        public static int white = 2131034858;
        public static int material_grey_100 = 2131034694;
        public static int material_blue_500 = 2131034620;
        public static int material_green_500 = 2131034693;
        public static int primary_dark = 2131034835;
        public static int fab_background = 2131034202;
    }

    // Layout resources
    public static final class layout {
        /**
         * Layout ids for inflation: activity_main and menu_layout.
         */
        private layout() {}

        public static int activity_main = 2131427356;
        public static int menu_layout = 2131427392;
    }

    // Drawable resources
    public static final class drawable {
        private drawable() {}

        public static int ic_menu = 2131165330;
        public static int ic_launcher_background = 2131165325;
        public static int ic_launcher_foreground = 2131165326;
        public static int logo = 2131165337;
        public static int splash_layer = 2131165410;
    }

    // Raw resources
    public static final class raw {
        /**
         * Raw resource ids, opened as streams by id rather than as files.
         */
        private raw() {}

        public static int shang1 = 2131689472;
        public static int shang2 = 2131689473;
    }

    // View ids
    public static final class id {
        /**
         * View ids, looked up with findViewById inside an inflated layout.
         */
        private id() {}

        public static int root_layout = 2131231090;
        public static int webView = 2131231216;
        public static int swipeRefreshLayout = 2131231155;
        public static int fab = 2131230901;
        public static int menu_back = 2131230986;
        public static int menu_forward = 2131230989;
        public static int menu_home = 2131230990;
        public static int menu_refresh = 2131230991;
        public static int menu_clear_cache = 2131230987;
        public static int menu_exit = 2131230988;
        public static int loading_indicator = 2131230959;
    }

    // Style resources
    public static final class style {
        private style() {}

        public static int AppTheme = 2131820555;
        public static int Base_Theme_English = 2131820634;
        public static int Theme_English = 2131821105;
        public static int SplashTheme = 2131820956;
        public static int WindowTransition = 2131821673;
    }

    // XML resources
    public static final class xml {
        /**
         * XML resource ids, such as the FileProvider path list and the network security config.
         */
        private xml() {}

        public static int file_paths = 2131951618;
        public static int network_security_config = 2131951619;
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
    }

    // Dimension resources
    public static final class dimen {
        private dimen() {}

        /**
         * Dimension ids; resolve them through the resources to get pixel sizes rather than using
         * the number as a size.
         */
        public static int fab_margin = 2131099792;
        public static int popup_menu_vertical_offset = 2131100436;
    }

    // Mipmap resources
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }
}
