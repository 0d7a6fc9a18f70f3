/*
 * STAND-IN for the native P2P library (EasyCamApi) that reaches the real cameras, doorbells and
 * base stations. It cannot be had here, so this class plays the simulated devices listed in
 * sim-devices.json beside it, on this machine, and sends nothing over the network: the broadcast
 * and fixed addresses it is handed are only read. Only the members the app calls are here.
 *
 * Commands: every command's getMessage() JSON carries a "cmdId"; the "commands" table of the data
 * file says what the device does with it: "get" answers the device's state, "set" copies the
 * message's fields into the state and answers it, "reset" restores the data file's state, and any
 * other word names a class com.rallaria.easycamsdk.Sim<word> (a SimCommand) that does the work.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EasyCamApi {
    private static final String TAG = "EasyCamApi(stand-in)";

    public interface LoginResultCallback {
        void onLoginResult(int sessionHandle, int errorCode, int notificationToken, int isCharging, int battery);
    }

    public interface CommandResultCallback {
        void onCommandResult(int handle, int seq, int what, String data);
    }

    public interface EasyCamAVStreamCallback {
        void receiveVideoStream(int handle, byte[] data, int len, int frameIndex, long timestamp, int frameType,
                                int width, int height, int frameRate, int reserved, int reserved2, IVPRect[] rects);

        void receiveAudioStream(int handle, byte[] data, int len, int audioType, long timestamp);
    }

    public interface EasyCamPlaybackStreamCallback {
        void receiveVideoStream(int handle, byte[] rawData, int dataLen, int offset, long timeStamp, int dataType,
                                int width, int height, int sessionNo, int frameRate, int onLineNum, IVPRect[] rects);

        void receiveAudioStream(int handle, byte[] rawData, int dataLen, int offset, long timeStamp, int sessionNo);

        void playRecordEnd(int handle, int sessionNo);
    }

    public interface onPBVideoAndAudioRecvDataCallBack {
        void receviePbVideoAndAudioData(int handle, byte[] rawData, int dataLen, int streamType, long timeStamp,
                                        int channel, int sessionNo, int dataType, int width, int height,
                                        int frameRate, int onLineNum, IVPRect[] rects, String fileName);

        void playRecordEnd(int handle, int sessionNo);
    }

    public interface OnThumbnailRecvDataCallback {
        void recevieThumbnailData(int bitmapConfig, long id, int imgLen, byte[] imgData);
    }

    public interface EasyCamFileDownloadDataCallback {
        void receiveData(int localHandle, byte[] data, int size, int sessionNo);
    }

    private static EasyCamApi sInstance;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final Map<Integer, LoginResultCallback> mLoginCallbacks = new HashMap<>();
    /** Open handles and the device each one reaches. */
    private final Map<Integer, SimDevices.Device> mSessions = new HashMap<>();
    private int mNextHandle = 1;
    private CommandResultCallback mCommandResultCallback;
    EasyCamAVStreamCallback mAVStreamCallback;
    EasyCamPlaybackStreamCallback mPBAVStreamCallback;
    OnThumbnailRecvDataCallback mThumbnailRecvDataCallback;
    EasyCamFileDownloadDataCallback mFileDownloadDataCallback;

    public static synchronized EasyCamApi getInstance() {
        if (sInstance == null) {
            sInstance = new EasyCamApi();
        }
        return sInstance;
    }

    /** The simulated devices (for the host and tests: press a doorbell, read a state back). */
    public SimDevices getSimDevices() {
        return SimDevices.get();
    }

    Handler mainHandler() {
        return mMain;
    }

    public synchronized void addLogInResultCallback(LoginResultCallback cb, int seq) {
        mLoginCallbacks.put(seq, cb);
    }

    public synchronized void removeLogInResultCallback(LoginResultCallback cb) {
        if (cb == null) {
            return;
        }
        Iterator<Map.Entry<Integer, LoginResultCallback>> it = mLoginCallbacks.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue() == cb) {
                it.remove();
            }
        }
    }

    public int logIn(String uid, String password, String bcastAddr, int seq, int videoStreamType, int channel,
                     int streamType, int netSeq, int timeoutSec) {
        Log.d(TAG, "logIn " + uid + " bcast " + bcastAddr);
        return login(SimDevices.get().find(uid), password, seq);
    }

    public int loginStation(String uid, String mac, String user, String password, int seq, int videoStreamType,
                            int channel, int streamType, int netSeq, int timeoutSec) {
        SimDevices.Device station = SimDevices.get().find(uid);
        SimDevices.Device target = station;
        if (station != null && mac != null && !mac.isEmpty()) {
            target = station.subDevice(mac);
        }
        return login(target, station == null ? null : password, seq, station);
    }

    private int login(SimDevices.Device device, String password, int seq) {
        return login(device, password, seq, device);
    }

    /** Opens a handle at once; the result reaches the callback of seq after this call has returned. */
    private synchronized int login(SimDevices.Device device, String password, int seq, SimDevices.Device auth) {
        final int handle = mNextHandle++;
        final int result;
        if (device == null || auth == null || !auth.isOnline()) {
            result = -1;
        } else if (!auth.password().equals(password)) {
            result = -2;
        } else {
            result = 0;
            mSessions.put(handle, device);
        }
        final int battery = device == null ? 0 : device.state().optInt("battery", 100);
        final int seqFinal = seq;
        mMain.post(() -> {
            LoginResultCallback cb;
            synchronized (EasyCamApi.this) {
                cb = mLoginCallbacks.get(seqFinal);
            }
            if (cb != null) {
                cb.onLoginResult(handle, result, handle, 0, battery);
            }
        });
        return handle;
    }

    public synchronized int logOut(int handle) {
        return mSessions.remove(handle) == null ? -1 : 0;
    }

    public int logoutStation(int handle) {
        return logOut(handle);
    }

    /** The simulated device behind a logged-in handle, or null. */
    public synchronized SimDevices.Device deviceOf(int handle) {
        return mSessions.get(handle);
    }

    public void setCommandResultCallback(CommandResultCallback cb) {
        mCommandResultCallback = cb;
    }

    /** Hands a command to the device behind handle; its answer comes later through the callback. */
    public int sendCommand(final int handle, final int seq, final String message) {
        final SimDevices.Device device = deviceOf(handle);
        if (device == null) {
            return -1;
        }
        mMain.post(() -> {
            int what;
            JSONObject reply = new JSONObject();
            try {
                JSONObject msg = new JSONObject(message);
                int cmdId = msg.getInt("cmdId");
                if (device.failCode(cmdId) != null) {
                    what = device.failCode(cmdId);
                    if (what == SimDevices.NO_ANSWER) {
                        return;
                    }
                } else {
                    what = SimDevices.get().run(device, cmdId, handle, seq, msg, reply);
                    if (what == SimDevices.NO_ANSWER) {
                        return;
                    }
                }
                reply.put("cmdId", cmdId);
            } catch (Exception e) {
                Log.e(TAG, "command failed: " + message, e);
                what = -4;
            }
            CommandResultCallback cb = mCommandResultCallback;
            if (cb != null) {
                cb.onCommandResult(handle, seq, what, reply.toString());
            }
        });
        return 0;
    }

    /** A command's answer that a SimCommand gives later, from any thread. */
    void answer(final int handle, final int seq, final int what, final String data) {
        mMain.post(() -> {
            CommandResultCallback cb = mCommandResultCallback;
            if (cb != null) {
                cb.onCommandResult(handle, seq, what, data);
            }
        });
    }

    /** Registers a push subscription for uid; the device's state keeps it as "pushSubscription". */
    public int subscribeMessage(String uid, String appName, String pushArg, String msgToken, String devName,
                                int eventChannel) {
        SimDevices.Device d = SimDevices.get().find(uid);
        if (d == null) {
            return -1;
        }
        try {
            d.state().put("pushSubscription", new JSONObject().put("appName", appName).put("pushArg", pushArg)
                    .put("token", msgToken).put("devName", devName).put("notificationToken", eventChannel));
        } catch (Exception e) {
            return -1;
        }
        return SimPush.subscribe(uid, appName, eventChannel);
    }

    public int unSubscribe(String uid, String appName, String pushArg, String msgToken, int eventChannel) {
        SimDevices.Device d = SimDevices.get().find(uid);
        JSONObject subscription = d == null ? null : d.state().optJSONObject("pushSubscription");
        if (subscription != null && subscription.optString("appName").equals(appName)) {
            d.state().remove("pushSubscription");
        }
        return SimPush.unSubscribe(uid, appName, eventChannel);
    }

    public void setAVStreamCallback(EasyCamAVStreamCallback cb) {
        mAVStreamCallback = cb;
        SimStreamer.get().update(this);
    }

    /** The open sessions (handle to device), for the stream of SimStreamer. */
    synchronized Map<Integer, SimDevices.Device> sessions() {
        return new HashMap<>(mSessions);
    }

    public void setPBAVStreamCallback(EasyCamPlaybackStreamCallback cb) {
        mPBAVStreamCallback = cb;
    }

    public void setmThumbnailRecvDataCallback(OnThumbnailRecvDataCallback cb) {
        mThumbnailRecvDataCallback = cb;
    }

    public void setFileDownloadDataCallback(EasyCamFileDownloadDataCallback cb) {
        mFileDownloadDataCallback = cb;
    }

    /** Sends a file's bytes to the download callback in chunks, after the command's answer (SimFileDownload). */
    void sendFileData(final int handle, final byte[] bytes, final int sessionNo) {
        final int chunk = 256;
        for (int off = 0; off < bytes.length; off += chunk) {
            final int from = off;
            mMain.postDelayed(() -> {
                EasyCamFileDownloadDataCallback cb = mFileDownloadDataCallback;
                int n = Math.min(chunk, bytes.length - from);
                byte[] data = new byte[n];
                System.arraycopy(bytes, from, data, 0, n);
                if (cb != null) {
                    cb.receiveData(handle, data, n, sessionNo);
                }
            }, 20);
        }
    }

    /** Talk audio to the device behind handle; the simulated device counts the bytes it hears in "talkBytesHeard". */
    public int sendTalkData(int handle, byte[] data, int len, int codec, int seq) {
        SimDevices.Device device = deviceOf(handle);
        if (device == null) {
            return -1;
        }
        synchronized (device) {
            try {
                device.state().put("talkBytesHeard", device.state().optLong("talkBytesHeard") + len);
            } catch (Exception ignored) {
            }
        }
        return len;
    }

    // LAN search: the simulated stations that are online answer it; nothing is sent.
    private final Object mSearchLock = new Object();
    private boolean mSearching;
    private DevListInfo[] mFoundDevs;

    /** Searches the LAN for stations; blocks until stopSearchDev() or timeoutMs have passed. */
    public void startSearchDev(int timeoutMs, String bcastAddr) {
        Log.d(TAG, "startSearchDev bcast " + bcastAddr);
        java.util.List<DevListInfo> found = new java.util.ArrayList<>();
        for (SimDevices.Device d : SimDevices.get().devices()) {
            if (d.devType() == 14 && d.isOnline()) {
                DevListInfo info = new DevListInfo();
                info.uid = d.uid();
                info.devType = d.devType();
                found.add(info);
            }
        }
        synchronized (mSearchLock) {
            mSearching = true;
            mFoundDevs = found.toArray(new DevListInfo[0]);
            long end = System.currentTimeMillis() + timeoutMs;
            long left;
            while (mSearching && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    mSearchLock.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
            mSearching = false;
        }
    }

    public void stopSearchDev() {
        synchronized (mSearchLock) {
            mSearching = false;
            mSearchLock.notifyAll();
        }
    }

    /** The devices the last search found, or null before any search. */
    public DevListInfo[] getDevList() {
        synchronized (mSearchLock) {
            return mFoundDevs;
        }
    }

    /** Hands the admin password and time zone to the stations the LAN search found. */
    public int startStationConfig(String password, int timeZoneSec, String bcastAddr) {
        DevListInfo[] found = getDevList();
        if (found == null || found.length == 0) {
            return -1;
        }
        for (DevListInfo info : found) {
            SimDevices.Device d = SimDevices.get().find(info.uid);
            if (d != null) {
                d.setPassword(password);
                try {
                    d.state().put("timeZone", timeZoneSec);
                } catch (Exception ignored) {
                }
            }
        }
        return 0;
    }

    public void stopStationConfig() {
    }

}
