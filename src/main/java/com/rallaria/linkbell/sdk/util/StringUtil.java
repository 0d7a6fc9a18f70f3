package com.rallaria.linkbell.sdk.util;

public class StringUtil {
    /** Display length: a character outside ASCII (e.g. CJK) counts as 2. */
    public static int stringLength(String s) {
        if (s == null) {
            return 0;
        }
        int len = 0;
        for (int i = 0; i < s.length(); i++) {
            len += s.charAt(i) < 0x80 ? 1 : 2;
        }
        return len;
    }
}
