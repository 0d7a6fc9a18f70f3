/*
 * Holds the formatRet code from an SD format reply; compare it with SD_FORMAT_RESULT_SUCCESS.
 */
package com.rallaria.easycamsdk;

import org.json.JSONObject;

/** The result of an SD card format. */
public class ECSdFormatParam {
    public static final int SD_FORMAT_RESULT_SUCCESS = 0;

    /**
     * -1 until a reply with formatRet arrives.
     */
    private int mFormatRet = -1;

    public int getFormatRet() {
        return mFormatRet;
    }

    static void fill(ECSdFormatParam p, JSONObject o) {
        // A missing key keeps the current value.
        p.mFormatRet = o.optInt("formatRet", p.mFormatRet);
    }
}
