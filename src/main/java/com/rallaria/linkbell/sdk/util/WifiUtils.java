package com.rallaria.linkbell.sdk.util;

public class WifiUtils {
    /** WifiInfo.getSSID() wraps a UTF-8 SSID in double quotes; this strips them. */
    public static String replaceSSID(String ssid) {
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
