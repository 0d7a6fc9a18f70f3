package com.rallaria.linkbell.sdk.util;

import android.app.Activity;

import com.gyf.immersionbar.ImmersionBar;

/** Lets a screen's top bar sit under the transparent status bar. */
public class ImmersionBarUtil {

    public static void setTopBar(Activity activity, int viewId) {
        ImmersionBar.with(activity).titleBar(viewId).statusBarDarkFont(true).init();
    }
}
