/*
 * Static checks of the running device's API level against Marshmallow (23) and Nougat (24), for
 * code that depends on the platform version.
 */
package com.qualevik.sdk.crypto.util;

import android.os.Build;

/**
 * Platform version checks
 */
public class PlatformVersion {

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
