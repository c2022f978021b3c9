package com.telrorix.video;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int landscape_only = 2131034119;

        private bool() {
        }
    }

    public static final class drawable {
        public static int ic_info = 2131231144;
        public static int ic_launcher_background = 2131231153;
        public static int ic_schedule = 2131231324;
        public static int ic_statistics = 2131231337;
        public static int ic_statistics_crossed = 2131231338;
        public static int ic_statistics_outline = 2131231339;
        public static int ic_stats_max = 2131231342;
        public static int ic_stats_min = 2131231343;

        private drawable() {
        }
    }
}
