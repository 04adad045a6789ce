package com.mivenia.unicornsdk;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static int network_security_config = 2132082690;
        public static int network_security_config_debug = 2132082691;
    }
}
