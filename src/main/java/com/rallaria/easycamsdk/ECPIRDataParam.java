package com.rallaria.easycamsdk;

import org.json.JSONObject;

/** The PIR sensor readings a device reports (engineering page). */
public class ECPIRDataParam {
    /** The sensor's current level (ADC value). */
    private int mPirValue;
    /** The level above which the sensor triggers. */
    private int mPirThreshold;
    /** Triggers since the device started. */
    private int mTriggerCount;
    /** UTC seconds of the last trigger, 0 if none. */
    private long mLastTriggerTime;

    public int getPirValue() {
        return mPirValue;
    }

    public int getPirThreshold() {
        return mPirThreshold;
    }

    public int getTriggerCount() {
        return mTriggerCount;
    }

    public long getLastTriggerTime() {
        return mLastTriggerTime;
    }

    static void fill(ECPIRDataParam p, JSONObject o) {
        p.mPirValue = o.optInt("pirValue", p.mPirValue);
        p.mPirThreshold = o.optInt("pirThreshold", p.mPirThreshold);
        p.mTriggerCount = o.optInt("pirTriggerCount", p.mTriggerCount);
        p.mLastTriggerTime = o.optLong("pirLastTriggerTime", p.mLastTriggerTime);
    }
}
