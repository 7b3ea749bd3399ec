package com.alrenex.chromalink.preview;

public final class R {
    public static final class style { public static final int AppTheme = 0x7f030000; }
    public static final class mipmap { public static final int ic_launcher = 0x7f020000; }
    public static final class drawable {
        public static final int ic_chromalink = 0x7f010000;
        public static final int ic_chromalink_background = 0x7f010001;
        public static final int ic_chromalink_foreground = 0x7f010002;
        public static final int ic_chromalink_monochrome = 0x7f010003;
    }
}
