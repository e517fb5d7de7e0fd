package com.github.bribelio.slidetounlock;

public final class R {

    private R() {
        // non-instantiatable class
    }

    public static final class string {

        private string() {
            // non-instantiatable class
        }

        public static int app_name = 0x7f120022; // R.string.app_name
    }
}
