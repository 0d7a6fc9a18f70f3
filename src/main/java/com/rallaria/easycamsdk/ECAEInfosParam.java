/*
 * Holds one device's auto-exposure readings. ECAEInfosGetCommand fills it from the reply through
 * fill, and callers read it through the getters, since nothing outside this package can set the
 * fields.
 */
package com.rallaria.easycamsdk;

import org.json.JSONObject;

/** The auto-exposure values a device reports (for the remote debug screen). */
public class ECAEInfosParam {
    private String mSensorType;
    private int mLum;
    private int mExpTime;
    private int mExpVal;
    /** In microseconds. */
    private int mStableTime;
    private String mRegs;

    public String getSensorType() {
        return mSensorType;
    }

    public int getLum() {
        return mLum;
    }

    public int getExpTime() {
        return mExpTime;
    }

    public int getExpVal() {
        return mExpVal;
    }

    public int getStableTime() {
        return mStableTime;
    }

    public String getRegs() {
        return mRegs;
    }

    /**
     * Each value falls back to its current one, so a missing key keeps the earlier reading; on a
     * fresh object the ints stay 0 and the strings null.
     */
    static void fill(ECAEInfosParam p, JSONObject o) {
        p.mSensorType = o.optString("sensorType", p.mSensorType);
        p.mLum = o.optInt("lum", p.mLum);
        p.mExpTime = o.optInt("expTime", p.mExpTime);
        p.mExpVal = o.optInt("expVal", p.mExpVal);
        p.mStableTime = o.optInt("stableTime", p.mStableTime);
        p.mRegs = o.optString("regs", p.mRegs);
    }
}
