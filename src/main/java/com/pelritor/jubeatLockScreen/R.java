package com.pelritor.jubeatLockScreen;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int e1=0x7f020000;
        public static final int e2=0x7f020001;
        public static final int e3=0x7f020002;
        public static final int e4=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int ic_launcher_old=0x7f020005;
        public static final int line_dot=0x7f020006;
        public static final int obj=0x7f020007;
        public static final int target=0x7f020008;
        public static final int usb=0x7f020009;
    }
    public static final class id {
        public static final int button1=0x7f050000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_maker=0x7f040002;
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
    }
}
