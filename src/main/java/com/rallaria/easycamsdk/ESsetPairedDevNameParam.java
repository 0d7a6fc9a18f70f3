package com.rallaria.easycamsdk;

/** The new name of a device paired to a base station, named by MAC. */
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
