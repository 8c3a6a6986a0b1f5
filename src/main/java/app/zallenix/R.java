package app.zallenix;

/**
 * Сгенерированный класс с ресурсами.
 */
public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131427328;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_zallenix = 2130968582;
        public static int ic_vpn = 2130968583;
    }

    public static final class string {
        private string() {}

        public static int manager_signing_key = 2131492864;
    }
}
