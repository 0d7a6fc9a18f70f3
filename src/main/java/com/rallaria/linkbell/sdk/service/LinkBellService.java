package com.rallaria.linkbell.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;

import com.rallaria.linkbell.push.PushTokenServer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rallaria.linkbell.push.SimPushServer;
import com.rallaria.linkbell.sdk.LinkBellApplication;
import com.rallaria.linkbell.sdk.activity.RingActivity;
import com.rallaria.linkbell.sdk.model.MsgItemInfo;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.MessageStore;

/** The app's background service: it learns of device-list changes and of the devices' push events. */
public class LinkBellService extends Service {
    /** Sent (locally) when a device was added, changed or removed. */
    public static final String ACTION_DEVICE_LIST_CHANGED = "action.device_list_changed";

    /** Sent when a device's doorbell was pressed; the live view shows a notice. */
    public static final String ACTION_DOORBELL_PRESSED = "action.doorbell_pressed";

    private final LinkBellServiceBinder mBinder = new LinkBellServiceBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        SimPushServer.setListener(this::onPushEvent);
    }

    @Override
    public void onDestroy() {
        SimPushServer.setListener(null);
        super.onDestroy();
    }

    private void onPushEvent(String uid, String event, long eventTime) {
        if (SimPushServer.EVENT_DOORBELL_PRESSED.equals(event)) {
            MessageStore.add(this, uid, MsgItemInfo.EVENT_RING, eventTime);
            onDoorbellPressed(uid, eventTime);
        } else if (SimPushServer.EVENT_PIR.equals(event)) {
            MessageStore.add(this, uid, MsgItemInfo.EVENT_PIR, eventTime);
        }
    }

    /** Tells an open live view, or else opens the call screen of a saved device. */
    private void onDoorbellPressed(String uid, long eventTime) {
        sendBroadcast(new Intent(ACTION_DOORBELL_PRESSED).setPackage(getPackageName()).putExtra("UID", uid));
        if (LinkBellApplication.isInVideoPage) {
            return;
        }
        DevListDatabaseHelper db = new DevListDatabaseHelper(this);
        try (Cursor c = db.query(uid)) {
            if (!c.moveToFirst()) {
                return;
            }
            // A new call: RingActivity closes at once while END_RING is still set from the last one.
            getSharedPreferences("LINKBELL", MODE_PRIVATE).edit().putBoolean("END_RING", false).apply();
            Intent ring = new Intent(this, RingActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("FROM", "VIDEO_CALL")
                    .putExtra("DEV_NAME", c.getString(2))
                    .putExtra("UID", uid)
                    .putExtra("USERNAME", c.getString(4))
                    .putExtra("PASSWORD", c.getString(5))
                    .putExtra("EVENT_TIME", eventTime)
                    .putExtra("DEV_TYPE", c.getInt(1))
                    .putExtra("MAC", "")
                    .putExtra("SN", "");
            startActivity(ring);
        } finally {
            db.close();
        }
    }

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
