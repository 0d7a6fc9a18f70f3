/*
 * STAND-IN for the device-side Wi-Fi provisioning library (LinkWiFiConfigApi: "SinVoice" sound
 * wave, HiSilicon multicast and device-hotspot (AP) config). It plays no sound and sends nothing:
 * it hands the Wi-Fi credentials to the matching simulated device of the EasyCamApi stand-in,
 * which takes the device password it is handed and comes online on that network, and calls the PlayListener as a real play would.
 */
package com.rallaria.wificonfig;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.SimDevices;

public class LinkWiFiConfigApi {
    private static final String TAG = "LinkWiFiConfig(stand-in)";
    /** How long one play of the sound signal lasts. */
    public static final long PLAY_MS = 1000;

    public interface PlayListener {
        void onSinVoicePlayStart();

        void onSinVoicePlayEnd();
    }

    private static LinkWiFiConfigApi sInstance;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private PlayListener mListener;
    private boolean mPlaying;

    public static synchronized LinkWiFiConfigApi getInstance() {
        if (sInstance == null) {
            sInstance = new LinkWiFiConfigApi();
        }
        return sInstance;
    }

    public void setListener(PlayListener listener) {
        mListener = listener;
    }

    /** Plays the credentials for uid, over and over until stopSmartConfig(); 0 = started. */
    public int startSmartConfig(Context ctx, String uid, String ssid, String wifiPwd, String devPwd, boolean isTestTool) {
        SimDevices.Device device = EasyCamApi.getInstance().getSimDevices().find(uid);
        mPlaying = true;
        mMain.post(() -> play(device, ssid, wifiPwd, devPwd));
        return 0;
    }

    private void play(SimDevices.Device device, String ssid, String wifiPwd, String devPwd) {
        if (!mPlaying) {
            return;
        }
        if (mListener != null) {
            mListener.onSinVoicePlayStart();
        }
        mMain.postDelayed(() -> {
            if (!mPlaying) {
                return;
            }
            giveCredentials(device, ssid, wifiPwd, devPwd);
            if (mListener != null) {
                mListener.onSinVoicePlayEnd();
            }
            play(device, ssid, wifiPwd, devPwd);
        }, PLAY_MS);
    }

    public void stopSmartConfig() {
        mPlaying = false;
    }

    public void stopHisiMulticast() {
    }

    /** Sends the credentials to the device whose hotspot the phone is joined to. */
    public int startAPConfig(Context ctx, String ssid, String wifiPwd, String devPwd, String bcastAddr) {
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        String hotspot = info == null || info.getSSID() == null ? "" : info.getSSID().replace("\"", "");
        for (SimDevices.Device d : EasyCamApi.getInstance().getSimDevices().devices()) {
            String uid = d.uid().replace(" ", "");
            if (hotspot.equals(uid) || hotspot.endsWith("_" + uid)) {
                giveCredentials(d, ssid, wifiPwd, devPwd);
                return 0;
            }
        }
        Log.d(TAG, "no simulated device behind hotspot " + hotspot);
        return -1;
    }

    public void stopAPConfig() {
    }

    private static void giveCredentials(SimDevices.Device device, String ssid, String wifiPwd, String devPwd) {
        if (device == null) {
            return;
        }
        try {
            device.state().put("wifiSsid", ssid).put("wifiPwd", wifiPwd);
        } catch (Exception ignored) {
        }
        device.setPassword(devPwd);
        device.setOnline(true);
    }
}
