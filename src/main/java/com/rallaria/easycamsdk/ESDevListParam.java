package com.rallaria.easycamsdk;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The devices paired with a base station, as ESGetDevListCommand reads them. */
public class ESDevListParam {
    private List<ESDevListInfo> mDevList;

    /** May be null when the station has not answered. */
    public List<ESDevListInfo> getDevList() {
        return mDevList;
    }

    static void fill(ESDevListParam p, JSONObject o) {
        JSONArray arr = o.optJSONArray("devList");
        List<ESDevListInfo> list = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject d = arr.optJSONObject(i);
            ESDevListInfo info = new ESDevListInfo();
            info.mDevMac = d.optString("devMac");
            info.mDevName = d.optString("devName");
            info.mDevSn = d.optString("devSn");
            info.mDevType = d.optInt("devType");
            info.mOnlineStatus = d.optInt("onlineStatus");
            info.mNewestVersionCode = d.optInt("newestVersionCode");
            list.add(info);
        }
        p.mDevList = list;
    }

    /**
     * One paired device. Stored with Gson in the device table's pairedDevList column, so the field
     * names are the stored keys.
     */
    public static class ESDevListInfo {
        public String mDevMac;
        public String mDevName;
        public String mDevSn;
        public int mDevType;
        /** -1 connecting, 1 online, 0 or -3 offline. */
        public int mOnlineStatus;
        /** 1 when a newer firmware is available. */
        public int mNewestVersionCode;
    }
}
