package com.rallaria.linkbell.sdk.model;

import android.graphics.drawable.Drawable;

/** One row of a settings list (SettingListAdapter). */
public class SettingItemInfo {
    public String settingName;
    /** 0 shows the arrow, 1 hides it. */
    public int type;
    public long id;
    public Drawable iconRes;
    public String value;
    public boolean showTip;
}
