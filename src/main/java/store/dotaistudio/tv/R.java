package store.dotaistudio.tv;

public final class R {
    private R() {}

    public static final class color {
        public static int background = 0x7f030002;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f05005b;
        public static int ic_launcher_foreground = 0x7f05005c;
        public static int ic_launcher_monochrome = 0x7f05005d;
        public static int studio_mark = 0x7f0500b7;
        private drawable() {}
    }

    public static final class layout {
        public static int mini_video = 0x7f090015;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c0003;
        private string() {}
    }

    public static final class style {
        public static int Theme_DotStudioTV = 0x7f0d002e;
        private style() {}
    }

}
