package com.rallaria.easycamsdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Motion (PIR) detection settings. Serializable: the zone editor receives it as an extra. */
public class ECPIRInfoParam implements Serializable {
    private boolean mEnable;
    /** Person detection: 1 or 2 on, 0 off; -1 until read or set (then not sent). */
    private int mAiDetType = -1;
    /** Detection zone: 18 row masks, low 32 bits used, bit 31 = first cell of the row. */
    private List<Long> mAiDetRoi = new ArrayList<>();

    public boolean isEnable() {
        return mEnable;
    }

    public void setEnable(boolean enable) {
        mEnable = enable;
    }

    public int getmAiDetType() {
        return mAiDetType;
    }

    public void setmAiDetType(int aiDetType) {
        mAiDetType = aiDetType;
    }

    public List<Long> getmAiDetRoi() {
        return mAiDetRoi;
    }

    public void setmAiDetRoi(List<Long> aiDetRoi) {
        mAiDetRoi = aiDetRoi;
    }

    void toJson(JSONObject o) throws JSONException {
        o.put("pirEnable", mEnable);
        if (mAiDetType != -1) {
            o.put("aiDetType", mAiDetType);
        }
        if (mAiDetRoi != null && !mAiDetRoi.isEmpty()) {
            o.put("aiDetRoi", new JSONArray(mAiDetRoi));
        }
    }

    static void fill(ECPIRInfoParam p, JSONObject o) {
        p.mEnable = o.optBoolean("pirEnable", p.mEnable);
        p.mAiDetType = o.optInt("aiDetType", p.mAiDetType);
        JSONArray roi = o.optJSONArray("aiDetRoi");
        if (roi != null) {
            p.mAiDetRoi = new ArrayList<>();
            for (int i = 0; i < roi.length(); i++) {
                p.mAiDetRoi.add(roi.optLong(i));
            }
        }
    }
}
