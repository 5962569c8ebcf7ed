package com.evvonix.crop;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131886158;
        private string() {}
    }

    public static final class style {
        public static int AppBaseTheme = 2131951627;
        public static int AppTheme = 2131951628;
        private style() {}
    }
}
