package com.soldatix.mobile;

public final class R {
    public static final class drawable {
        public static int launcher_icon = 0x7f050006;
        public static int service_icon = 0x7f050014;
        public static int splash = 0x7f050015;
        public static int splash_icon = 0x7f050016;
        private drawable() {}
    }
    public static final class xml {
        public static int qtprovider_paths = 0x7f0c0000;
        private xml() {}
    }
    public static final class string {
        public static int bundle_local_qt_libs = 0x7f090001;
        public static int fatal_error_msg = 0x7f090009;
        public static int static_init_classes = 0x7f09000a;
        public static int system_libs_prefix = 0x7f09000c;
        public static int unsupported_android_version = 0x7f09000d;
        public static int use_local_qt_libs = 0x7f09000e;
        private string() {}
    }
    public static final class style {
        public static int SoldatixSplashStyle = 0x7f0a0000;
        private style() {}
    }
    public static final class array {
        public static int bundled_libs = 0x7f010000;
        public static int load_local_libs = 0x7f010001;
        public static int qt_libs = 0x7f010002;
        private array() {}
    }
    private R() {}
}
