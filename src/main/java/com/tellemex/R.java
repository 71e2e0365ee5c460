package com.tellemex;

public final class R {
    private R() {}

    public static final class color {
        public static int black  = 0x7F050021;
        public static int messenger_icon_background  = 0x7F05004A;
        public static int purple_200  = 0x7F050056;
        public static int purple_500  = 0x7F050057;
        public static int purple_700  = 0x7F050058;
        public static int teal_200  = 0x7F050065;
        public static int teal_700  = 0x7F050066;
        public static int white  = 0x7F05006B;

        private color() {}
    }

    public static final class drawable {
        public static int ic_fishtok_logo  = 0x7F0800AC;
        public static int ic_launcher_background  = 0x7F0800AD;
        public static int ic_launcher_foreground  = 0x7F0800AE;
        public static int messenger_icon  = 0x7F0800AF;
        public static int messenger_icon_inset  = 0x7F0800B0;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher  = 0x7F0E0000;
        public static int ic_launcher_round  = 0x7F0E0001;
        public static int ic_messenger  = 0x7F0E0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name  = 0x7F10001C;

        private string() {}
    }

    public static final class style {
        public static int Theme_MyApplication  = 0x7F110134;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules  = 0x7F130000;
        public static int data_extraction_rules  = 0x7F130001;
        public static int messenger_backup_rules  = 0x7F130002;
        public static int messenger_extraction_rules  = 0x7F130003;

        private xml() {}
    }
}
