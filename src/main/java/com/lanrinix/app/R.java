package com.lanrinix.app;

public final class R {
    private R() {}

    // Layout IDs
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    // ID references
    public static final class id {
        private id() {}
        public static int webview = 0x7f0801c4;
        public static int progress = 0x7f080144;
        public static int retry_button = 0x7f08014b;
        public static int error_panel = 0x7f0800a0;
        public static int error_message = 0x7f08009f;
        public static int browser_button = 0x7f08005a;
    }

    // Strings
    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
        public static int gcm_defaultSenderId = 0x7f100040;
        public static int google_api_key = 0x7f100041;
        public static int google_app_id = 0x7f100042;
        public static int google_crash_reporting_api_key = 0x7f100043;
        public static int project_id = 0x7f1000b0;
    }

    // Drawables
    public static final class drawable {
        private drawable() {}
        public static int ic_notification = 0x7f0700a6;
    }
    
    // Mipmaps
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }
}
