package com.rallaria.easycamsdk;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A base station's alarm messages, as ESGetMessageCommand reads them. */
public class ESGetMessageParam {
    private List<MsgListBean> mMsgList = new ArrayList<>();

    public List<MsgListBean> getMsgList() {
        return mMsgList;
    }

    static void fill(ESGetMessageParam p, JSONObject o) {
        JSONArray arr = o.optJSONArray("messages");
        List<MsgListBean> list = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject m = arr.optJSONObject(i);
            MsgListBean b = new MsgListBean();
            b.mMsgId = m.optInt("msgId");
            b.mMsgTime = m.optLong("msgTime");
            b.mMsgDate = m.optString("msgDate");
            b.mThumbailUrl = m.optString("thumbnailUrl");
            String data = m.optString("thumbnail");
            b.mThumbnailData = data.isEmpty() ? null : Base64.decode(data, Base64.DEFAULT);
            list.add(b);
        }
        p.mMsgList = list;
    }

    /** One event: 0 ring, 1 PIR; its time (ms), date "Y/M/D" and thumbnail (url and picture). */
    public static class MsgListBean {
        /** The screen sets it on the first message of each day, which shows the date header. */
        public boolean isShowMsgTime;
        private int mMsgId;
        private long mMsgTime;
        private String mMsgDate;
        private String mThumbailUrl;
        private byte[] mThumbnailData;
        private int mMsgDeleteState;

        public int getMsgId() {
            return mMsgId;
        }

        public long getMsgTime() {
            return mMsgTime;
        }

        public String getMsgDate() {
            return mMsgDate;
        }

        public String getmThumbailUrl() {
            return mThumbailUrl;
        }

        public void setmThumbailUrl(String url) {
            mThumbailUrl = url;
        }

        /** The thumbnail's picture as the station sent it (JPEG or PNG), or null. */
        public byte[] getThumbnailData() {
            return mThumbnailData;
        }

        /** 0 no select box, 1 unselected, 2 selected. */
        public int getMsgDeleteState() {
            return mMsgDeleteState;
        }
    }
}
