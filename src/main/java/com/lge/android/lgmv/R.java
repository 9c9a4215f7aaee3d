package com.lge.android.lgmv;

public final class R {

    public static final class xml {
        public static final int device_filter = 0x7f070000;
        public static final int filepaths = 0x7f070001;
    }

    public static final class style {
        public static final int AppTheme = 0x7f060000;
    }

    public static final class string {
        public static final int fatal_error_msg = 0x7f050000;
        public static final int ministro_needed_msg = 0x7f050001;
        public static final int ministro_not_found_msg = 0x7f050002;
        public static final int unsupported_android_version = 0x7f050013;
        public static final int txt_turn_on_wifi_ko = 0x7f050010;
        public static final int txt_turn_on_wifi_en = 0x7f05000f;
        public static final int txt_wifi_scan_ko = 0x7f050012;
        public static final int txt_wifi_scan_en = 0x7f050011;
        public static final int txt_check_network_ko = 0x7f050004;
        public static final int txt_check_network_en = 0x7f050003;
        public static final int txt_hvac_download_ko = 0x7f05000a;
        public static final int txt_hvac_download_en = 0x7f050009;
        public static final int txt_hvac_upload_ko = 0x7f05000c;
        public static final int txt_hvac_upload_en = 0x7f05000b;
        public static final int txt_csv_app_guide_ko = 0x7f050006;
        public static final int txt_csv_app_guide_en = 0x7f050005;
        public static final int txt_ppt_app_guide_ko = 0x7f05000e;
        public static final int txt_ppt_app_guide_en = 0x7f05000d;
        public static final int txt_html_app_guide_ko = 0x7f050008;
        public static final int txt_html_app_guide_en = 0x7f050007;
    }

    public static final class layout {
        public static final int app_splash = 0x7f040000;
        public static final int splash = 0x7f040001;
    }

    public static final class id {
        public static final int progress_bar = 0x7f030000;
    }

    public static final class drawable {
        public static final int icon = 0x7f020000;
        public static final int main_logo = 0x7f020001;
        public static final int splash = 0x7f020002;
        public static final int splash2 = 0x7f020003;
    }

    public static final class array {
        public static final int bundled_in_assets = 0x7f010000;
        public static final int bundled_in_lib = 0x7f010001;
        public static final int bundled_libs = 0x7f010002;
        public static final int qt_libs = 0x7f010003;
        public static final int qt_sources = 0x7f010004;
    }
}
