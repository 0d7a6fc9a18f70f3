package com.rallaria.linkbell.sdk.model;

import android.graphics.drawable.Drawable;

/** One device type in the add-device list. */
public class DeviceSelectItemInfo {
    public Drawable img;
    public String name;
    public String subTitle;
    public boolean isNewDevice;
    public int devType;
}
