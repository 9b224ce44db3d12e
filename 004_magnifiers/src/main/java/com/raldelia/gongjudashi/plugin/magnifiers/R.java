package com.raldelia.gongjudashi.plugin.magnifiers;

/* AUTO-GENERATED FILE.  DO NOT MODIFY.
 */

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bg_mask=0x7f020000;
        public static final int ic_btn_flash_off=0x7f020001;
        public static final int ic_btn_flash_on=0x7f020002;
        public static final int ic_launcher=0x7f020003;
        public static final int magnifier=0x7f020004;
    }
    public static final class id {
        public static final int content_all=0x7f050000;
        public static final int cover=0x7f050003;
        public static final int flash=0x7f050005;
        public static final int flash_layout=0x7f050004;
        public static final int preview=0x7f050002;
        public static final int preview_layout=0x7f050001;
    }
    public static final class layout {
        public static final int activity_magnifier=0x7f030000;
        public static final int cover=0x7f030001;
        public static final int flash_layout=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int camera_disabled=0x7f040004;
        public static final int camera_error_title=0x7f040002;
        public static final int cannot_connect_camera=0x7f040003;
        public static final int dialog_ok=0x7f040005;
        public static final int flash=0x7f040001;
    }
}
