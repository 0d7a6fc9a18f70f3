package com.rallaria.linkbell.sdk.model;

import android.graphics.drawable.Drawable;

/** One row of the message list (MessageListAdapter): a device's ring or PIR event. */
public class MsgItemInfo {
    /** Event ids as MessageListAdapter reads them: 0..2 a ring, 3 a PIR event; -1 none. */
    public static final int EVENT_RING = 0;
    public static final int EVENT_PIR = 3;

    public Drawable mImg;
    public String mUid;
    public String mDevName;
    /** ms; -1 none. */
    public long mTime = -1L;
    public int mEventId = -1;
    public boolean mIsSelected;
    public boolean mShowSelectBox;
}
