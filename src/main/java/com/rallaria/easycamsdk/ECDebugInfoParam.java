package com.rallaria.easycamsdk;

import org.json.JSONException;
import org.json.JSONObject;

/** The device's remote debug settings (remote debug screen). */
public class ECDebugInfoParam {
    /** 0 NONE, 1 ERROR, 2 WARNING, 3 DEBUG, 4 ALL. */
    private int mLogLevel;
    /** 1: the device saves its log to the SD card. */
    private int mSaveLog;
    /** The device's product name (its log folder on the SD card); null when not reported. */
    private String mProductName;

    public int getLogLevel() {
        return mLogLevel;
    }

    public void setLogLevel(int logLevel) {
        mLogLevel = logLevel;
    }

    public int getSaveLog() {
        return mSaveLog;
    }

    public void setSaveLog(int saveLog) {
        mSaveLog = saveLog;
    }

    public String getProductName() {
        return mProductName;
    }

    void toJson(JSONObject o) throws JSONException {
        o.put("logLevel", mLogLevel);
        o.put("saveLog", mSaveLog);
    }

    static void fill(ECDebugInfoParam p, JSONObject o) {
        p.mLogLevel = o.optInt("logLevel", p.mLogLevel);
        p.mSaveLog = o.optInt("saveLog", p.mSaveLog);
        p.mProductName = o.optString("productName", null);
    }
}
