package in.pelnovel.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int dear_logo = 2130771968;
        public static int ic_app = 2130771969;
        public static int ic_lucide_calendar_days = 2130771970;
        public static int ic_lucide_chevron_left = 2130771971;
        public static int ic_lucide_chevron_right = 2130771972;
        public static int ic_lucide_clover = 2130771973;
        public static int ic_lucide_crown = 2130771974;
        public static int ic_lucide_external_link = 2130771975;
        public static int ic_lucide_eye = 2130771976;
        public static int ic_lucide_file_image = 2130771977;
        public static int ic_lucide_file_text = 2130771978;
        public static int ic_lucide_files = 2130771979;
        public static int ic_lucide_globe = 2130771980;
        public static int ic_lucide_hash = 2130771981;
        public static int ic_lucide_list = 2130771982;
        public static int ic_lucide_refresh_cw = 2130771983;
        public static int ic_lucide_search = 2130771984;
        public static int ic_lucide_share_2 = 2130771985;
        public static int ic_lucide_sparkles = 2130771986;
        public static int ic_lucide_star = 2130771987;
        public static int ic_lucide_ticket = 2130771988;
        public static int ic_lucide_trophy = 2130771989;
        public static int ic_lucide_x = 2130771990;
        public static int ic_lucide_youtube = 2130771991;
        public static int royal_category_logo = 2130771992;
        public static int royal_logo = 2130771993;

        private drawable() {
        }
    }

    public static final class raw {
        public static int lucide_license = 2130837504;

        private raw() {
        }
    }

    public static final class style {
        public static int AppTheme = 2130903040;
        public static int BaseAppTheme = 2130903041;

        private style() {
        }
    }
}
