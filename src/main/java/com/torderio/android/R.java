package com.torderio.android;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static int com_torderio_bg_voice_message=0x7f020000;
        public static int com_torderio_btn_blue=0x7f020001;
        public static int com_torderio_btn_white=0x7f020002;
        public static int com_torderio_window_background=0x7f020003;
        public static int ic_launcher=0x7f020004;
        public static int sample=0x7f020005;
    }
    public static final class id {
        public static int com_torderio_base_viewpager=0x7f050000;
    }
    public static final class layout {
        public static int activity_sample=0x7f030000;
    }
    public static final class raw {
        public static int images=0x7f040000;
    }
    public static final class string {
        public static int app_id=0x7f060001;
        public static int app_name=0x7f060000;
    }
    public static final class style {
        public static int AppBaseTheme=0x7f070000;
        public static int AppTheme=0x7f070001;
    }
}
