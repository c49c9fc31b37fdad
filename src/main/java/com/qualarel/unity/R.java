package com.qualarel.unity;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int native_share_app_icon = 2131296407;
        public static int native_share_app_name = 2131296408;
        public static int native_share_grid_view_holder = 2131296409;
    }

    public static final class layout {
        private layout() {}

        public static int native_share_custom_dialog_holder = 2131492912;
        public static int native_share_grid_element = 2131492913;
        public static int native_share_grid_view = 2131492914;
    }

    public static final class style {
        private style() {}

        public static int Theme_NativeShareTransparent = 2131755288;
    }
}
