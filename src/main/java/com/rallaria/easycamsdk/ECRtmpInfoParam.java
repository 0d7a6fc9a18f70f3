/*
 * Holds the RTMP push URL and moves it to and from the rtmpPushUrl JSON key for the RTMP get and
 * set commands.
 */
package com.rallaria.easycamsdk;

import org.json.JSONException;
import org.json.JSONObject;

/** The RTMP address the device pushes its live stream to. */
public class ECRtmpInfoParam {
    private String mPushUrl;

    public String getPushUrl() {
        return mPushUrl;
    }

    public void setPushUrl(String pushUrl) {
        mPushUrl = pushUrl;
    }

    void toJson(JSONObject o) throws JSONException {
        // A null URL removes the key, so no rtmpPushUrl is sent.
        o.put("rtmpPushUrl", mPushUrl);
    }

    static void fill(ECRtmpInfoParam p, JSONObject o) {
        // A missing key keeps the URL already held.
        p.mPushUrl = o.optString("rtmpPushUrl", p.mPushUrl);
    }
}
