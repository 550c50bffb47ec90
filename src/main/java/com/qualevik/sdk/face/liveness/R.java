package com.qualevik.sdk.face.liveness;

public final class R {

    private R() {
    }

    public static final class string {

        private string() {}
        public static final int opencv_license = 0x7f110216;
        public static final int opencv_license_title = 0x7f110217;

    }

}
