package com.rallaria.linkbell.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.rallaria.linkbell.push.PushTokenServer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/** The app's background service: it learns of device-list changes and of the devices' push events. */
public class LinkBellService extends Service {
    /** Sent (locally) when a device was added, changed or removed. */
    public static final String ACTION_DEVICE_LIST_CHANGED = "action.device_list_changed";

    private final LinkBellServiceBinder mBinder = new LinkBellServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LinkBellServiceBinder extends Binder {

        public void notifyDeviceListChanged() {
            LocalBroadcastManager.getInstance(LinkBellService.this).sendBroadcast(new Intent(ACTION_DEVICE_LIST_CHANGED));
        }

        /** Starts the DPS push client; the token it is issued lands in prefs DPS_INFO/DPS_TOKEN. */
        public void notifyStartDps() {
            new Thread(() -> {
                String token = PushTokenServer.getInstance().requestToken(getPackageName());
                getSharedPreferences("DPS_INFO", MODE_PRIVATE).edit().putString("DPS_TOKEN", token).apply();
            }).start();
        }
    }
}
