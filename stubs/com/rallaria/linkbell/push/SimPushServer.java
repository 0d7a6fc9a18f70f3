/*
 * STAND-IN for the push service (the P2P vendor's / FCM push) that brings device events to the
 * app. Nothing goes over the network: pressDoorbell(uid) plays a press of a simulated device's
 * doorbell button, and the event is handed to the registered listener (LinkBellService) on the
 * main thread.
 */
package com.rallaria.linkbell.push;

import android.os.Handler;
import android.os.Looper;

import com.rallaria.easycamsdk.SimDevices;

public class SimPushServer {
    public static final String EVENT_DOORBELL_PRESSED = "doorbell_pressed";
    public static final String EVENT_PIR = "pir_detected";

    public interface Listener {
        /** eventTime in ms. */
        void onPushEvent(String uid, String event, long eventTime);
    }

    private static Listener sListener;

    public static synchronized void setListener(Listener listener) {
        sListener = listener;
    }

    /** Presses the doorbell of the simulated device uid; false when there is no such device. */
    public static boolean pressDoorbell(String uid) {
        return push(uid, EVENT_DOORBELL_PRESSED);
    }

    /** The PIR sensor of the simulated device uid sees motion; false when there is no such device. */
    public static boolean detectMotion(String uid) {
        return push(uid, EVENT_PIR);
    }

    /** Hands event of the simulated device uid to the listener on the main thread. */
    private static boolean push(final String uid, final String event) {
        if (SimDevices.get().find(uid) == null) {
            return false;
        }
        final long time = System.currentTimeMillis();
        new Handler(Looper.getMainLooper()).post(() -> {
            Listener l;
            synchronized (SimPushServer.class) {
                l = sListener;
            }
            if (l != null) {
                l.onPushEvent(uid, event, time);
            }
        });
        return true;
    }
}
