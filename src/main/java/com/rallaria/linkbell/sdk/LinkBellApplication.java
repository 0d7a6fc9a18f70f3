package com.rallaria.linkbell.sdk;

import android.app.Application;

public class LinkBellApplication extends Application {

    /** True while a live-video page is open, so that a ring does not open another one. */
    public static boolean isInVideoPage = false;
}
