package com.rallaria.linkbell.sdk;

import android.app.Application;
import android.content.Intent;

import com.rallaria.linkbell.sdk.service.LinkBellService;

public class LinkBellApplication extends Application {

    /** True while a live-video page is open, so that a ring does not open another one. */
    public static boolean isInVideoPage = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // The service takes the devices' push events (doorbell rings).
        startService(new Intent(this, LinkBellService.class));
    }
}
