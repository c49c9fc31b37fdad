package com.dordania.game;

public final class R {

    public static final class color {
        public static int ic_launcher_8th_background = 2131034200;
        public static int ic_launcher_background = 2131034202;

        private color() {
        }
    }

    public static final class drawable {
        public static int an_cz = 2131165270;
        public static int an_fh = 2131165271;
        public static int ic_back = 2131165333;
        public static int ic_launcher = 2131165340;
        public static int ic_launcher_8th = 2131165341;
        public static int icon_logo1 = 2131165343;
        public static int icon_logo_di = 2131165345;
        public static int infoicon = 2131165346;
        public static int notify_icon = 2131165359;
        public static int shape = 2131165361;

        private drawable() {
        }
    }

    public static final class id {
        public static int notify_appName = 2131296417;
        public static int notify_appNameIco = 2131296418;
        public static int notify_background = 2131296419;
        public static int notify_content = 2131296420;
        public static int notify_icon = 2131296421;
        public static int notify_title = 2131296422;
        public static int txts = 2131296490;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492893;
        public static int layout_sdk_notify = 2131492905;
        public static int layout_sdk_notify_hw = 2131492906;
        public static int layout_sdk_notify_hw_noicon = 2131492907;
        public static int layout_sdk_notify_mi = 2131492908;
        public static int layout_sdk_notify_mi_noicon = 2131492909;
        public static int layout_sdk_notify_noicon = 2131492910;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558402;
        public static int ic_launcher_8th = 2131558403;
        public static int ic_launcher_8th_background = 2131558404;
        public static int ic_launcher_8th_foreground = 2131558405;
        public static int ic_launcher_8th_round = 2131558406;
        public static int ic_launcher_background = 2131558411;
        public static int ic_launcher_foreground = 2131558412;
        public static int ic_launcher_round = 2131558413;
        public static int notify_icon = 2131558414;

        private mipmap() {
        }
    }

    public static final class string {
        public static int cancel = 2131689514;
        public static int confirmText = 2131689569;
        public static int confirmTitle = 2131689570;
        public static int notify_name = 2131689581;
        public static int ok = 2131689582;

        private string() {
        }
    }

    public static final class style {
        public static int AppBaseTheme = 2131755013;
        public static int AppTheme = 2131755014;

        private style() {
        }
    }

    public static final class xml {
        public static int provider_paths = 2131886084;

        private xml() {
        }
    }

    private R() {
    }
}
