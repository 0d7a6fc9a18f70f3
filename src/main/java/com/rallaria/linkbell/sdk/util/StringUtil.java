package com.rallaria.linkbell.sdk.util;

/**
 * String helpers: hex text back to bytes (the playback cache files) and the display length of a
 * name, where a character outside ASCII counts as two.
 */
public class StringUtil {

    public static byte[] toByteArray(String hex) {
        int len = hex.length() / 2;
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    public static int stringLength(String value) {
        int length = 0;
        for (int i = 0; i < value.length(); i++) {
            length += value.charAt(i) < 0x80 ? 1 : 2;
        }
        return length;
    }
}
