package com.rallaria.linkbell.sdk;

import com.rallaria.linkbell.sdk.activity.DoorBellMainActivity;

/** Entry points of the SDK that a host app may change. */
public class LinkBellSdk {
    private static LinkBellSdk sInstance;

    private Class<?> mDevAddCompleteActivityCls = DoorBellMainActivity.class;

    public static synchronized LinkBellSdk getInstance() {
        if (sInstance == null) {
            sInstance = new LinkBellSdk();
        }
        return sInstance;
    }

    /** The screen shown once a device has been added: the home screen. */
    public Class<?> getDevAddCompleteActivityCls() {
        return mDevAddCompleteActivityCls;
    }
}
