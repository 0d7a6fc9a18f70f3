package com.rallaria.easycamsdk;

/** The name and device type (768..773) given to a paired sub-device, found by its MAC. */
public class ESsetPairedDevNameParam {
    private String mDevName;
    private int mDevType;
    private String mDevMac;

    public String getDevName() {
        return mDevName;
    }

    public void setDevName(String devName) {
        mDevName = devName;
    }

    public int getDevType() {
        return mDevType;
    }

    public void setDevType(int devType) {
        mDevType = devType;
    }

    public String getDevMac() {
        return mDevMac;
    }

    public void setDevMac(String devMac) {
        mDevMac = devMac;
    }
}
