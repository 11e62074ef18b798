package com.mivivio.comm;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int ic_launcher = 2131231146;

        private drawable() {
        }
    }

    public static final class raw {
        public static final int director_key = 2131886087;
        public static final int prime_key = 2131886090;

        private raw() {
        }
    }

    public static final class string {
        public static final int app_name = 2131951912;

        private string() {
        }
    }
}
