package com.melvira.app;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {}

        public static int colorPrimary = 2131099697;
        public static int iconBackground = 2131099764;
        public static int splashscreen_background = 2131100607;
    }

    public static final class drawable {
        private drawable() {}

        public static int assets_notificationlogo = 2131230839;
        public static int ic_launcher_background = 2131230973;
        public static int ic_notification_logo = 2131230982;
        public static int node_modules_exporouter_assets_arrow_down = 2131231137;
        public static int node_modules_exporouter_assets_error = 2131231138;
        public static int node_modules_exporouter_assets_file = 2131231139;
        public static int node_modules_exporouter_assets_forward = 2131231140;
        public static int node_modules_exporouter_assets_pkg = 2131231141;
        public static int node_modules_exporouter_assets_sitemap = 2131231142;
        public static int node_modules_exporouter_assets_unmatched = 2131231143;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231144;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231145;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231146;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231147;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231148;
        public static int rn_edit_text_material = 2131231166;
        public static int splashscreen_logo = 2131231168;
    }

    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port = 2131427401;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;
    }

    public static final class raw {
        private raw() {}

        public static int keep = 2131820546;
        public static int node_modules_expogooglefonts_dmsans_100thin_dmsans_100thin = 2131820547;
        public static int node_modules_expogooglefonts_dmsans_100thin_italic_dmsans_100thin_italic = 2131820548;
        public static int node_modules_expogooglefonts_dmsans_200extralight_dmsans_200extralight = 2131820549;
        public static int node_modules_expogooglefonts_dmsans_200extralight_italic_dmsans_200extralight_italic = 2131820550;
        public static int node_modules_expogooglefonts_dmsans_300light_dmsans_300light = 2131820551;
        public static int node_modules_expogooglefonts_dmsans_300light_italic_dmsans_300light_italic = 2131820552;
        public static int node_modules_expogooglefonts_dmsans_400regular_dmsans_400regular = 2131820553;
        public static int node_modules_expogooglefonts_dmsans_400regular_italic_dmsans_400regular_italic = 2131820554;
        public static int node_modules_expogooglefonts_dmsans_500medium_dmsans_500medium = 2131820555;
        public static int node_modules_expogooglefonts_dmsans_500medium_italic_dmsans_500medium_italic = 2131820556;
        public static int node_modules_expogooglefonts_dmsans_600semibold_dmsans_600semibold = 2131820557;
        public static int node_modules_expogooglefonts_dmsans_600semibold_italic_dmsans_600semibold_italic = 2131820558;
        public static int node_modules_expogooglefonts_dmsans_700bold_dmsans_700bold = 2131820559;
        public static int node_modules_expogooglefonts_dmsans_700bold_italic_dmsans_700bold_italic = 2131820560;
        public static int node_modules_expogooglefonts_dmsans_800extrabold_dmsans_800extrabold = 2131820561;
        public static int node_modules_expogooglefonts_dmsans_800extrabold_italic_dmsans_800extrabold_italic = 2131820562;
        public static int node_modules_expogooglefonts_dmsans_900black_dmsans_900black = 2131820563;
        public static int node_modules_expogooglefonts_dmsans_900black_italic_dmsans_900black_italic = 2131820564;
        public static int node_modules_expogooglefonts_materialsymbols_100thin_materialsymbols_100thin = 2131820565;
        public static int node_modules_expogooglefonts_materialsymbols_200extralight_materialsymbols_200extralight = 2131820566;
        public static int node_modules_expogooglefonts_materialsymbols_300light_materialsymbols_300light = 2131820567;
        public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131820568;
        public static int node_modules_expogooglefonts_materialsymbols_500medium_materialsymbols_500medium = 2131820569;
        public static int node_modules_expogooglefonts_materialsymbols_600semibold_materialsymbols_600semibold = 2131820570;
        public static int node_modules_expogooglefonts_materialsymbols_700bold_materialsymbols_700bold = 2131820571;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131886109;
        public static int expo_splash_screen_resize_mode = 2131886259;
        public static int expo_system_ui_user_interface_style = 2131886260;
        public static int react_native_dev_server_ip = 2131886406;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131951629;
        public static int Theme_App_SplashScreen = 2131952265;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2132082690;
        public static int network_security_config = 2132082696;
    }
}
