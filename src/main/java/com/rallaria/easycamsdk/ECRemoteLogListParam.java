package com.rallaria.easycamsdk;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The names of the log files a device keeps. */
public class ECRemoteLogListParam {
    /** 0 when the device could list its logs. */
    private int mResult = -1;
    private List<String> mLogList = new ArrayList<>();

    public int getResult() {
        return mResult;
    }

    public List<String> getLogList() {
        return mLogList;
    }

    static void fill(ECRemoteLogListParam p, JSONObject o) {
        p.mResult = o.optInt("result", p.mResult);
        JSONArray list = o.optJSONArray("logList");
        if (list != null) {
            p.mLogList = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                p.mLogList.add(list.optString(i));
            }
        }
    }
}
