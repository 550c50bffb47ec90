package com.qualevik.sdk.crypto.util;

import android.util.Base64;

/**
 * Text form of binary data (Base64), as keys are kept in the preferences
 */
public class TextCodec {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
