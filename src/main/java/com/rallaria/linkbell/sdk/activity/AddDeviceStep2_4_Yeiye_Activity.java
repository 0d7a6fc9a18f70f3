/*
 * Runs the step of device setup that sends Wi-Fi credentials to a camera or station and waits up
 * to 180 seconds for it to come online. onCreate picks a path from the intent extras and posts a
 * message. Its handler starts the countdown thread and then AP config, smart config or station
 * config, each together with a peer connection. On login the connector callbacks query the device,
 * may push language and time, log the line out and post a success message that opens the next
 * screen. Failures are retried through logout tasks up to a count. Timeout, failure and cancel
 * stop every config sender and end in a dialog or the completion screen.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoGetCommand;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECDevInfoSetCommand;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ESDevListParam;
import com.rallaria.easycamsdk.ESGetDevListCommand;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.LinkBellSdk;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.CircleTextProgressbar;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.SoundWaveView;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.wificonfig.LinkWiFiConfigApi;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;

public class AddDeviceStep2_4_Yeiye_Activity extends SwipeBackBaseActivity {
    /**
     * Message ids posted to mHandler and dispatched in handleMsg; onDestroy removes each of them
     * from the queue.
     */
    private static final int MSG_ID_UPDATE_REMAIN_TIME = 0;
    private static final int MSG_ID_TIMEOUT = 1;
    private static final int MSG_ID_CONNECT_TO_AP_SUCCESS = 2;
    private static final int MSG_ID_CONFIG_NETWORK_SUCCESS = 5;
    private static final int MSG_ID_CONFIG_NETWORK_FAIL = 6;
    private static final int MSG_ID_ANIMATION = 7;
    private static final int MSG_ID_CONFIG_NETWORK_PROMOPT2 = 8;
    private static final int MSG_ID_CONNECT_TO_LINKBELL_FAIL = 9;

    /**
     * Modes passed to the logout tasks. After logout, onPostExecute reads the mode to decide
     * whether to reconnect, show the auth dialog, open the completion screen or do nothing.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;
    private static final int TERMINATE_TYPE_RETRY = 3;
    private static final int TERMINATE_TYPE_SUCCESSED = 4;
    private static final int TERMINATE_TYPE_AUTH_FAIL = 5;

    private String mUid;
    private String mWifiSsid;
    private String mWifiPassword;
    private String mDevicePassword;

    /**
     * Two accepted names of the device's own access point. onCreate checks them against the
     * phone's current Wi-Fi when AP config is chosen.
     */
    private String mDeviceAPSsid;
    private String mDeviceAPSsid2;

    private TextView mToolbarTitle;
    private CircleTextProgressbar mTimeCounterProgressBar;
    private BottomSheetBehavior mBottomSheetBehavior;

    /**
     * Separate connectors for camera-type and station devices; mDevType 14 selects the station one
     * throughout the class.
     */
    private EasyCamPeerConnector mECPeerConnector;
    private EasyStationPeerConnector mESPeerConnector;

    private Thread mTimerThread;

    /**
     * Handle of the current connection line, where -1 means none is open. Connector results whose
     * line id differs are ignored, and each logout task resets it to -1 before any reconnect.
     */
    private int mLineId = -1;
    /**
     * Counts failed login attempts. The connectors retry while it is below 500, so the 501st
     * failure ends in FAIL. The retry button resets it to 0.
     */
    private int mConnectRetryCnt = 0;
    private MyHandler mHandler;
    /**
     * Countdown in milliseconds, lowered by the timer thread in 100 ms steps and read by the
     * handler to draw the progress.
     */
    private int mRemainMSecs = 180000;
    private TextView mTextConnecting1;
    private TextView mRemainSecText;
    /**
     * Loop condition of the timer thread; clearing it ends the loop after the current 100 ms
     * sleep.
     */
    private boolean mIsTimerThreadRun = true;
    /**
     * True unless the intent says otherwise. False skips every config sender and only connects to
     * the device.
     */
    private boolean mNeedNetConfig;
    private boolean mIsAPConfig;
    /**
     * Set once the attempt is abandoned by timeout, failure, cancel or destroy. Connectors then
     * log out with FINISH instead of retrying, and the setup methods will not open a new line
     * while it is set.
     */
    private boolean mIsInterrupt = false;
    private int mNotificationToken;
    private int mDevType;
    /**
     * Stays -1 unless device info returns a capability object, in which case it becomes 300; it is
     * passed on to the next screen together with supportPtz.
     */
    private int isVthreeDevice = -1;
    private int supportPtz = 0;
    private String mLockId;
    private int mDeviceVerCode;
    private DevListDatabaseHelper mDBHelper;
    /**
     * Read from the BAT_TYPE extra and sent to the device in toConfigLangTime.
     */
    private int mBatType;//电池设备设定的电池类型

    /**
     * The handler is created in the constructor, so it exists before onCreate posts the first
     * message.
     */
    public AddDeviceStep2_4_Yeiye_Activity() {
        mHandler = new MyHandler(this);
    }

    /**
     * Runs on the looper of the thread that built the activity for every message posted to
     * mHandler, and drives each screen change on progress, timeout, failure or success.
     */
    public void handleMsg(Message msg) {
        switch (msg.what) {
            // The second prompt depends on whether credentials are being sent or only a connection
            // is being made.
            case MSG_ID_CONFIG_NETWORK_PROMOPT2:
                if (mNeedNetConfig) {
                    mTextConnecting1.setText(R.string.add_device_step2_2_prompt1_2);
                } else {
                    mTextConnecting1.setText(R.string.add_device_step2_2_prompt1_3);
                }
                break;
            // Timeout and config failure share one teardown. The attempt is marked interrupted so
            // connector callbacks stop retrying, every config sender is stopped, the current line
            // is logged out with FAIL, and the countdown is stopped before the user is asked.
            case MSG_ID_TIMEOUT:
            case MSG_ID_CONFIG_NETWORK_FAIL: {
                mIsInterrupt = true;
                LinkWiFiConfigApi.getInstance().stopSmartConfig();
                if (mIsAPConfig) {
                    LinkWiFiConfigApi.getInstance().stopAPConfig();
                }
                EasyCamApi.getInstance().stopStationConfig();
                // Station devices use the station logout; all others use the camera logout.
                if (mDevType == 14) {
                    terminateStationConnection(mLineId, TERMINATE_TYPE_FAIL);
                } else {
                    terminateConnection(mLineId, TERMINATE_TYPE_FAIL);
                }
                mTextConnecting1.setVisibility(View.GONE);
                stopConnectTimer();
                if (!isFinishing()) {
                    CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(AddDeviceStep2_4_Yeiye_Activity.this);
                    String reason = getString(R.string.add_device_step2_2_wifi_setup_fail_reason_6);
                    builder.setTitle(R.string.add_device_step2_2_wifi_setup_fail_title);
                    builder.setMessage(String.format(Locale.getDefault(), getString(R.string.add_device_step2_2_wifi_setup_fail_message), reason));
                    builder.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Retry restores what a fresh attempt needs: the interrupt flag is
                            // cleared and the retry budget goes back to 500 before the timer and
                            // the setup start again.
                            mIsInterrupt = false;
                            mConnectRetryCnt = 0;
                            startConnectTimer();
                            if (mDevType == 14) {
                                startSetupStation();
                            } else {
                                startSetupWifi();
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Cancel goes to the SDK's completion screen. FLAG_ACTIVITY_CLEAR_TOP
                            // brings it forward and closes the activities above it if it is
                            // already on the back stack.
                            Intent intent = new Intent(AddDeviceStep2_4_Yeiye_Activity.this, LinkBellSdk.getInstance().getDevAddCompleteActivityCls());
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    });
                    CustomAlertDialog dialog = builder.create();
                    // The dialog can only be left by choosing retry or cancel.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            }
            break;
            // Offers to reconnect the camera connector directly, without restarting the timer or
            // any config sender.
            case MSG_ID_CONNECT_TO_LINKBELL_FAIL:
                if (isFinishing())
                    break;
                new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.Unfortunately)
                        .setMessage(getString(R.string.Connect_Fail))
                        .setCancelable(false)
                        .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The new line id replaces mLineId, so the next onConnectResult
                                // for that line is not ignored.
                                mLineId = mECPeerConnector.start(mUid, mDevicePassword);
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .show();
                break;
            // Entry into an attempt, posted from onCreate. It shows the connecting text and starts
            // the 180 s countdown before starting the setup.
            case MSG_ID_CONNECT_TO_AP_SUCCESS: {
                mTextConnecting1.setVisibility(View.VISIBLE);
                startConnectTimer();
                // device type 14 is configured through the station
                if (mDevType == 14) {
                    startSetupStation();
                } else {
                    startSetupWifi();
                }
            }
            break;

            // Redrawn on every 100 ms tick. Progress is mRemainMSecs/1800, so 180000 ms maps to
            // 100 and 90000 ms to 50. The label shows whole seconds, so 174900 ms gives 174s.
            case MSG_ID_UPDATE_REMAIN_TIME: {
                String timeRemainText = getString(R.string.add_device_step2_2_time_remain);
                timeRemainText += (mRemainMSecs / 1000);
                timeRemainText += "s";
                mTimeCounterProgressBar.setProgress(mRemainMSecs / 1800);
                // The progress bar shows its own seconds text only when no credentials are being
                // sent.
                if (!mNeedNetConfig) {
                    mTimeCounterProgressBar.setText(String.format(Locale.getDefault(), "%ds", mRemainMSecs / 1000));
                }
                mRemainSecText.setText(timeRemainText);
                // 175000 is reached after 50 ticks, 5 seconds in. The check is an equality, so
                // stopHisiMulticast is called on that single tick only.
                if (mRemainMSecs == 175000) {
                    LinkWiFiConfigApi.getInstance().stopHisiMulticast();
                }
            }

            break;

            // Stops the countdown loop and opens the next step. It passes the login data, the
            // notification token from login and the facts read from device info; a null lock id is
            // replaced by an empty string first.
            case MSG_ID_CONFIG_NETWORK_SUCCESS:
                mIsTimerThreadRun = false;

                if (mLockId == null) {
                    mLockId = "";
                }
                Log.d("LinkBell", "Config network success");
                Intent intent = new Intent(this, AddDeviceStep3_2Activity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("USERNAME", "admin");
                intent.putExtra("PASSWORD", mDevicePassword);
                intent.putExtra("LOCK_ID", mLockId);
                intent.putExtra("NOTIFICATION_TOKEN", mNotificationToken);
                intent.putExtra("DEV_TYPE", mDevType);
                intent.putExtra("VthreeDevice", isVthreeDevice);
                intent.putExtra("DeviceVerCode", mDeviceVerCode);
                intent.putExtra("supportPtz", supportPtz);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the setup choices from the intent and picks a path. Every path that continues ends by
     * posting MSG_ID_CONNECT_TO_AP_SUCCESS; AP config instead shows a toast and finishes if the
     * phone is not on the device's access point.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on during the wait of up to 180 s.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_add_device_step2_4_yeiye);

        Toolbar toolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mTextConnecting1 = findViewById(R.id.tv_conneting1);
        mRemainSecText = findViewById(R.id.tv_add_device_stop2_4_remain_time);
        SoundWaveView soundWaveView1 = findViewById(R.id.sound_wave_view1);
        SoundWaveView soundWaveView2 = findViewById(R.id.sound_wave_view2);
        SoundWaveView soundWaveView3 = findViewById(R.id.sound_wave_view3);
        RelativeLayout soundWaveLayout = findViewById(R.id.sound_wave_view);
        mTimeCounterProgressBar = findViewById(R.id.circleTextProgressbar);
        mBottomSheetBehavior = BottomSheetBehavior.from((NestedScrollView) findViewById(R.id.bs_audio_volume_alert));

        soundWaveView1.setWaveHeight(0.8f);
        soundWaveView1.setWaveWidth(5.0f);
        soundWaveView1.setWaveColor(Color.rgb(255, 255, 255));
        soundWaveView1.setWaveAmount(4);
        soundWaveView1.setWaveSpeed(0.1f);

        soundWaveView2.setWaveHeight(0.5f);
        soundWaveView2.setWaveWidth(5.0f);
        soundWaveView2.setWaveColor(Color.argb(127, 255, 255, 255));
        soundWaveView2.setWaveAmount(5);
        soundWaveView2.setWaveSpeed(0.06f);

        soundWaveView3.setWaveHeight(0.25f);
        soundWaveView3.setWaveWidth(8.0f);
        soundWaveView3.setWaveColor(Color.rgb(255, 255, 255));
        soundWaveView3.setWaveAmount(6);
        soundWaveView3.setWaveSpeed(0.03f);

        mTimeCounterProgressBar.setProgressType(CircleTextProgressbar.ProgressType.COUNT);
        // DEV_TYPE defaults to 0, which takes the non-station paths.
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mBatType = getIntent().getIntExtra("BAT_TYPE", 0);
        toolbar.setTitle("");
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
            mToolbarTitle.setText(R.string.add_device_step2_title_ylt);
        } else {
            mToolbarTitle.setText(R.string.add_device_step2_title);
        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);


        mDBHelper = new DevListDatabaseHelper(this);
        mUid = getIntent().getStringExtra("UID");
        mWifiSsid = getIntent().getStringExtra("WIFI_SSID");
        mWifiPassword = getIntent().getStringExtra("WIFI_PWD");
        mDevicePassword = getIntent().getStringExtra("PASSWORD");
        // NET_CONFIG defaults to true and AP_CONFIG to false, so without these extras smart config
        // is used.
        mNeedNetConfig = getIntent().getBooleanExtra("NET_CONFIG", true);
        mIsAPConfig = getIntent().getBooleanExtra("AP_CONFIG", false);

        // The device access point may be named PRODUCT_NAME_uid or just the uid, in both cases
        // with spaces removed. For uid "AB 12" the second name is "AB12".
        mDeviceAPSsid = LinkBellSdkConfig.PRODUCT_NAME + "_" + mUid;
        mDeviceAPSsid = mDeviceAPSsid.replace(" ", "");

        mDeviceAPSsid2 = mUid;
        mDeviceAPSsid2 = mDeviceAPSsid2.replace(" ", "");

        mECPeerConnector = new EasyCamPeerConnector();
        mESPeerConnector = new EasyStationPeerConnector();
        mConnectRetryCnt = 0;

        // Volume keys on this screen adjust the music stream, which is the stream checked for the
        // volume warning.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        String currentSsid = null;
        if (wifiInfo != null) {
            // WifiInfo.getSSID returns a UTF-8 name wrapped in double quotes, so the quotes are
            // stripped before comparing.
            currentSsid = wifiInfo.getSSID().replace("\"", "");
        }

        if (mNeedNetConfig) {
            if (mIsAPConfig) {
                soundWaveLayout.setVisibility(View.GONE);
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                // A null SSID, or one matching neither access-point name, means the phone is not
                // on the device's network. The user is told to join it and the screen closes.
                if (currentSsid == null || (!currentSsid.equals(mDeviceAPSsid) && !currentSsid.equals(mDeviceAPSsid2))) {
                    ActivtyUtil.openToast(AddDeviceStep2_4_Yeiye_Activity.this, String.format(Locale.getDefault(), getString(R.string.add_device_step2_connect_to_linkbell_alert), LinkBellSdkConfig.PRODUCT_NAME));
                    finish();
                } else {
                    mHandler.sendEmptyMessage(MSG_ID_CONNECT_TO_AP_SUCCESS);
                }
            } else {
                if (mDevType == 14) {
                    mHandler.sendEmptyMessage(MSG_ID_CONNECT_TO_AP_SUCCESS);
                } else {
                    // Non-station smart config shows the wave and checks the music volume. The
                    // warning sheet opens when volume is under half of max; with a max of 15, a
                    // volume of 7 opens it because 7 < 7.5.
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    if (currentVolume < maxVolume * 0.5) {
                        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    } else {
                        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                    mHandler.sendEmptyMessage(MSG_ID_CONNECT_TO_AP_SUCCESS);
                }
            }
        } else {
            // With no config to send, the wave and the volume sheet are hidden and only the
            // connection is made.
            soundWaveLayout.setVisibility(View.GONE);
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            mHandler.sendEmptyMessage(MSG_ID_CONNECT_TO_AP_SUCCESS);
        }
    }

    /**
     * Restarts the countdown at 180000 ms on a new thread that sleeps 100 ms per tick and posts an
     * update. 1800 ticks take the count to 0; the next tick posts MSG_ID_TIMEOUT once and the
     * thread exits. The loop also ends early when mIsTimerThreadRun is cleared.
     */
    private void startConnectTimer() {
        mRemainMSecs = 180000;
        mIsTimerThreadRun = true;
        mTimeCounterProgressBar.reStart();
        mTimerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mIsTimerThreadRun) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (mRemainMSecs <= 0) {
                        mHandler.sendEmptyMessage(MSG_ID_TIMEOUT);
                        break;
                    } else {
                        mRemainMSecs -= 100;
                        mHandler.sendEmptyMessage(MSG_ID_UPDATE_REMAIN_TIME);
                    }
                }
            }
        });
        mTimerThread.start();
    }

    /**
     * Clears the loop flag and joins the timer thread, so that thread posts no further ticks after
     * this returns. Ticks already queued are still delivered.
     */
    private void stopConnectTimer() {
        mIsTimerThreadRun = false;
        Log.d("LinkBell", "Start wait connect timer stop");
        if (mTimerThread != null) {
            try {
                mTimerThread.join();
                Log.d("LinkBell", "Wait connect timer stop success");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the Wi-Fi credentials and the device password towards the subnet broadcast address and
     * at the same time opens a peer connection. The line id from start becomes mLineId.
     */
    private void startAPConfig() {
        String bCastAddr = getBroadcastAddress(this);
        Log.d("LinkBell", "BCastAddress:" + bCastAddr);
        LinkWiFiConfigApi.getInstance().startAPConfig(this, mWifiSsid, mWifiPassword, mDevicePassword, bCastAddr);
        mLineId = mECPeerConnector.start(mUid, mDevicePassword);
    }

    /**
     * Works like AP config but through the smart-config sender. The last argument is true only for
     * the test-tool vendor.
     */
    private void startSmartConfig() {
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_TEST_TOOL)) {
            LinkWiFiConfigApi.getInstance().startSmartConfig(this, mUid, mWifiSsid, mWifiPassword, mDevicePassword, true);
        } else {
            LinkWiFiConfigApi.getInstance().startSmartConfig(this, mUid, mWifiSsid, mWifiPassword, mDevicePassword, false);
        }
        mLineId = mECPeerConnector.start(mUid, mDevicePassword);
    }

    /**
     * Chooses what to start. Without config only a connection is made, and only when the attempt
     * is not interrupted, nothing is connecting and no line is open. Otherwise AP or smart config
     * runs, and each of them also connects.
     */
    private void startSetupWifi() {
        mTextConnecting1.setVisibility(View.VISIBLE);
        if (!mNeedNetConfig) {
            mHandler.sendEmptyMessage(MSG_ID_CONFIG_NETWORK_PROMOPT2);
            if (!mIsInterrupt && !mECPeerConnector.isConnecting() && mLineId < 0) {
                Log.d("LinkBell", "Start connect to peer");
                mLineId = mECPeerConnector.start(mUid, mDevicePassword);
            }
        } else if (mIsAPConfig) {
            startAPConfig();
        } else {
            startSmartConfig();
        }
    }

    /**
     * Station counterpart. With config it sends the password, the time zone in seconds and the
     * broadcast address, then connects with an empty device name. rawOffset is in milliseconds, so
     * UTC+8 gives 28800000/1000 = 28800.
     */
    private void startSetupStation() {
        mTextConnecting1.setVisibility(View.VISIBLE);
        if (mNeedNetConfig) {
            TimeZone localTimeZone = TimeZone.getDefault();
            int rawOffset = localTimeZone.getRawOffset();
            int timeZone = rawOffset / 1000;
            String bCastAddr = getBroadcastAddress(this);
            EasyCamApi.getInstance().startStationConfig(mDevicePassword, timeZone, bCastAddr);
            mLineId = mESPeerConnector.start(mUid, "", mDevicePassword);
        } else if (!mIsInterrupt && !mESPeerConnector.isConnecting() && mLineId < 0) {
            Log.d("LinkBell", "Start connect to station");
            mLineId = mESPeerConnector.start(mUid, "", mDevicePassword);
        }
    }

    /**
     * Formats an IPv4 address stored least significant byte first, as DhcpInfo stores it.
     * 0x0101A8C0 becomes 192.168.1.1.
     */
    private String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
                + "." + (i >> 24 & 0xFF);
    }

    private String getBroadcastAddress(Context context) {
        WifiManager myWifiManager = (WifiManager) context
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo myDhcpInfo = myWifiManager.getDhcpInfo();
        if (myDhcpInfo == null) {
            return "192.168.43.255";
        }
        Log.d("LinkBell", "IPAddr:" + intToIp(myDhcpInfo.ipAddress));
        int broadcast = (myDhcpInfo.ipAddress & myDhcpInfo.netmask)
                | (~myDhcpInfo.netmask);
        // All bits set occurs, for example, when the netmask is 0. In that case the fallback is
        // returned instead of 255.255.255.255.
        if (broadcast == ~0) {
            return "192.168.43.255";
        }
        return intToIp(broadcast);
    }

    /**
     * Asks before abandoning the attempt. OK marks it interrupted, stops every config sender, logs
     * out any active line and jumps to the completion screen. Cancel only closes the dialog and
     * the countdown keeps running.
     */
    private void showCancelDialog() {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(AddDeviceStep2_4_Yeiye_Activity.this);
        builder.setTitle(R.string.add_device_step2_2_cancel_title);
        builder.setMessage(R.string.add_device_step2_2_cancel_message);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mIsInterrupt = true;
                LinkWiFiConfigApi.getInstance().stopSmartConfig();
                if (mIsAPConfig) {
                    LinkWiFiConfigApi.getInstance().stopAPConfig();
                }
                EasyCamApi.getInstance().stopStationConfig();
                // Logout happens only when an attempt is in progress or a line is open. The
                // station's logout takes FAIL, as its FINISH would open the screen below again.
                if (mDevType == 14) {
                    if (mESPeerConnector.isConnecting() || mLineId >= 0) {
                        terminateStationConnection(mLineId, TERMINATE_TYPE_FAIL);
                    }
                } else if (mECPeerConnector.isConnecting() || mLineId >= 0) {
                    // The camera logout uses FINISH, which after logout only resets mLineId.
                    terminateConnection(mLineId, TERMINATE_TYPE_FINISH);
                }
                Intent intent = new Intent(AddDeviceStep2_4_Yeiye_Activity.this, LinkBellSdk.getInstance().getDevAddCompleteActivityCls());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.btn_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                showCancelDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            showCancelDialog();
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) && mNeedNetConfig) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (currentVolume < maxVolume * 0.5) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops every message id this class posts, so none reaches handleMsg after destruction.
        mHandler.removeMessages(MSG_ID_UPDATE_REMAIN_TIME);
        mHandler.removeMessages(MSG_ID_TIMEOUT);
        mHandler.removeMessages(MSG_ID_CONNECT_TO_AP_SUCCESS);
        mHandler.removeMessages(MSG_ID_CONFIG_NETWORK_SUCCESS);
        mHandler.removeMessages(MSG_ID_CONFIG_NETWORK_FAIL);
        mHandler.removeMessages(MSG_ID_ANIMATION);
        mHandler.removeMessages(MSG_ID_CONFIG_NETWORK_PROMOPT2);
        mHandler.removeMessages(MSG_ID_CONNECT_TO_LINKBELL_FAIL);

        mIsTimerThreadRun = false;
        // Marks the attempt interrupted so a late connect failure logs out with FINISH rather than
        // retrying, then stops the config senders.
        mIsInterrupt = true;
        LinkWiFiConfigApi.getInstance().stopSmartConfig();
        if (mIsAPConfig) {
            LinkWiFiConfigApi.getInstance().stopAPConfig();
        }
        EasyCamApi.getInstance().stopStationConfig();
        if (mDBHelper != null) {
            mDBHelper.close();
        }

        super.onDestroy();
    }

    /**
     * Pushes the language, current UTC seconds, raw time zone offset and battery type to the
     * device. zh maps to 1, de to 2 and any other language to 0. The callback of this command
     * decides whether the whole setup succeeded.
     */
    private void toConfigLangTime(int lineId) {
        String langCode = Locale.getDefault().getLanguage();
        TimeZone localTimeZone = TimeZone.getDefault();
        ECDevInfoParam param = new ECDevInfoParam();
        if (langCode.equals("zh"))
            param.setLangCode(1);
        else if (langCode.equals("de"))
            param.setLangCode(2);
        else
            param.setLangCode(0);
        // Epoch milliseconds divided by 1000 and cast to int give seconds as a 32-bit value.
        param.setUtcTimeSec(((int) (Calendar.getInstance().getTimeInMillis() / 1000)));
        int rawOffset = localTimeZone.getRawOffset();
        param.setTimeZone((rawOffset / 1000));
        param.setBatType(mBatType);
        InitDevInfoSetCommand command = new InitDevInfoSetCommand(lineId, param);
        ECCommander.getInstance().send(command);
    }

    /**
     * Runs the logout on a background executor so logOut stays off the caller's thread. Each call
     * creates a new cached thread pool, and the mode travels as the execute argument.
     */
    private synchronized void terminateConnection(int lineId, int type) {
        Log.d("LinkBell", "Terminate connection, lineId:" + lineId);
        ECTerminateTask task = new ECTerminateTask(lineId);
        task.executeOnExecutor(Executors.newCachedThreadPool(), type);
    }

    private synchronized void terminateStationConnection(int lineId, int type) {
        Log.d("LinkBell", "Terminate station connection, lineId:" + lineId);
        ESTerminateTask task = new ESTerminateTask(lineId);
        task.executeOnExecutor(Executors.newCachedThreadPool(), type);
    }

    /**
     * Holds the activity only through a weak reference, so a queued message does not keep it
     * reachable. Messages are forwarded to handleMsg.
     */
    private static class MyHandler extends Handler {
        private WeakReference<AddDeviceStep2_4_Yeiye_Activity> reference;

        public MyHandler(AddDeviceStep2_4_Yeiye_Activity activity) {
            reference = new WeakReference<AddDeviceStep2_4_Yeiye_Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            reference.get().handleMsg(msg);
        }
    }

    /**
     * Camera-side connector. start opens a line with CONNECT_TIMEOUT, and the callbacks turn a
     * login success into the device-info query and a failure into a logout with the matching mode.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
        static final int CONNECT_TIMEOUT = 30000;

        public EasyCamPeerConnector() {
        }

        /**
         * Returns the new line id, which callers store in mLineId. The local broadcast address
         * comes from BroastAddr.
         */
        public int start(String peerId, String password) {
            Log.d("LinkBell", "Start connect to peer:" + peerId);
            return super.start(7, peerId, password, BroastAddr.getAddr(AddDeviceStep2_4_Yeiye_Activity.this.getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
        }

        /**
         * The reason string is only logged. The order of checks matters: auth failure always ends
         * in the auth dialog, an interrupted attempt only logs out, then up to 500 retries each
         * log out first and reconnect in onPostExecute, and after that the mode is FAIL.
         */
        private void onConnectFail(int errCode, String peerId) {
            String errReason;
            switch (errCode) {
                case LOGIN_RESULT_TIMEOUT:
                    errReason = getString(R.string.Timeout);
                    break;
                case LOGIN_RESULT_FAIL_UNKOWN:
                    errReason = getString(R.string.Unknown_Reason);
                    break;
                case LOGIN_RESULT_RESULT_FORMAT_ERROR:
                    errReason = getString(R.string.Unknown_Reason);
                    break;
                case LOGIN_RESULT_EXCEED_MAX_CONNECTION:
                    errReason = "";
                    break;
                case LOGIN_RESULT_AUTH_FAIL:
                    errReason = getString(R.string.Unauthorized);
                    break;
                case LOGIN_RESULT_CONNECT_FAIL:
                    errReason = getString(R.string.Camera_Offline);
                    break;
                default:
                    errReason = getString(R.string.Unknown_Reason);
                    break;
            }
            Log.d("LinkBell", "Connect fail:" + errReason);
            if (errCode == LOGIN_RESULT_AUTH_FAIL) {
                terminateConnection(mLineId, TERMINATE_TYPE_AUTH_FAIL);
            } else if (mIsInterrupt) {
                terminateConnection(mLineId, TERMINATE_TYPE_FINISH);
            } else if (mConnectRetryCnt++ < 500) {
                Log.d("LinkBell", "Retry connect, retryCnt:" + mConnectRetryCnt);
                terminateConnection(mLineId, TERMINATE_TYPE_RETRY);
            } else {
                terminateConnection(mLineId, TERMINATE_TYPE_FAIL);
            }
        }

        @Override
        protected void onConnectResult(int lineId, String uid, int notificationToken, int isCharging, int battery, int resultCode) {
            if (isFinishing())
                return;
            if (mLineId != lineId) {
                Log.d("LinkBell", "Ignore old connect result");
                return;
            }
            if (resultCode == LOGIN_RESULT_SUCCESS) {
                // A successful login ends the credential senders, and device info is then
                // requested on the same line.
                LinkWiFiConfigApi.getInstance().stopSmartConfig();
                if (mIsAPConfig) {
                    LinkWiFiConfigApi.getInstance().stopAPConfig();
                }
                mLineId = lineId;
                mNotificationToken = notificationToken;
                EcGetDeviceInfoCommand command = new EcGetDeviceInfoCommand(mLineId, new ECDevInfoParam());
                ECCommander.getInstance().send(command);
            } else {
                onConnectFail(resultCode, uid);
            }
        }

        @Override
        protected void onConnectCancelled(String peerId, boolean isTimeout) {
            // A cancellation that is not a timeout closes the screen. A timeout is handled as
            // error -6 and goes through the retry rules.
            if (!isTimeout) {
                finish();
            } else {
                onConnectFail(LOGIN_RESULT_TIMEOUT, peerId);
            }
        }

        @Override
        protected void onPreparedConnection(int lineId, String peerId) {
        }
    }

    /**
     * Station counterpart of the camera connector with the same retry and auth rules. It connects
     * without a broadcast address and takes a device name, and its logout task also opens the
     * completion screen on FINISH.
     */
    private class EasyStationPeerConnector extends ESPeerConnector {
        static final int CONNECT_TIMEOUT = 30000;

        public EasyStationPeerConnector() {
        }

        public int start(String peerId, String devName, String password) {
            Log.d("LinkBell", "Start connect to peer:" + peerId);
            return super.start(7, peerId, devName, password, CONNECT_TIMEOUT, 0, 0);
        }

        private void onConnectFail(int errCode, String peerId) {
            String errReason;
            switch (errCode) {
                case LOGIN_RESULT_TIMEOUT:
                    errReason = getString(R.string.Timeout);
                    break;
                case LOGIN_RESULT_FAIL_UNKNOWN:
                    errReason = getString(R.string.Unknown_Reason);
                    break;
                case LOGIN_RESULT_RESULT_FORMAT_ERROR:
                    errReason = getString(R.string.Unknown_Reason);
                    break;
                case LOGIN_RESULT_EXCEED_MAX_CONNECTION:
                    errReason = "";
                    break;
                case LOGIN_RESULT_AUTH_FAIL:
                    errReason = getString(R.string.Unauthorized);
                    break;
                case LOGIN_RESULT_CONNECT_FAIL:
                    errReason = getString(R.string.Camera_Offline);
                    break;
                default:
                    errReason = getString(R.string.Unknown_Reason);
                    break;
            }
            Log.d("LinkBell", "Connect fail:" + errReason);
            if (errCode == LOGIN_RESULT_AUTH_FAIL) {
                terminateStationConnection(mLineId, TERMINATE_TYPE_AUTH_FAIL);
            } else if (mIsInterrupt) {
                terminateStationConnection(mLineId, TERMINATE_TYPE_FINISH);
            } else if (mConnectRetryCnt++ < 500) {
                Log.d("LinkBell", "Retry connect, retryCnt:" + mConnectRetryCnt);
                terminateStationConnection(mLineId, TERMINATE_TYPE_RETRY);
            } else {
                terminateStationConnection(mLineId, TERMINATE_TYPE_FAIL);
            }
        }

        @Override
        protected void onConnectResult(int lineId, String uid, int notificationToken, int isCharging, int battery, int resultCode) {
            if (isFinishing())
                return;
            if (mLineId != lineId) {
                Log.d("LinkBell", "Ignore old connect result");
                return;
            }
            // A station login stops the station config and asks for the station's device list;
            // either reply to that request ends the setup.
            if (resultCode == LOGIN_RESULT_SUCCESS) {
                EasyCamApi.getInstance().stopStationConfig();
                mLineId = lineId;
                mNotificationToken = notificationToken;
                ESDevListParam param = new ESDevListParam();
                StationDevListGetCommand command = new StationDevListGetCommand(mLineId, param);
                ECCommander.getInstance().send(command);
            } else {
                onConnectFail(resultCode, uid);
            }
        }

        @Override
        protected void onConnectCancelled(String peerId, boolean isTimeout) {
            if (!isTimeout) {
                finish();
            } else {
                onConnectFail(LOGIN_RESULT_TIMEOUT, peerId);
            }
        }

        @Override
        protected void onPreparedConnection(int lineId, String peerId) {
        }
    }

    /**
     * Reply to toConfigLangTime. Both outcomes log the line out with SUCCESSED, which only resets
     * mLineId, and then post success or failure to the handler.
     */
    private class InitDevInfoSetCommand extends ECDevInfoSetCommand {
        InitDevInfoSetCommand(int lineId, ECDevInfoParam param) {
            super(lineId, param);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoSetCommand command, ECDevInfoParam data) {
            terminateConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
            mHandler.sendEmptyMessage(MSG_ID_CONFIG_NETWORK_SUCCESS);
        }

        @Override
        protected void onCommandFail(int errCode) {
            terminateConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
            mHandler.sendEmptyMessage(MSG_ID_CONFIG_NETWORK_FAIL);
        }
    }

    /**
     * Reply to the station device-list request. The list content is not read; only whether the
     * command succeeded matters.
     */
    private class StationDevListGetCommand extends ESGetDevListCommand {
        StationDevListGetCommand(int lineId, ESDevListParam param) {
            super(lineId, param);
        }

        @Override
        protected void onCommandSuccess(ESGetDevListCommand command, ESDevListParam data) {
            terminateStationConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
            mHandler.sendEmptyMessage(MSG_ID_CONFIG_NETWORK_SUCCESS);
        }

        @Override
        protected void onCommandFail(int errCode) {
            terminateStationConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
            mHandler.sendEmptyMessage(MSG_ID_CONFIG_NETWORK_FAIL);
        }
    }

    /**
     * Reply to the device-info query sent after a camera login.
     */
    private class EcGetDeviceInfoCommand extends ECDevInfoGetCommand {
        public EcGetDeviceInfoCommand(int lineId, ECDevInfoParam param) {
            super(lineId, param);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoGetCommand command, ECDevInfoParam data) {
            super.onCommandSuccess(command, data);
            if (isFinishing()) {
                return;
            }
            // The firmware version and capability flags are kept for the next screen. Without a
            // capability object, isVthreeDevice stays -1 and supportPtz keeps its current value.
            mDeviceVerCode = data.getFWVerCode();
            ECDevInfoParam.CapabilityBean capabilityBean = data.getCapability();
            if (capabilityBean != null) {
                isVthreeDevice = 300;
                if (1 == capabilityBean.getSupportPtz()) {
                    supportPtz = 1;
                } else {
                    supportPtz = 0;
                }
            }
            // When credentials were sent, language and time are set next, and that command's
            // callback finishes the setup. Otherwise the setup ends here.
            if (mNeedNetConfig) {
                toConfigLangTime(mLineId);
            } else {
                terminateConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
                mHandler.sendEmptyMessage(MSG_ID_CONFIG_NETWORK_SUCCESS);
            }
        }

        @Override
        protected void onCommandFail(int errCode) {
            super.onCommandFail(errCode);
            if (isFinishing()) {
                return;
            }
            terminateConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
            mHandler.sendEmptyMessage(MSG_ID_CONFIG_NETWORK_FAIL);
        }
    }

    /**
     * Logs out one line handle in the background. Then, on the main thread, it resets mLineId and
     * acts on the mode passed to execute.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mHandle;
        private int mType = TERMINATE_TYPE_FINISH;

        ECTerminateTask(int handle) {
            mHandle = handle;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... args) {
            // The mode is taken from the execute argument here. onPostExecute runs after this
            // method, so it sees the value.
            mType = args[0];
            Log.d("LinkBell", "start logout, handle:" + mHandle);
            Log.d("LinkBell", "logout complete, return = " + EasyCamApi.getInstance().logOut(mHandle) + ", handle = " + mHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void data) {
            // mLineId is reset before acting, so a RETRY that starts a new line writes its id over
            // -1.
            mLineId = -1;
            // FINISH, FAIL and SUCCESSED need nothing after logout; for FAIL, handleMsg has
            // already shown the dialog.
            if (mType == TERMINATE_TYPE_FINISH || mType == TERMINATE_TYPE_FAIL) {
            } else if (mType == TERMINATE_TYPE_RETRY) {
                mLineId = mECPeerConnector.start(mUid, mDevicePassword);
            } else if (mType == TERMINATE_TYPE_SUCCESSED) {
            } else if (mType == TERMINATE_TYPE_AUTH_FAIL) {
                // Auth failure shows a non-cancelable dialog whose OK closes the screen, with no
                // retry offered.
                if (!isFinishing()) {
                    CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(AddDeviceStep2_4_Yeiye_Activity.this);
                    builder.setTitle(R.string.add_device_step2_2_auth_fail_title);
                    builder.setMessage(R.string.add_device_step2_2_auth_fail_msg);
                    builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    CustomAlertDialog dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }
        }
    }

    /**
     * Station logout task. It mirrors the camera task but calls logoutStation, and on RETRY it
     * reconnects through the station connector.
     */
    private class ESTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mHandle;
        private int mType = TERMINATE_TYPE_FINISH;

        ESTerminateTask(int handle) {
            mHandle = handle;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... args) {
            mType = args[0];
            Log.d("LinkBell", "start logoutStation, handle:" + mHandle);
            Log.d("LinkBell", "logoutStation complete, return = " + EasyCamApi.getInstance().logoutStation(mHandle) + ", handle = " + mHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void data) {
            mLineId = -1;
            // FINISH moves to the completion screen with CLEAR_TOP, while FAIL and SUCCESSED do
            // nothing further.
            if (mType == TERMINATE_TYPE_FINISH) {
                Intent intent = new Intent(AddDeviceStep2_4_Yeiye_Activity.this, LinkBellSdk.getInstance().getDevAddCompleteActivityCls());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if (mType == TERMINATE_TYPE_FAIL) {
            } else if (mType == TERMINATE_TYPE_RETRY) {
                mLineId = mESPeerConnector.start(mUid, "", mDevicePassword);
            } else if (mType == TERMINATE_TYPE_SUCCESSED) {
            } else if (mType == TERMINATE_TYPE_AUTH_FAIL && !isFinishing()) {
                CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(AddDeviceStep2_4_Yeiye_Activity.this);
                builder.setTitle(R.string.add_device_step2_2_auth_fail_title);
                builder.setMessage(R.string.add_device_step2_2_auth_fail_msg);
                builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.create().show();
            }
        }
    }
}
