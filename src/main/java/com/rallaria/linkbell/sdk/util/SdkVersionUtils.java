package com.rallaria.linkbell.sdk.util;

import android.os.Build;

public class SdkVersionUtils {
    /** True on Android 10 (Q, API 29) and later. */
    public static boolean checkedAndroid_Q() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
