package com.rallaria.easycamsdk;

import org.json.JSONException;
import org.json.JSONObject;

/** LED fill light settings. A value still at -1 (never read or set) is not sent. */
public class ECLedFillLightParam {
    /** 0 auto, 1 force day, 2 force night. */
    private int mMode = -1;
    private int mIntensity = -1;

    public int getmMode() {
        return mMode;
    }

    public void setmMode(int mode) {
        mMode = mode;
    }

    public int getmIntensity() {
        return mIntensity;
    }

    public void setmIntensity(int intensity) {
        mIntensity = intensity;
    }

    void toJson(JSONObject o) throws JSONException {
        if (mMode != -1) {
            o.put("ledMode", mMode);
        }
        if (mIntensity != -1) {
            o.put("ledIntensity", mIntensity);
        }
    }

    static void fill(ECLedFillLightParam p, JSONObject o) {
        p.mMode = o.optInt("ledMode", p.mMode);
        p.mIntensity = o.optInt("ledIntensity", p.mIntensity);
    }
}
