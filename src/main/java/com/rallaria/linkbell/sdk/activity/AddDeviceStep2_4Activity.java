/*
 * Runs the last stage of adding a device: it can send Wi-Fi credentials to the device by sound or
 * through the device's own access point, then opens a peer connection and reads or writes device
 * info, and finally hands the collected values to the next setup screen. A background timer thread
 * counts down 40 seconds, and SDK connector and command callbacks drive the connection steps.
 * Timer ticks and most results reach the views as messages dispatched in handleMsg. Each open
 * connection is tracked in mLineId and closed through terminateConnection, whose terminate type
 * picks what happens after logout. Results that arrive while the screen is stopped are stored in
 * DialogType and replayed in onResume.
 */
package com.rallaria.linkbell.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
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
import com.rallaria.linkbell.sdk.util.CircleProgressView;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.OnClickUtils;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.RippleDiffuse;
import com.rallaria.wificonfig.LinkWiFiConfigApi;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import static com.rallaria.linkbell.sdk.LinkBellSdkConfig.OEM_VENDOR;
import static com.rallaria.linkbell.sdk.LinkBellSdkConfig.PRODUCT_NAME;

public class AddDeviceStep2_4Activity extends SwipeBackBaseActivity {

    private TextView mToolbarTitle;
    private RelativeLayout mRlSpendVoice;
    private LinearLayout mllConnectDevice;
    private LinearLayout mllConnectVoice;
    private TextView mTextConnecting1;
    @SuppressLint("HandlerLeak")
    private MyHandler mHandler = new MyHandler(this);
    /**
     * Cancelling this dialog with back finishes the screen. It is dismissed when the phone is
     * already on the device's access point or when sound playback starts.
     */
    private ProgressDialog mScanningDialog;

    private DevListDatabaseHelper mDBHelper;

    /*
     *  View
     */
    TextView mTxConnectTime;
    /**
     * Kept in a field so onDestroy can dismiss it if it is still showing when the screen is
     * destroyed.
     */
    private CustomAlertDialog mBackCustomAlertDialog;
    private Button mBtnNext;
    private Button mStep2_4_1_Btn_next;
    private Animation mWaveViewAnimation;
    private Animation mEnlargeAnimation;
    private CircleProgressView mCircleProgressView;
    private TextView mRemainSecText;
    /*
     *  Local Variable
     */
    private String mUid;
    private String mWifiSsid;
    private String mWifiPassword;
    private String mDevicePassword;
    /**
     * The two names the phone's current SSID is compared against in AP mode: the product name
     * joined to the UID with "_", with all spaces removed, and the UID alone with spaces removed.
     */
    private String mDeviceAPSsid;
    private String mDeviceAPSsid2;
    /**
     * When false, no credentials are sent and onCreate goes straight to connecting.
     */
    private boolean mNeedNetConfig;
    /**
     * -1 means no connection line. It is set from the connector's start() and reset to -1 in
     * ECTerminateTask.onPostExecute after logout. toConnecDevice starts a line only while this is
     * below zero, and connect results for any other line id are ignored.
     */
    private int mLineId = -1;
    private String mLockId;
    private int mNotificationToken;
    private boolean mIsAPConfig;
    /**
     * onCreate creates only one of this and mStationPeerConnector, chosen by mDevType == 14, so
     * any code that touches a connector must test the same condition before using it.
     */
    private EasyCamPeerConnector mECPeerConnector;

    /**
     * Counts automatic reconnects in onConnectFail. It is reset to zero in onCreate and when the
     * user presses retry in the timeout dialog.
     */
    private int mConnectRetryCnt = 0;

    private Thread mTimerThread;
    /**
     * True between onStop and onResume. While it is set, results that would show a dialog or open
     * the next screen are stored in DialogType instead of being acted on.
     */
    private boolean isStoping;
    /**
     * Whole seconds elapsed on the 40-second countdown. The success animation in handleMsg starts
     * from this value.
     */
    private int mProgress;
    TextView not_blinking;
    TextView tx_action;
    private BottomSheetBehavior mBottomSheetBehavior;
    /**
     * Values of Message.what posted to mHandler and dispatched in handleMsg.
     */
    private static final int MSG_ID_UPDATE_REMAIN_TIME = 0;
    private static final int MSG_ID_TIMEOUT = 1;
    private static final int MSG_ID_CONNECT_TO_AP_SUCCESS = 2;
    private static final int MSG_ID_CONFIG_NETWORK_SUCCESS = 5;
    private static final int MSG_ID_CONFIG_NETWORK_FAIL = 6;
    private static final int MSG_ID_CONFIG_NETWORK_PROMOPT2 = 8;
    private static final int MSG_ID_SPEND_VOICE_END = 10;
    private static final int MSG_ID_BEST_HOME_ERROR_DEVICE = 11;
    /**
     * Passed to ECTerminateTask to choose what follows logout; see onPostExecute.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;
    private static final int TERMINATE_TYPE_RETRY = 3;
    private static final int TERMINATE_TYPE_SUCCESSED = 4;
    private static final int TERMINATE_TYPE_AUTH_FAIL = 5;
    /**
     * Values stored in DialogType while the screen is stopped; onResume maps each one back to its
     * dialog or to navigation.
     */
    private static final int DIALOG_ID_CONNECT_OUT = 1;
    private static final int DIALOG_ID_PASSWORD_ERROR = 2;
    private static final int DIALOG_ID_CONNECT_SUCCESS = 3;
    private static final int DIALOG_ID_BEST_HOME_CONNECT_ERROR = 4;
    /**
     * Written by the timer thread and read by handleMsg to draw the remaining time.
     */
    private int mRemainMSecs = 0;
    private boolean mIsTimerThreadRun = true; //判断线程的启动结束
    /**
     * Once true, connect failures end the line with TERMINATE_TYPE_FAIL instead of retrying. It is
     * set on cancel, timeout, config failure, unsupported device and destroy.
     */
    private boolean mIsInterrupt = false;
    private LottieAnimationView mSoundAnimation;
    private int mSpendVoiceNumber = 0; //播放配网声音完毕的次数
    /**
     * Set once sound setup has started successfully. Until then the Next button only shows a toast
     * and does not start connecting.
     */
    private boolean isSpendVoice = false;
    private NestedScrollView mLayoutAudioVolAlertBottomSheet;
    private RippleDiffuse mRippleDiffuse;
    /**
     * -1 means nothing is pending. onResume consumes the value and resets it to -1, so a stored
     * action is replayed only once.
     */
    private int DialogType = -1;
    /**
     * Comes from the launching intent. The value 14 selects the station connector, the station
     * logout and the device-list step. For VENDOR_BESTHOME builds it can be overwritten with 20 or
     * 21 from the device's reported capability.
     */
    private int mDevType;
    private int mBatType;
    private StationPeerConnector mStationPeerConnector;
    /**
     * Used only on the station path. It holds the Gson JSON of the paired device list, or "" when
     * the list is empty or the fetch failed.
     */
    private String mPairedDevListJson = "";
    /**
     * Stays -1 unless the device reports a capability, then becomes 300. Both values are forwarded
     * to the next screen.
     */
    private int isVthreeDevice = -1;
    /**
     * Read from the device capability only in VENDOR_NONE builds; otherwise it stays 0.
     */
    private int supportPtz = 0;
    /**
     * The firmware version code read from the device info reply, forwarded to the next screen.
     */
    private int mDeviceVerCode;


    @SuppressLint("NonConstantResourceId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while the countdown and sound playback run, so screen timeout does
        // not interrupt setup.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_add_device_step2_4);

        Toolbar toolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);

        mTextConnecting1 = findViewById(R.id.tv_conneting1);
        mRemainSecText = findViewById(R.id.tv_add_device_stop2_4_remain_time);


        mTxConnectTime = findViewById(R.id.activity_add_device_step2_4_Tx_Connect_time);
        mRlSpendVoice = findViewById(R.id.activity_add_device_step2_4_Rl_spend_voice);
        mllConnectDevice = findViewById(R.id.activity_add_device_step2_4_ll_Connect_device);
        mllConnectVoice = findViewById(R.id.activity_add_device_step2_4_ll_Connect_voice);
        not_blinking = findViewById(R.id.tv_add_device_stop2_4_not_blinking);
        tx_action = findViewById(R.id.activity_add_device_step2_4_tx_action);
        mLayoutAudioVolAlertBottomSheet = findViewById(R.id.bs_audio_volume_alert);
        mBottomSheetBehavior = BottomSheetBehavior.from(mLayoutAudioVolAlertBottomSheet); //获取底部弹框实例

        mBtnNext = findViewById(R.id.activity_add_device_step2_4_Btn_next);
        // The Next button starts dimmed at alpha 100. MSG_ID_SPEND_VOICE_END raises it to 255 and
        // enables it after sound playback finishes.
        mBtnNext.getBackground().setAlpha(100);
        mStep2_4_1_Btn_next = findViewById(R.id.activity_add_device_step2_4_1_Btn_next);
        mStep2_4_1_Btn_next.getBackground().setAlpha(100);
        mSoundAnimation = findViewById(R.id.LottieAnimationView);
        // Once the Lottie composition loads, resolveKeyPath("**") lists every key path. Paths that
        // match the first layer name at depth 1 or 2 get their fill color replaced with the fixed
        // color, and paths that match the second name at depth 2 get their stroke color replaced.
        mSoundAnimation.addLottieOnCompositionLoadedListener(composition -> {
                    for (KeyPath keyPath : mSoundAnimation.resolveKeyPath(new KeyPath("**"))) {
                        if (keyPath.matches("填充 1", 2) || keyPath.matches("填充 1", 1)) {
                            mSoundAnimation.addValueCallback(keyPath, LottieProperty.COLOR, frameInfo -> {
                                return Color.parseColor("#9900FF");
                            });
                        } else if (keyPath.matches("描边 1", 2)) {
                            mSoundAnimation.addValueCallback(keyPath, LottieProperty.STROKE_COLOR, frameInfo -> {
                                return Color.parseColor("#9900FF");
                            });
                        }
                    }
                }
        );
        mRippleDiffuse = findViewById(R.id.add_device_sound_wave_ripplediffuse);

        mCircleProgressView = findViewById(R.id.activity_add_device_step2_4_Iv_Connect_CircleProgressView);
        mWaveViewAnimation = AnimationUtils.loadAnimation(this, R.anim.send_wave_view_scale);
        mEnlargeAnimation = AnimationUtils.loadAnimation(this, R.anim.note_view_zoom_animation);
        // Must run after both animations are loaded, because it attaches listeners to them.
        initlistener();
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mBatType = getIntent().getIntExtra("BAT_TYPE", 0);

        // The hint chosen here is also used later: MSG_ID_SPEND_VOICE_END compares the hint's text
        // against the green string to choose its description text.
        if (mDevType == 1 || mDevType == 2
                || mDevType == 8 || mDevType == 21) {
            not_blinking.setText(getString(R.string.dialog_blue_ray_not_bright_title));
        } else {
            not_blinking.setText(getString(R.string.dialog_green_ray_not_bright_title));

        }

        mScanningDialog = new ProgressDialog(this);
        mScanningDialog.setMessage(getString(R.string.add_device_step2_2_scanning_doorbell));
        // Cancelable by back but not by touching outside; cancelling closes the whole screen
        // through finish().
        mScanningDialog.setCancelable(true);
        mScanningDialog.setCanceledOnTouchOutside(false);
        mScanningDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        toolbar.setTitle("");
        if (OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {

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
        mNeedNetConfig = getIntent().getBooleanExtra("NET_CONFIG", true);
        mIsAPConfig = getIntent().getBooleanExtra("AP_CONFIG", false);
        // Example with a hypothetical product name "A B" and UID "X1": the first name becomes
        // "AB_X1" and the second becomes "X1".
        mDeviceAPSsid = PRODUCT_NAME + "_" + mUid;
        mDeviceAPSsid = mDeviceAPSsid.replace(" ", "");
        mDeviceAPSsid2 = mUid;
        mDeviceAPSsid2 = mDeviceAPSsid2.replace(" ", "");
        // Type 14 uses the station connector; every other type uses the EasyCam connector.
        if (mDevType == 14) {
            mStationPeerConnector = new StationPeerConnector();
        } else {
            mECPeerConnector = new EasyCamPeerConnector();
        }

        mConnectRetryCnt = 0;
        // Makes the volume keys adjust the music stream, which is the stream the volume checks in
        // this class read.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Three paths. With net config, a type other than 14 and AP mode, the current SSID is
        // checked. With net config and no AP mode, nothing starts until the user taps the sound
        // area. Otherwise the connection starts at once.
        if (mNeedNetConfig && mDevType != 14) {
            if (mIsAPConfig) {
                WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = manager.getConnectionInfo();
                if (info != null) {
                    // Android returns the SSID wrapped in double quotes, so the quotes are
                    // stripped before the comparison.
                    String ssid = info.getSSID().replace("\"", "");
                    if (ssid != null && (ssid.equals(mDeviceAPSsid) || ssid.equals(mDeviceAPSsid2))) {
                        // The message starts credential setup over the access point once the
                        // handler runs, and the peer connection is started right after it.
                        mHandler.sendEmptyMessage(MSG_ID_CONNECT_TO_AP_SUCCESS);
                        toConnectAction();
                    } else {
                        String msg = String.format(
                                Locale.getDefault(),
                                getString(R.string.add_device_step2_connect_to_linkbell_alert),
                                LinkBellSdkConfig.PRODUCT_NAME
                        );
                        ActivtyUtil.openToast(this, msg);
                        // The phone is not on the device's access point, so the screen shows a
                        // toast and closes instead of trying to connect.
                        finish();
                    }
                }
            }
        } else {
            toConnectAction();
        }
    }

    /**
     * Wires the sound setup flow. Tapping the sound area plays the wave animation, and when it
     * ends, setup starts. The sound animation then enlarges, and when that ends, the volume is
     * checked. The playback listener counts finished plays and moves the screen back to its idle
     * sound state after the second one.
     */
    private void initlistener() {
        mEnlargeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The remaining-time text is cleared while the sound animation enlarges and set to
                // the second description when it ends.
                mRemainSecText.setText("");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mRemainSecText.setText(R.string.spend_voice_Describe_two);

                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);  //获取系统最大音量
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); //获取当前值


                // Example: with a maximum of 15 and a current volume of 7, 7 < 7.5 and the volume
                // warning sheet expands. At 8 it is hidden.
                if (currentVolume < max * 0.5) {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

                }
                mTextConnecting1.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mWaveViewAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Setup starts only when OnClickUtils.isFastClick() returns true at the
                // animation's end.
                if (OnClickUtils.isFastClick()) {
                    // 0 means setup started; startAPConfig returns 0 every time, and the smart
                    // config result is passed through.
                    int result = startSetupWifi();
                    Log.e("linkBell", "set ：" + result);
                    if (result == 0) {
                        // Resetting the count means two fresh playback ends are needed before the
                        // screen returns to its idle sound state.
                        mSpendVoiceNumber = 0;

                        mLayoutAudioVolAlertBottomSheet.setVisibility(View.VISIBLE);
                        isSpendVoice = true;
                        // Next stays disabled during playback and is re-enabled by
                        // MSG_ID_SPEND_VOICE_END.
                        mBtnNext.setClickable(false);
                        mBtnNext.setEnabled(false);
                        mBtnNext.getBackground().setAlpha(100);

                        mRlSpendVoice.setVisibility(View.GONE);
                        mSoundAnimation.setVisibility(View.VISIBLE);
                        mSoundAnimation.playAnimation();
                        tx_action.setText("");
                        mRippleDiffuse.cancelWaveAnimation();
                        if (mEnlargeAnimation != null) {
                            mSoundAnimation.startAnimation(mEnlargeAnimation);
                        }
                        mScanningDialog.dismiss();



                    } else {
                        ActivtyUtil.openToast(AddDeviceStep2_4Activity.this, getString(R.string.spend_sound_wave_error_prompt));
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mRlSpendVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OnClickUtils.isFastClick()) {

                    if (mWaveViewAnimation != null) {
                        mRlSpendVoice.startAnimation(mWaveViewAnimation);

                    }

                }

            }
        });

        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (OnClickUtils.isFastClick()) {
                    if (!isSpendVoice) {
                        ActivtyUtil.openToast(AddDeviceStep2_4Activity.this, getString(R.string.spend_voice_next_error_tips));
                    } else {
                        toConnectAction();

                    }
                }
            }
        });
        not_blinking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogBlueNot();
            }
        });

        // Sets the listener on the shared LinkWiFiConfigApi instance, so each new instance of this
        // screen replaces the previous listener.
        LinkWiFiConfigApi.getInstance().setListener(new LinkWiFiConfigApi.PlayListener() {
            @Override
            public void onSinVoicePlayStart() {
            }

            @Override
            public void onSinVoicePlayEnd() {
                mSpendVoiceNumber += 1;
                // On the second playback end, sound config and AP config are stopped on a separate
                // thread, and MSG_ID_SPEND_VOICE_END restores the tap-to-play layout and enables
                // Next.
                if (mSpendVoiceNumber >= 2) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            LinkWiFiConfigApi.getInstance().stopSmartConfig();
                            if (mIsAPConfig) {
                                LinkWiFiConfigApi.getInstance().stopAPConfig();
                            }

                        }
                    }).start();
                    mHandler.sendEmptyMessage(MSG_ID_SPEND_VOICE_END);

                }
            }
        });
    }

    @Override
    protected boolean supportSlideBack() {
        return false;
    }

    /**
     * Swaps to the connecting layout, starts the 40-second countdown and starts a connection
     * attempt. It is reached from onCreate and from the Next button.
     */
    private void toConnectAction() {
        mllConnectVoice.setVisibility(View.GONE);
        mllConnectDevice.setVisibility(View.VISIBLE);
        startConnectTimer();
        toConnecDevice();
    }


    /**
     * Runs off the main thread; the connector is started on the UI thread, as it requires, so
     * mLineId holds start()'s value before its result arrives. A new line is started only when
     * the connector is idle and mLineId < 0, so repeated calls while a line is open or connecting
     * do nothing.
     */
    private void toConnecDevice() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.e("LinkBell", "连接+!mIsInterrupt: ");
                if (mDevType == 14) {
                    Log.d("TAN", "station_BroastAddr:" + BroastAddr.getAddr(AddDeviceStep2_4Activity.this.getApplicationContext()));
                    if (mNeedNetConfig) {
                        int result = EasyCamApi.getInstance().startStationConfig(mDevicePassword, TimeZone.getDefault().getRawOffset() / 1000, BroastAddr.getAddr(AddDeviceStep2_4Activity.this.getApplicationContext()));
                        Log.d("TAN", "stationConnect：" + result);
                    }

                    runOnUiThread(() -> {
                        if (!mStationPeerConnector.isConnecting() && (mLineId < 0)) {
                            Log.d("LinkBell", "Start station connect to peer");
                            mLineId = mStationPeerConnector.start(mUid, mDevicePassword);
                        }
                    });
                } else {

                    runOnUiThread(() -> {
                        if (!mECPeerConnector.isConnecting() && (mLineId < 0)) {
                            Log.d("LinkBell", "Start connect to peer");
                            mLineId = mECPeerConnector.start(mUid, mDevicePassword);
                        }
                    });
                }
            }
        }).start();

    }

    private void showDialogBlueNot() {

        // Reuses the current hint text as the dialog title, so it matches the device type chosen
        // in onCreate.
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_blue_ray_not_bright, null);
        Button dialog_close = layout.findViewById(R.id.btn_alert_dialog_close);
        TextView title = layout.findViewById(R.id.dialog_tv_blue_ray_not_bright);
        title.setText(not_blinking.getText());


        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle);
        builder.setView(layout);
        final AlertDialog dialog = builder.show();
        dialog_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == dialog_close) {
                    dialog.dismiss();
                }
            }
        });
    }

    /*
     *  Timer Thread Start
     */
    private void startConnectTimer() {
        // At 100 ms per tick, 40000 ms gives about 400 MSG_ID_UPDATE_REMAIN_TIME messages before
        // MSG_ID_TIMEOUT. Each call creates a new thread and sets the run flag to true again, so
        // any timer that may still be running should be stopped first.
        mRemainMSecs = 40000;
        mIsTimerThreadRun = true;

        mTimerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mIsTimerThreadRun) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Example: when the counter reaches 0 after the last subtraction, the next
                    // tick finds it below 100, posts MSG_ID_TIMEOUT once and leaves the loop.
                    if (mRemainMSecs < 100) {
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

    /*
     *  Timer Thread Stop
     */
    private void stopConnectTimer() {
        // Clearing the flag ends the loop at its next check. join() then blocks the caller until
        // that happens, which is at most about one 100 ms sleep.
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
     * Sends the home Wi-Fi credentials and the device password through AP config, addressed to the
     * subnet broadcast address. It reports 0 no matter what the API does.
     */
    private int startAPConfig() {
        String bCastAddress = getBroadcastAddress(this);
        Log.d("LinkBell", "BCastAddress:" + bCastAddress);
        LinkWiFiConfigApi.getInstance().startAPConfig(this, mWifiSsid, mWifiPassword, mDevicePassword, bCastAddress);
        return 0;
    }

    /**
     * 开始配网操作
     */
    private int startSmartConfig() {
        // Only VENDOR_TEST_TOOL builds pass true as the last argument; all other builds pass
        // false.
        if (OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_TEST_TOOL)) {
            return LinkWiFiConfigApi.getInstance().startSmartConfig(this, mUid, mWifiSsid, mWifiPassword, mDevicePassword, true);

        } else {
            return LinkWiFiConfigApi.getInstance().startSmartConfig(this, mUid, mWifiSsid, mWifiPassword, mDevicePassword, false);

        }
    }

    /**
     * Both setup paths show the connecting text first. AP mode uses startAPConfig; otherwise
     * sound-based smart config is used.
     */
    private int startSetupWifi() {
        mTextConnecting1.setVisibility(View.VISIBLE);
        if (mIsAPConfig) {
            return startAPConfig();
        } else {
            return startSmartConfig();
        }
    }

    private String intToIp(int i) {
        return (i & 0xFF) + "." + (i >> 8 & 0xFF) + "." + (i >> 16 & 0xFF) + "." + (i >> 24 & 0xFF);
    }



    private String getBroadcastAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo myDhcpInfo = wifiManager.getDhcpInfo();
        // With no DHCP info, the fixed fallback address is returned.
        if (myDhcpInfo == null) {
            return "192.168.43.255";
        }

        Log.d("LinkBell", "IPAddr:" + intToIp(myDhcpInfo.ipAddress));
        int broadcast = (myDhcpInfo.ipAddress & myDhcpInfo.netmask) | ~myDhcpInfo.netmask;
        // An all-ones result, for example when the netmask is 0 so that ~netmask is all ones, also
        // falls back to the fixed address.
        if (broadcast == 0xffffffff) {
            return "192.168.43.255";
        } else {
            return intToIp(broadcast);
        }
    }

    private void showCancelDialog() {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(R.string.add_device_step2_2_cancel_title);
        builder.setMessage(R.string.add_device_step2_2_cancel_message);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Confirming stops any sound or AP setup and marks the attempt as interrupted, so
                // a connect failure arriving after this does not retry.
                mIsInterrupt = true;
                LinkWiFiConfigApi.getInstance().stopSmartConfig();
                if (mIsAPConfig) {
                    LinkWiFiConfigApi.getInstance().stopAPConfig();
                }
                if (mDevType != 14) {
                    // With no line open or connecting, the screen jumps straight to the completion
                    // activity. Otherwise it logs out first with TERMINATE_TYPE_FINISH, and that
                    // type navigates in onPostExecute after logout.
                    if (!mECPeerConnector.isConnecting() && (mLineId < 0)) {
                        Intent intent = new Intent(AddDeviceStep2_4Activity.this, LinkBellSdk.getInstance().getDevAddCompleteActivityCls());
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        terminateConnection(mLineId, TERMINATE_TYPE_FINISH);
                    }
                } else {
                    if (!mStationPeerConnector.isConnecting() && (mLineId < 0)) {
                        Intent intent = new Intent(AddDeviceStep2_4Activity.this, LinkBellSdk.getInstance().getDevAddCompleteActivityCls());
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        terminateConnection(mLineId, TERMINATE_TYPE_FINISH);
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mBackCustomAlertDialog = builder.create();
        mBackCustomAlertDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow leads to the same cancel confirmation as the back key.
                showCancelDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and leads to the cancel confirmation instead of closing the
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            showCancelDialog();
            return true;

        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            // Volume keys re-check the volume warning sheet only when credentials are being sent.
            // The volume is read before super handles the key, so it reflects the level before
            // this press.
            if (mNeedNetConfig) {

                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);  //获取系统最大音量
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); //获取当前值


                if (currentVolume < max * 0.5) {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

                }


            }
        }
        // Passing the key on lets the system still change the music volume.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        // Marks the screen as stopped so handleMsg and ECTerminateTask store dialogs and
        // navigation in DialogType instead of showing them.
        isStoping = true;
        super.onStop();
    }

    @Override
    protected void onResume() {
        isStoping = false;
        // Replays the action deferred while the screen was stopped. The extras for
        // DIALOG_ID_CONNECT_SUCCESS must stay the same as the ones set for the direct launch in
        // handleMsg.
        switch (DialogType) {
            case DIALOG_ID_CONNECT_OUT:
                showConnectOutTimeDialog();
                break;
            case DIALOG_ID_PASSWORD_ERROR:
                showPasswordErrorDialog();
                break;
            case DIALOG_ID_CONNECT_SUCCESS:
                Intent intent = new Intent(AddDeviceStep2_4Activity.this, AddDeviceStep3_2Activity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("USERNAME", "admin");
                intent.putExtra("PASSWORD", mDevicePassword);
                intent.putExtra("LOCK_ID", mLockId);
                intent.putExtra("NOTIFICATION_TOKEN", mNotificationToken);
                intent.putExtra("DEV_TYPE", mDevType);
                intent.putExtra("PairedDevList", mPairedDevListJson);
                intent.putExtra("VthreeDevice", isVthreeDevice);
                intent.putExtra("DeviceVerCode", mDeviceVerCode);
                intent.putExtra("supportPtz", supportPtz);
                startActivity(intent);
                break;
            case DIALOG_ID_BEST_HOME_CONNECT_ERROR:
                showBestHomeConnectErrorDeviceDialog();

                break;
        }
        DialogType = -1;
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Teardown order: stop station broadcast, drop queued handler messages, stop the timer,
        // mark the attempt interrupted, stop sound and AP setup, log out any open line, then close
        // the database helper.
        if (mBackCustomAlertDialog != null && mBackCustomAlertDialog.isShowing()) {
            mBackCustomAlertDialog.dismiss();
        }

        toStopStationConfig();
        mHandler.removeMessages(MSG_ID_UPDATE_REMAIN_TIME);
        mHandler.removeMessages(MSG_ID_TIMEOUT);
        mHandler.removeMessages(MSG_ID_CONNECT_TO_AP_SUCCESS);
        mHandler.removeMessages(MSG_ID_CONFIG_NETWORK_SUCCESS);
        mHandler.removeMessages(MSG_ID_CONFIG_NETWORK_FAIL);
        mHandler.removeMessages(MSG_ID_CONFIG_NETWORK_PROMOPT2);
        mHandler.removeMessages(MSG_ID_SPEND_VOICE_END);
        stopConnectTimer();
        mIsInterrupt = true;
        LinkWiFiConfigApi.getInstance().stopSmartConfig();
        if (mIsAPConfig) {
            LinkWiFiConfigApi.getInstance().stopAPConfig();
        }
        // The logout uses TERMINATE_TYPE_FAIL, which takes no step after logout, so the logout
        // does not navigate while the screen is being destroyed.
        if (mLineId != -1) {
            terminateConnection(mLineId, TERMINATE_TYPE_FAIL);
        }
        if (mDBHelper != null) {
            mDBHelper.close();
        }

        super.onDestroy();
    }

    private void toStopStationConfig() {
        // Station broadcast is started in toConnecDevice only for type 14 with net config, so it
        // is stopped only under the same condition.
        if (mDevType == 14 && mNeedNetConfig) {
            Log.e("LinkBell", "stop station success");

            EasyCamApi.getInstance().stopStationConfig();
        }
    }

    /**
     * failDetail is used only for the log line. The terminate type chosen below decides whether
     * the connection is retried, abandoned, or reported as a password error.
     */
    private void onConnectFail(int errorCode, String uid) {
        String failDetail = null;

        switch (errorCode) {
            case ECPeerConnector.LOGIN_RESULT_CONNECT_FAIL:
                failDetail = getString(R.string.Camera_Offline);
                break;
            case ECPeerConnector.LOGIN_RESULT_AUTH_FAIL:
                failDetail = getString(R.string.Unauthorized);
                break;
            case ECPeerConnector.LOGIN_RESULT_EXCEED_MAX_CONNECTION:
                failDetail = "";
                break;
            case ECPeerConnector.LOGIN_RESULT_RESULT_FORMAT_ERROR:
                failDetail = getString(R.string.Unknown_Reason);
                break;
            case ECPeerConnector.LOGIN_RESULT_FAIL_UNKOWN:
                failDetail = getString(R.string.Unknown_Reason);
                break;
            case ECPeerConnector.LOGIN_RESULT_TIMEOUT:
                failDetail = getString(R.string.Timeout);
                break;
            default:
                failDetail = getString(R.string.Unknown_Reason);
                break;
        }

        Log.d("LinkBell", "Connect fail:" + failDetail);

        // An auth failure never retries; TERMINATE_TYPE_AUTH_FAIL stops the timer after logout and
        // shows the password dialog.
        if (errorCode == ECPeerConnector.LOGIN_RESULT_AUTH_FAIL) {
            terminateConnection(mLineId, TERMINATE_TYPE_AUTH_FAIL);
        } else if (mIsInterrupt) {
            terminateConnection(mLineId, TERMINATE_TYPE_FAIL);
        } else if (mConnectRetryCnt++ < 500) {
            Log.d("LinkBell", "Retry connect, retryCnt:" + mConnectRetryCnt);
            terminateConnection(mLineId, TERMINATE_TYPE_RETRY);
        } else {
            terminateConnection(mLineId, TERMINATE_TYPE_FAIL);
        }
    }


    /**
     * Each call runs a new ECTerminateTask on a freshly created cached thread pool. The lineId
     * argument is captured now, while mLineId is cleared only when the task finishes.
     */
    private synchronized void terminateConnection(int lineId, int type) {
        Log.d("LinkBell", "Terminate connection, lineId:" + lineId);
        new ECTerminateTask(lineId).executeOnExecutor(Executors.newCachedThreadPool(), type);
    }

    /**
     * (错误警告弹出框)显示弹出框
     */
    private void showPasswordErrorDialog() {
        // The dialog cannot be cancelled; its only button closes the screen.
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(R.string.add_device_step2_2_auth_fail_title);
        builder.setMessage(R.string.add_device_step2_2_auth_fail_msg);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();


                finish();
            }
        });
        CustomAlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * (错误警告弹出框)显示弹出框
     */
    private void showConnectOutTimeDialog() {

        // Skipped while finishing, since the dialog would be attached to a closing window.
        if (isFinishing()) {
            return;
        }
        View layout = LayoutInflater.from(this).inflate(R.layout.custom_alert_dialog, null);
        Button cancel_btn = layout.findViewById(R.id.cancel_btn);
        layout.findViewById(R.id.neutral_btn).setVisibility(View.GONE);

        cancel_btn.setText(getString(R.string.btn_cancel));
        Button confirm_btn = layout.findViewById(R.id.confirm_btn);

        confirm_btn.setText(getString(R.string.btn_retry));
        TextView title = layout.findViewById(R.id.title);
        TextView message = layout.findViewById(R.id.message);
        String reason = getString(R.string.add_device_step2_2_wifi_setup_fail_reason_6);

        title.setText(R.string.add_device_step2_2_wifi_setup_fail_title);
        message.setText(String.format(Locale.getDefault(), getString(R.string.add_device_step2_2_wifi_setup_fail_message), reason));
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.custom_dialog_style);
        builder.setView(layout);
        final Dialog dialog = builder.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Cancel leaves for the completion activity with FLAG_ACTIVITY_CLEAR_TOP.
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(AddDeviceStep2_4Activity.this, LinkBellSdk.getInstance().getDevAddCompleteActivityCls());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });


        // Retry resets the retry counter, starts a fresh 40-second timer and starts a new
        // connection; toConnecDevice's guard allows this once mLineId is back to -1.
        confirm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                mConnectRetryCnt = 0;
                startConnectTimer();
                toConnecDevice();
            }
        });
    }

    /**
     * Shown when a VENDOR_BESTHOME build finds a device that reports no capability. Only the
     * neutral OK button is left, and it leads to the completion activity.
     */
    private void showBestHomeConnectErrorDeviceDialog() {


        if (isFinishing()) {
            return;
        }
        View layout = LayoutInflater.from(this).inflate(R.layout.custom_alert_dialog, null);
        Button cancel_btn = layout.findViewById(R.id.cancel_btn);
        cancel_btn.setVisibility(View.GONE);


        Button confirm_btn = layout.findViewById(R.id.confirm_btn);
        confirm_btn.setVisibility(View.GONE);


        View SingleLine = layout.findViewById(R.id.single_line);
        SingleLine.setVisibility(View.GONE);

        View SecondLine = layout.findViewById(R.id.second_line);
        SecondLine.setVisibility(View.GONE);


        Button Neutral_btn = layout.findViewById(R.id.neutral_btn);
        Neutral_btn.setBackgroundResource(R.drawable.single_btn_select);
        Neutral_btn.setText(R.string.btn_ok);
        TextView title = layout.findViewById(R.id.title);
        TextView message = layout.findViewById(R.id.message);

        title.setText(R.string.add_device_error_title);
        message.setText(getString(R.string.app_can_not_support));
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.custom_dialog_style);
        builder.setView(layout);
        final Dialog dialog = builder.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Neutral_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(AddDeviceStep2_4Activity.this, LinkBellSdk.getInstance().getDevAddCompleteActivityCls());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

    }

    private static class MyHandler extends Handler {

        private WeakReference<AddDeviceStep2_4Activity> reference;

        public MyHandler(AddDeviceStep2_4Activity activity) {
            // A weak reference, so a message still queued after the screen is gone does not keep
            // the activity in memory.
            reference = new WeakReference<AddDeviceStep2_4Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            reference.get().handleMsg(msg);
        }
    }


    /**
     * Sends language, clock, time zone and battery type to the device; InitDevInfoSetCommand then
     * closes the line and reports success or failure.
     */
    private void toConfigLangTime(int lineId) {

        String language = Locale.getDefault().getLanguage();
        TimeZone tz = TimeZone.getDefault();


        ECDevInfoParam devInfoParam = new ECDevInfoParam();

        // Language codes: "zh" sends 1, "de" sends 2, and every other language sends 0.
        if (language.equals("zh")) {
            devInfoParam.setLangCode(1);
        } else if (language.equals("de")) {
            devInfoParam.setLangCode(2);
        } else {
            devInfoParam.setLangCode(0);
        }

        // The current time in whole seconds since the epoch, cast to int.
        devInfoParam.setUtcTimeSec((int) (Calendar.getInstance().getTimeInMillis() / 1000));
        // The raw offset excludes daylight saving. Example: UTC+8 gives 28800000 ms / 1000 = 28800
        // seconds.
        devInfoParam.setTimeZone(tz.getRawOffset() / 1000);
        devInfoParam.setBatType(mBatType);

        InitDevInfoSetCommand command = new InitDevInfoSetCommand(lineId, devInfoParam);
        ECCommander.getInstance().send(command);

    }
    /*
      连接声波的设备，获取类型
     * */

    private class EcGetDeviceInfoCommand extends ECDevInfoGetCommand {


        public EcGetDeviceInfoCommand(int lineId, ECDevInfoParam para) {
            super(lineId, para);
        }

        /**
         * A null capability takes the older path, where only the firmware code is kept. A present
         * capability sets isVthreeDevice and may remap mDevType or read PTZ support. Both paths
         * then write language and time when net config is on, or close the line and report success
         * when it is off.
         */
        @Override
        protected void onCommandSuccess(ECDevInfoGetCommand command, ECDevInfoParam param) {
            super.onCommandSuccess(command, param);

            if (!isFinishing()) {
                // Recorded before the branch so that every success path forwards the firmware
                // code.
                mDeviceVerCode = param.getFWVerCode();
                if (param.getCapability() == null) {
                    if (OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_BESTHOME)) {
                        terminateConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
                        // The line is closed and the unsupported-device dialog follows through
                        // MSG_ID_BEST_HOME_ERROR_DEVICE.
                        mHandler.sendEmptyMessage(MSG_ID_BEST_HOME_ERROR_DEVICE);
                    } else {
                        if (mNeedNetConfig) {
                            toConfigLangTime(mLineId);
                        } else {
                            terminateConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
                            mHandler.sendEmptyMessage(MSG_ID_CONFIG_NETWORK_SUCCESS);
                        }
                    }

                } else {

                    isVthreeDevice = 300;
                    if (OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_BESTHOME)) {
                        // Capability device type 0 or 2 maps to 20, and 1 maps to 21. Any other
                        // value leaves mDevType unchanged.
                        if (param.getCapability().getDevType() == 0 || param.getCapability().getDevType() == 2) {
                            mDevType = 20;
                        } else if (param.getCapability().getDevType() == 1) {
                            mDevType = 21;
                        }
                    }
                    if (OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NONE)) {
                        supportPtz = param.getCapability().getSupportPtz();
                    }

                    if (mNeedNetConfig) {
                        toConfigLangTime(mLineId);

                    } else {
                        terminateConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
                        mHandler.sendEmptyMessage(MSG_ID_CONFIG_NETWORK_SUCCESS);
                    }
                }
            }
        }

        @Override
        protected void onCommandFail(int val) {
            super.onCommandFail(val);
            // A failed info read closes the line and goes through the same path as a timeout,
            // which shows the retry dialog.
            if (!isFinishing()) {
                terminateConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
                mHandler.sendEmptyMessage(MSG_ID_CONFIG_NETWORK_FAIL);
            }
        }


    }


    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mHandle;
        private int mType = 0;

        public ECTerminateTask(int handle) {
            mHandle = handle;
        }

        @Override
        protected void onPreExecute() {
        }


        @Override
        protected Void doInBackground(Integer... params) {
            // params[0] is the terminate type given to executeOnExecutor; it is stored for
            // onPostExecute.
            mType = params[0];

            Log.d("LinkBell", "start logout, handle:" + mHandle);
            int result;

            // The logout call is chosen by mDevType when the task runs, so a type change to 20 or
            // 21 still uses the EasyCam logout.
            if (mDevType == 14) {
                result = EasyCamApi.getInstance().logoutStation(mHandle);
            } else {
                result = EasyCamApi.getInstance().logOut(mHandle);
            }
            Log.d("LinkBell", "logout complete, return = " + result + ", handle = " + mHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Clearing the line lets toConnecDevice start a new one and makes onDestroy skip
            // logging out a line that is already closed.
            mLineId = -1;
            Log.e("TAN", "onPostExecute--mType：" + mType);

            // FINISH, RETRY (connect again, as the Yeiye screen does) and AUTH_FAIL act after
            // logout. FAIL and SUCCESSED take no further step here; any dialog or success message
            // for them is posted by the caller.
            switch (mType) {
                case TERMINATE_TYPE_FINISH:
                    Intent intent = new Intent(AddDeviceStep2_4Activity.this, LinkBellSdk.getInstance().getDevAddCompleteActivityCls());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;
                case TERMINATE_TYPE_RETRY:
                    toConnecDevice();
                    break;
                case TERMINATE_TYPE_FAIL:
                case TERMINATE_TYPE_SUCCESSED:
                    break;
                case TERMINATE_TYPE_AUTH_FAIL:

                    // The timer is stopped first so no timeout dialog appears on top of the
                    // password error.
                    stopConnectTimer();

                    if (!isFinishing()) {
                        if (isStoping) {
                            DialogType = DIALOG_ID_PASSWORD_ERROR;
                        } else {
                            showPasswordErrorDialog();
                        }

                    }
                    break;
            }
        }
    }

    private class InitDevInfoSetCommand extends ECDevInfoSetCommand {

        InitDevInfoSetCommand(int lineId, ECDevInfoParam param) {
            super(lineId, param);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoSetCommand command, ECDevInfoParam param) {

            // Whether the write succeeds or fails, the line is closed; only the message posted
            // afterwards differs.
            terminateConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
            mHandler.sendEmptyMessage(MSG_ID_CONFIG_NETWORK_SUCCESS);
        }

        @Override
        protected void onCommandFail(int returnCode) {
            terminateConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
            mHandler.sendEmptyMessage(MSG_ID_CONFIG_NETWORK_FAIL);
        }
    }


    private class EasyCamPeerConnector extends ECPeerConnector {
        /**
         * A 30-second connect timeout, shorter than the screen's 40-second countdown, so a timeout
         * can trigger a retry before the countdown ends.
         */
        static final int CONNECT_TIMEOUT = (30 * 1000);

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            // start() returns the line id that toConnecDevice stores in mLineId; connect results
            // are matched against that id.
            return super.start(
                    7,
                    uid,
                    password,
                    BroastAddr.getAddr(AddDeviceStep2_4Activity.this.getApplicationContext()),
                    CONNECT_TIMEOUT,
                    0,
                    0
            );

        }

        @Override
        protected void onConnectResult(int lineId, String uid, int notificationToken, int isCharging, int battery, int errorCode) {
            if (isFinishing()) {
                return;
            }
            // Drops results from a line this screen no longer tracks, such as one already logged
            // out before a retry.
            if (mLineId != lineId) {
                Log.d("LinkBell", "Ignore old connect result");
                return;
            }

            if (errorCode == LOGIN_RESULT_SUCCESS) {
                // Once the device answers, AP setup is no longer needed and is stopped.
                if (mIsAPConfig) {
                    LinkWiFiConfigApi.getInstance().stopAPConfig();
                }
                mLineId = lineId;
                mNotificationToken = notificationToken;

                // The next step reads device info; EcGetDeviceInfoCommand handles the reply.
                EcGetDeviceInfoCommand command = new EcGetDeviceInfoCommand(mLineId, new ECDevInfoParam());
                ECCommander.getInstance().send(command);
            } else {
                onConnectFail(errorCode, uid);
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean isTimeout) {
            // A timeout is handled as a connect failure, so it can retry. A cancel that is not a
            // timeout closes the screen.
            if (isTimeout) {
                onConnectFail(LOGIN_RESULT_TIMEOUT, uid);
            } else {
                finish();
            }
        }

        @Override
        protected void onPreparedConnection(int lineId, String uid) {
        }
    }

    private class GetDevListCommand extends ESGetDevListCommand {

        public GetDevListCommand(int lineId, ESDevListParam msgParam) {
            super(lineId, msgParam);

        }

        /**
         * Both outcomes close the line and post MSG_ID_CONFIG_NETWORK_SUCCESS with a String in
         * obj, which handleMsg stores for type 14.
         */
        @Override
        protected void onCommandSuccess(ESGetDevListCommand command, ESDevListParam msgParam) {
            terminateConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
            Log.d("LinkBell", (msgParam.getDevList() == null ? 0 : msgParam.getDevList().size()) + "---ESDevListParam");

            String dev_json = "";

            // Gson serializes the list. If serialization throws, the error is logged and dev_json
            // stays "".
            if (msgParam.getDevList() != null && msgParam.getDevList().size() > 0) {
                Log.d("TAN", "开始解析json");

                List<ESDevListParam.ESDevListInfo> list = msgParam.getDevList();
                Gson gson = new Gson();
                try {
                    String json = gson.toJson(list);
                    Log.d("TAN", "json" + json);
                    dev_json = json;

                } catch (Exception e) {
                    Log.d("TAN", e.getMessage());

                }
            }

            Message message = mHandler.obtainMessage();
            message.obj = dev_json;
            message.what = MSG_ID_CONFIG_NETWORK_SUCCESS;
            mHandler.sendMessage(message);
        }

        @Override
        protected void onCommandFail(int returnCode) {
            terminateConnection(mLineId, TERMINATE_TYPE_SUCCESSED);

            //即便设备未查询到设备列表，也和之前配网流程一样处理
            Message message = mHandler.obtainMessage();
            message.obj = "";
            message.what = MSG_ID_CONFIG_NETWORK_SUCCESS;
            mHandler.sendMessage(message);
        }
    }


    private class StationPeerConnector extends ESPeerConnector {
        static final int CONNECT_TIMEOUT = (30 * 1000);

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start station connect to peer:" + uid);
            // The station connector passes "" as its third argument, where the EasyCam connector
            // passes the broadcast address.
            return super.start(
                    7,
                    uid,
                    "",
                    password,
                    CONNECT_TIMEOUT,
                    0,
                    0
            );

        }

        @Override
        protected void onConnectResult(int lineId, String uid, int notificationToken, int isCharging, int battery, int errorCode) {
            if (isFinishing()) {
                return;
            }
            if (mLineId != lineId) {
                Log.d("LinkBell", "Ignore old connect result");
                return;
            }
            Log.d("LinkBell", "station connect success" + errorCode);

            // On success the station path fetches the paired device list instead of reading device
            // info.
            if (errorCode == LOGIN_RESULT_SUCCESS) {
                mLineId = lineId;
                mNotificationToken = notificationToken;
                ESDevListParam devListParam = new ESDevListParam();
                GetDevListCommand command = new GetDevListCommand(lineId, devListParam);
                ECCommander.getInstance().send(command);
            } else {
                Log.d("LinkBell", "station errorCode:" + errorCode);

                onConnectFail(errorCode, uid);
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean isTimeout) {
            if (isTimeout) {
                // Same handling as the EasyCam connector: a timeout retries through onConnectFail,
                // and any other cancel closes the screen.
                onConnectFail(LOGIN_RESULT_TIMEOUT, uid);
            } else {
                finish();
            }
        }

        @Override
        protected void onPreparedConnection(int lineId, String uid) {
        }
    }

    public void handleMsg(Message msg) {


        switch (msg.what) {
            case MSG_ID_UPDATE_REMAIN_TIME:

                // Example: with 25300 ms remaining, progress is (40000 - 25300) / 1000 = 14 and
                // the label reads "25 s".
                mProgress = (40000 - mRemainMSecs) / 1000;
                int remainSecs = mRemainMSecs / 1000;
                String labelText = remainSecs + " s";
                if (mRemainMSecs / 1000 >= 0) {
                    mCircleProgressView.setLabelText(labelText);
                    mCircleProgressView.setProgress(mProgress);

                }

                break;
            case MSG_ID_TIMEOUT:
            // A timeout and a failed configuration share one path: stop the timer and station
            // broadcast, log out any open line, then show or defer the timeout dialog.
            case MSG_ID_CONFIG_NETWORK_FAIL:
                stopConnectTimer();
                toStopStationConfig();
                if (mLineId != -1) {
                    terminateConnection(mLineId, TERMINATE_TYPE_FAIL);
                }
                // Marks the attempt interrupted so a connect failure still in flight ends the line
                // instead of retrying.
                mIsInterrupt = true;
                mTextConnecting1.setVisibility(View.GONE);
                if (isStoping) {
                    DialogType = DIALOG_ID_CONNECT_OUT;
                } else {
                    showConnectOutTimeDialog();
                }
                break;

            // The phone is already on the device's access point, so AP credential setup starts
            // here.
            case MSG_ID_CONNECT_TO_AP_SUCCESS:
                mScanningDialog.dismiss();
                mTextConnecting1.setVisibility(View.VISIBLE);
                startSetupWifi();
                break;
            // Returns the screen to its tap-to-play state and enables Next, so the user can play
            // the sound again or go on to connect.
            case MSG_ID_SPEND_VOICE_END:
                mRippleDiffuse.showWaveAnimation();
                mLayoutAudioVolAlertBottomSheet.setVisibility(View.GONE);
                mRlSpendVoice.setVisibility(View.VISIBLE);
                mSoundAnimation.pauseAnimation();
                mSoundAnimation.setVisibility(View.GONE);

                tx_action.setText(R.string.click_spend_voice_title);


                if (OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
                    mRemainSecText.setText(R.string.spend_voice_yieye_Describe_green);

                } else {

                    // The description depends on which hint onCreate chose, detected by comparing
                    // the hint's current text with the green string.
                    if (not_blinking.getText().toString().equals(getString(R.string.dialog_green_ray_not_bright_title))) {
                        mRemainSecText.setText(R.string.spend_voice_Describe_green);

                    } else {
                        mRemainSecText.setText(R.string.spend_voice_Describe);
                    }
                }
                mBtnNext.setClickable(true);
                mBtnNext.setEnabled(true);
                mBtnNext.getBackground().setAlpha(255);


                break;
            case MSG_ID_CONFIG_NETWORK_SUCCESS:
                // Stops the station broadcast started for type 14 with net config; onDestroy stops
                // it again through toStopStationConfig.
                if (mDevType == 14 && mNeedNetConfig) {
                    Log.e("LinkBell", "stop station broadcast");

                    EasyCamApi.getInstance().stopStationConfig();
                }
                // A null lock id is sent on as "".
                if (mLockId == null) {
                    mLockId = "";
                }

                Log.d("LinkBell", "Config network success");
                stopConnectTimer();


                if (mDevType == 14) {
                    // Only the station path puts a String in obj. The EasyCam paths send empty
                    // messages whose obj is not read.
                    mPairedDevListJson = (String) msg.obj;
                }



                // The label shows max minus progress in seconds. When progress reaches the
                // maximum, the next screen opens, or the launch is deferred through DialogType if
                // the screen is stopped.
                mCircleProgressView.setOnChangeListener(new CircleProgressView.OnChangeListener() {
                    @Override
                    public void onProgressChanged(float progress, float maxProgress) {
                        mCircleProgressView.setLabelText((int) (maxProgress - progress) + " s");

                        if (progress == maxProgress) {
                            if (isStoping) {
                                DialogType = DIALOG_ID_CONNECT_SUCCESS;

                            } else {
                                Intent intent = new Intent(AddDeviceStep2_4Activity.this, AddDeviceStep3_2Activity.class);
                                intent.putExtra("UID", mUid);
                                intent.putExtra("USERNAME", "admin");
                                intent.putExtra("PASSWORD", mDevicePassword);
                                intent.putExtra("LOCK_ID", mLockId);
                                intent.putExtra("NOTIFICATION_TOKEN", mNotificationToken);
                                intent.putExtra("DEV_TYPE", mDevType);
                                intent.putExtra("PairedDevList", mPairedDevListJson);
                                intent.putExtra("VthreeDevice",isVthreeDevice);
                                intent.putExtra("DeviceVerCode",mDeviceVerCode);
                                intent.putExtra("supportPtz",supportPtz);
                                startActivity(intent);

                            }
                        }
                    }
                });
                mCircleProgressView.setShowTick(true);
                // The animation runs from the elapsed seconds in mProgress toward getMax(), and
                // reaching the maximum fires the listener set above.
                mCircleProgressView.showAnimation(mProgress, mCircleProgressView.getMax(), 1000);
                break;

            case MSG_ID_CONFIG_NETWORK_PROMOPT2:
                // Picks the prompt by net config and vendor: VENDOR_ZJT has its own string when
                // credentials are being sent, and prompt1_3 is used when they are not.
                if (mNeedNetConfig) {
                    if (OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ZJT)) {
                        mTextConnecting1.setText(R.string.add_device_step2_2_prompt1_2_zjt);
                    } else {
                        mTextConnecting1.setText(R.string.add_device_step2_2_prompt1_2);
                    }
                } else {
                    mTextConnecting1.setText(R.string.add_device_step2_2_prompt1_3);
                }
                break;

            // Stops the timer and station broadcast and marks the attempt interrupted. Unlike the
            // timeout path, it does not log out here, because EcGetDeviceInfoCommand already
            // closed the line before posting this message.
            case MSG_ID_BEST_HOME_ERROR_DEVICE:
                stopConnectTimer();
                toStopStationConfig();
                mIsInterrupt = true;
                mTextConnecting1.setVisibility(View.GONE);
                if (isStoping) {
                    DialogType = DIALOG_ID_BEST_HOME_CONNECT_ERROR;
                } else {
                    showBestHomeConnectErrorDeviceDialog();

                }
                break;
        }
    }
}
