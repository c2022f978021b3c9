package com.telrorix.widget;

public final class R {
    private R() {
    }


    public static final class dimen {
        private dimen() {
        }

        public static int widget_min_height = 0x7f070302;
        public static int widget_min_width = 0x7f070303;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int upcoming_widget_background_shape = 0x7f080388;
        public static int upcoming_widget_circle_shape = 0x7f080389;
        public static int upcoming_widget_item_shadow_bottom = 0x7f08038a;
        public static int upcoming_widget_item_shadow_top = 0x7f08038b;
        public static int upcoming_widget_live_background_shape = 0x7f08038c;
        public static int upcoming_widget_preview = 0x7f08038d;
    }

    public static final class id {
        private id() {
        }

        public static int container = 0x7f0a010a;
        public static int upcoming_day_circle = 0x7f0a03c2;
        public static int upcoming_item_container = 0x7f0a03c3;
        public static int upcoming_item_day_numeric = 0x7f0a03c4;
        public static int upcoming_item_day_text = 0x7f0a03c5;
        public static int upcoming_item_divider_top = 0x7f0a03c6;
        public static int upcoming_item_live_text = 0x7f0a03c7;
        public static int upcoming_item_thumbnail = 0x7f0a03c8;
        public static int upcoming_item_time = 0x7f0a03c9;
        public static int upcoming_item_title = 0x7f0a03ca;
        public static int upcoming_list = 0x7f0a03cb;
        public static int upcoming_logo = 0x7f0a03cc;
        public static int upcoming_no_result_text = 0x7f0a03cd;
        public static int upcoming_title = 0x7f0a03ce;
        public static int widget_background_image = 0x7f0a03e8;
    }

    public static final class layout {
        private layout() {
        }

        public static int upcoming_widget_layout = 0x7f0d00f7;
        public static int upcoming_widget_layout_list_item = 0x7f0d00f8;
    }

    public static final class string {
        private string() {
        }

        public static int upcoming_widget_live = 0x7f11019c;
        public static int upcoming_widget_no_result = 0x7f11019d;
        public static int upcoming_widget_title = 0x7f11019e;
    }

    public static final class xml {
        private xml() {
        }

        public static int upcoming_widget_provider = 0x7f14000b;
    }
}
