package com.rallaria.easycamsdk;

/** The serial number of the sub-device to pair, and the MAC the station answers for it. */
public class ESStartSetupDevParam {
    private String mDevSn;
    private String mDevMac;

    public String getDevSn() {
        return mDevSn;
    }

    public void setDevSn(String devSn) {
        mDevSn = devSn;
    }

    public String getDevMac() {
        return mDevMac;
    }

    void setDevMac(String devMac) {
        mDevMac = devMac;
    }
}
