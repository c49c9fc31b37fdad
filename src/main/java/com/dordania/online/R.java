package com.dordania.online;

public final class R {

    private R() { }

    public static final class color {
        private color() { }

        public static int ic_launcher_apk_background = 0x7f050059;
    }

    public static final class drawable {
        private drawable() { }

        public static int ic_launcher_apk = 0x7f07009e;
        public static int icon_logo2 = 0x7f0700a0;

    }

    public static final class mipmap {
        private mipmap() { }

        public static int ic_launcher_apk = 0x7f0d0007;
        public static int ic_launcher_apk_background = 0x7f0d0008;
        public static int ic_launcher_apk_foreground = 0x7f0d0009;
        public static int ic_launcher_apk_round = 0x7f0d000a;

    }
}
