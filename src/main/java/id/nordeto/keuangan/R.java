package id.nordeto.keuangan;

/**
 * Resource IDs of the application.
 */
public final class R {

    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131361792;

        private mipmap() {}
    }
    public static final class drawable {
        public static int ic_launcher_background = 2131034139;
        public static int ic_launcher_foreground = 2131034140;
        public static int ic_launcher_monochrome = 2131034141;
        public static int ic_stat_notify = 2131034142;

        private drawable() {}
    }
    public static final class bool {
        public static int is_tablet = 2130837504;

        private bool() {}
    }
    public static final class color {
        public static int ic_launcher_background_end = 2130903055;
        public static int ic_launcher_background_start = 2130903056;
        public static int notification_accent = 2130903057;
        public static int window_background = 2130903062;

        private color() {}
    }
    public static final class style {
        public static int Theme_Keuangan = 2131558410;

        private style() {}
    }
    public static final class xml {
        public static int data_extraction_rules = 2131689472;
        public static int file_paths = 2131689473;
        public static int network_security_config = 2131689474;

        private xml() {}
    }
    public static final class string {
        public static int app_name = 2131492865;

        private string() {}
    }
    public static final class font {
        public static int inter_bold = 2131099648;
        public static int inter_medium = 2131099649;
        public static int inter_regular = 2131099650;
        public static int inter_semibold = 2131099651;

        private font() {}
    }
}
