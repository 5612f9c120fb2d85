package nl.fenvalor.nfc;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int app_title = 0x7f0c001d;
        public static int prepare_link = 0x7f0c0045;
        public static int scan_mrz = 0x7f0c0047;
        public static int scan_cancel = 0x7f0c0046;
        public static int initial_status = 0x7f0c003a;
        public static int app_name = 0x7f0c001c;
        public static int ocr_title = 0x7f0c0044;
        public static int ocr_instruction = 0x7f0c003f;
        public static int ocr_hold = 0x7f0c003e;
        public static int ocr_ambiguous = 0x7f0c003c;
        public static int ocr_ready = 0x7f0c0042;
        public static int ocr_ready_corrected = 0x7f0c0043;
        public static int ocr_invalid = 0x7f0c0040;
        public static int light_toggle = 0x7f0c003b;
        public static int camera_allow = 0x7f0c0025;
        public static int camera_failed = 0x7f0c0027;
        public static int camera_denied = 0x7f0c0026;
        public static int ocr_failed = 0x7f0c003d;
        public static int ocr_privacy = 0x7f0c0041;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_probe = 0x7f070072;
    }

    public static final class style {
        private style() {}
        public static int Theme_FenvaLor = 0x7f0d010a;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0f0000;
    }
}
