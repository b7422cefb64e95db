// Stand-in for mixpanel's Base64Coder (not served here): hands on to the platform's Base64.
package com.mixpanel.android.network;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class Base64Coder {

    public static String encodeString(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
