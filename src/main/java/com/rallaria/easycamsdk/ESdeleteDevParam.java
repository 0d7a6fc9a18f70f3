package com.rallaria.easycamsdk;

/** The station (uid) and the paired device (MAC) to unpair. */
public class ESdeleteDevParam {
    private String mDevMac;
    private String mUid;

    public String getDevMac() {
        return mDevMac;
    }

    public void setDevMac(String devMac) {
        mDevMac = devMac;
    }

    public String getmUid() {
        return mUid;
    }

    public void setmUid(String uid) {
        mUid = uid;
    }
}
