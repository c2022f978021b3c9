package com.telrorix.shield.downloads;

public final class R {
    private R() {
        // nop
    }

    public static final class string {
        public static int app_name = 2131820576;

        private string() {
            // nop
        }
    }

    public static final class style {
        public static int AppTheme = 2131886090;

        private style() {
            // nop
        }
    }
}
