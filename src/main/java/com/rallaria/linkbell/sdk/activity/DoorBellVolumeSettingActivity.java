/*
 * Shows and edits a doorbell's talk, ring and mic volumes, its indicator switch and a link to
 * light settings, over a peer connection keyed by mHandle. onCreate reads the UID, device type and
 * an optional handle from the intent, and picks a station or camera connector by type. onResume
 * reads the password from the device database, then either starts a connect or, when a handle or a
 * connect already exists, sends a get command at once. A successful connect or get fills the
 * controls through toGetInfoSuccess. The sliders and switch write into the shared mECDevInfoParam,
 * which Save sends with a set command. onPause logs out through ECTerminateTask unless onResume
 * chose to keep the connection.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoGetCommand;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECDevInfoSetCommand;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;
import com.rallaria.linkbell.sdk.widget.RingSeekBar;
import com.rallaria.linkbell.sdk.widget.SwitchView;

import java.util.concurrent.Executors;

public class DoorBellVolumeSettingActivity extends SwipeBackBaseActivity {

    /**
     * ECTerminateTask finishes the activity after logout only for this type, which is also the
     * task's default.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;

    /**
     * With this type the activity stays open after logout. Both callers in this class, onPause and
     * onConnectFail, pass it.
     */
    private static final int TERMINATE_TYPE_FAIL = 2;

    private TextView mToolbarTitle;
    private Toolbar mToolbar;

    private LoadingDialog mLoadingDialog;
    private AlertDialog mConnectFailDialog;
    private CustomAlertDialog mCustomAlertDialog;
    /**
     * One parameter object shared by the get and set commands, the three slider listeners and the
     * Save handler.
     */
    private ECDevInfoParam mECDevInfoParam;
    /**
     * Only one of the two connectors is created in onCreate, chosen by device type, and the other
     * stays null.
     */
    private EasyCamPeerConnector mECPeerConnector;
    private StationPeerConnector mStationPeerConnector;

    /**
     * -1 means no connection. It is set from the intent extra, from a connector's start or retry,
     * and back to -1 by terminateConnection. Connect results whose handler differs from it are
     * dropped.
     */
    private int mHandle = -1;
    private int mDevType = 0;
    /**
     * Set to true when onResume does not start a connect, that is when a handle exists or a
     * connect is running. Nothing in this class sets it back, so from then on onPause skips the
     * logout.
     */
    private boolean isKeepConnect = false;

    private DevListDatabaseHelper mDBHelper;

    private String mUid;
    /**
     * Read from the intent only for station types, so it stays null for other devices when passed
     * to LightSettingActivity.
     */
    private String mDevMac;

    private RingSeekBar mSpkVolumeSeekBar;
    private RingSeekBar mRingVolumeSeekBar;
    private RingSeekBar mMicVolumeSeekBar;
    private SwitchView mSwIndicatorOnOff;

    private LinearLayout mLayoutSpkVol;
    private LinearLayout mLayoutRingVolume;
    private LinearLayout mLayoutMicVolume;
    private LinearLayout mLayoutIndicatorOnOff;
    private RelativeLayout mInfraredNightVisionLayout;

    private Button mBtnSave;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_bell_volume_setting);
        ImmersionBarUtil.setTopBar(this, R.id.volume_setting_top_view);

        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mSpkVolumeSeekBar = findViewById(R.id.sb_doorbell_setting_volume);
        mRingVolumeSeekBar = findViewById(R.id.sb_doorbell_setting_ring_volume);
        mMicVolumeSeekBar = findViewById(R.id.sb_doorbell_setting_mic_volume);
        mSwIndicatorOnOff = findViewById(R.id.sw_doorbell_setting_audio_indicator);
        mLayoutSpkVol = findViewById(R.id.layout_doorbell_audio_indicator_setting_spk_vol);
        mLayoutRingVolume = findViewById(R.id.layout_doorbell_audio_indicator_setting_ring_vol);
        mLayoutIndicatorOnOff = findViewById(R.id.layout_doorbell_audio_indicator_indicator_onoff);
        mLayoutMicVolume = findViewById(R.id.layout_doorbell_audio_indicator_setting_mic_vol);
        mBtnSave = findViewById(R.id.btn_audio_indicator_setting_save);
        mInfraredNightVisionLayout = findViewById(R.id.layout_doorbell_infrared_night_vision);
        mToolbar.setTitle("");
        mToolbarTitle.setText(R.string.doorbell_setting_volume_and_led_switch);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        // Stays non-cancelable until a connector's onPreparedConnection makes it cancelable, with
        // a cancel listener that finishes the screen.
        mLoadingDialog = new LoadingDialog.Builder(this).setCancelable(false).create();

        // A missing Link_Handler extra gives -1, which makes onResume start its own connection
        // instead of reusing the caller's.
        mUid = getIntent().getStringExtra("UID");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mHandle = getIntent().getIntExtra("Link_Handler", -1);
        mDBHelper = new DevListDatabaseHelper(this);
        Log.e("TAN", "设备类型 " + mDevType + "--");
        // Device types 768..773 are stations
        if (mDevType >= 768
                && mDevType <= 773) {
            mDevMac = getIntent().getStringExtra("DEV_MAC");
            mStationPeerConnector = new StationPeerConnector();
        } else {
            mECPeerConnector = new EasyCamPeerConnector();
        }

        // Starts empty; the device's values come back through the get command's success callback.
        mECDevInfoParam = new ECDevInfoParam();

        // onProgressChanged only mirrors the position into the ring widget with setmProgress. The
        // value reaches mECDevInfoParam on onStopTrackingTouch, once per drag, and nothing is sent
        // to the device until Save.
        mSpkVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.e("TAN", "onProgressChanged " + progress);
                mSpkVolumeSeekBar.setmProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                Log.d("LinkBell", "Set volume to:" + seekBar.getProgress());
                mECDevInfoParam.setTalkVol(seekBar.getProgress());
            }
        });
        mRingVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mRingVolumeSeekBar.setmProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                mECDevInfoParam.setRingVolume(seekBar.getProgress());
            }
        });
        mMicVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mMicVolumeSeekBar.setmProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                mECDevInfoParam.setMicVolume(seekBar.getProgress());
            }
        });

        // A send result below zero shows the set-failure dialog, whose OK closes the screen.
        // Otherwise EasyCamDevInfoSetCommand's callbacks dismiss the loading dialog.
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mLoadingDialog.setCancelable(false);
                mLoadingDialog.toShow();

                ECDevInfoSetCommand command =
                        new EasyCamDevInfoSetCommand(mHandle, mECDevInfoParam);
                // The switch is read only at save time, so its current state is written into the
                // parameter object just before sending.
                mECDevInfoParam.setIndicatorEnable(mSwIndicatorOnOff.isOpened() ? 1 : 0);
                if (ECCommander.getInstance().send(command) < 0) {
                    showSetParamFailDialog();
                }
            }
        });

        // This row becomes visible only when the get result reports a capability, in
        // toGetInfoSuccess.
        mInfraredNightVisionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(DoorBellVolumeSettingActivity.this, LightSettingActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("DEV_TYPE", mDevType);
                intent.putExtra("DEV_MAC", mDevMac);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The password is column index 5 of the device's row. If the query throws or finds no row,
        // getString fails, the exception is caught and the connect goes ahead with a null
        // password.
        Cursor c = null;
        String password = null;

        if (mUid != null) {
            try {
                c = mDBHelper.query(mUid);
                c.moveToFirst();
                password = c.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (c != null) {
                c.close();
            }
        }

        // Dialogs left from an earlier visit are closed so they do not stack over the new attempt.
        if (mConnectFailDialog != null && mConnectFailDialog.isShowing()) {
            mConnectFailDialog.dismiss();
        }

        if (mCustomAlertDialog != null && mCustomAlertDialog.isShowing()) {
            mCustomAlertDialog.dismiss();
        }

        // Any station that already has a handle falls through to the else branch, as do all other
        // device types.
        if (mDevType >= 768
                && mDevType <= 773 && mHandle < 0) {
            // For stations, a connection is started only when none is running and there is no
            // handle. A handle the caller passed in is read over below, as for the other types.
            if (!mStationPeerConnector.isConnecting() && mHandle < 0) {
                mHandle = mStationPeerConnector.start(mUid, password, mDevMac);
            }
        } else {
            if (mHandle < 0 && !mECPeerConnector.isConnecting()) {
                // The handle returned here is the one onConnectResult compares against; the
                // loading dialog shows from onPreparedConnection.
                mHandle = mECPeerConnector.start(mUid, password);
            } else {
                // Example: launched with Link_Handler 3, this branch sets isKeepConnect, sends a
                // get command on handle 3, and later onPause leaves handle 3 logged in.
                isKeepConnect = true;

                mLoadingDialog.toShow();

                ECDevInfoGetCommand command =
                        new EasyCamDevInfoGetCommand(mHandle, mECDevInfoParam);
                if (ECCommander.getInstance().send(command) < 0) {
                    // A get that cannot be sent leads straight to the failure dialog, whose OK
                    // closes the screen.
                    mLoadingDialog.toDismiss();
                    showGetParamFailDialog();
                }

            }
        }
    }

    @Override
    protected boolean isShowWhiteBar() {
        return false;
    }

    @Override
    public void onPause() {
        // This terminates with TERMINATE_TYPE_FAIL, so ECTerminateTask logs out without finishing
        // the activity. A connect still running ends with it, so the next onResume sees
        // mHandle == -1 and connects again.
        if (!isKeepConnect) {
            this.terminateConnection(true, TERMINATE_TYPE_FAIL);
            // onCreate builds exactly one connector, so the non-null check picks the one that
            // started the connect.
            if (mStationPeerConnector != null) {
                mStationPeerConnector.setLogoutComplete();
            } else {
                mECPeerConnector.setLogoutComplete();
            }
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Nulling the helper after closing keeps a second onDestroy from closing it twice.
        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar back arrow closes the screen, which triggers onPause and its logout.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Camera connector. It keeps the UID and password so a retry reconnects with the same
     * credentials, and its callbacks drive the loading dialog and issue the first get command.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {

        private String mUid;
        private String mPassword;

        /**
         * Connect timeout in milliseconds, 30000, passed to the library start call.
         */
        static final int CONNECT_TIMEOUT = 30 * 1000;

        public int start(String peer, String password) {
            Log.d("LinkBell", "Start connect to peer:" + peer);
            mUid = peer;
            mPassword = password;
            return start(
                    7,
                    peer,
                    password,
                    BroastAddr.getAddr(getApplicationContext()),
                    CONNECT_TIMEOUT,
                    0,
                    0);
        }

        /**
         * Returns the new attempt's handle. The retry button stores it in mHandle so the new
         * result passes the handle check.
         */
        public int retry() {
            return start(mUid, mPassword);
        }

        @Override
        protected void onPreparedConnection(int handler, String szDevID) {
            // From here on, cancelling the loading dialog closes the screen.
            if (!isFinishing()) {
                mLoadingDialog.setCancelable(true);
                mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                mLoadingDialog.toShow();
            }
        }

        @Override
        protected void onConnectResult(int handler, String szDevID, int token, int isCharging,
                                       int battery, int errorCode) {
            if (!isFinishing()) {
                // Example: onPause ran terminateConnection, so mHandle is -1. A late result for
                // handle 5 then arrives and is ignored rather than sending a get on a logged-out
                // handle.
                if (mHandle != handler) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }

                if (errorCode == 0) {
                    mHandle = handler;

                    ECDevInfoGetCommand command =
                            new EasyCamDevInfoGetCommand(mHandle, mECDevInfoParam);
                    if (ECCommander.getInstance().send(command) < 0) {
                        mLoadingDialog.toDismiss();
                        showGetParamFailDialog();
                    }
                } else {
                    // Any non-zero code goes to onConnectFail, which logs out and offers retry or
                    // cancel.
                    mLoadingDialog.toDismiss();
                    onConnectFail(errorCode, szDevID);
                }
            }
        }

        @Override
        protected void onConnectCancelled(String szDevID, boolean isTimeout) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }

            // isTimeout == false means the connect was cancelled, so the screen closes. Otherwise the
            // timeout is reported with code -1, which shows Camera_Offline.
            if (!isTimeout) {
                finish();
            } else {
                onConnectFail(-1, szDevID);
            }
        }
    }

    /**
     * Station connector, with the same flow as the camera one plus the MAC. Note that its library
     * start takes the MAC before the password.
     */
    private class StationPeerConnector extends ESPeerConnector {

        String mUid;
        String mPassword;
        String mMac;

        /**
         * Same 30000 ms timeout as the camera connector.
         */
        static final int CONNECT_TIMEOUT = 30 * 1000;

        public int start(String peer, String password, String mac) {
            Log.d("LinkBell", "Start station connect to peer:" + peer + "---" + mac);
            mUid = peer;
            mPassword = password;
            mMac = mac;
            return start(
                    7,
                    peer,
                    mac,
                    password,
                    CONNECT_TIMEOUT,
                    0,
                    0);
        }

        /**
         * While a connect is still running, it starts nothing and returns 0; the retry button
         * writes that return into mHandle.
         */
        public int retry() {
            if (!mStationPeerConnector.isConnecting()) {
                return start(mUid, mPassword, mMac);
            }

            return 0;
        }

        @Override
        protected void onPreparedConnection(int handler, String szDevID) {
            // The loading dialog becomes cancelable, and a cancel closes the screen.
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            mLoadingDialog.toShow();
        }

        @Override
        protected void onConnectResult(int handler, String szDevID, int token, int isCharging,
                                       int battery, int errorCode) {
            if (!isFinishing()) {
                // Results for a handle other than the current mHandle, such as one from before a
                // logout, are ignored.
                if (mHandle != handler) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }

                Log.d("LinkBell", "station connect success" + errorCode);

                if (errorCode == 0) {
                    mHandle = handler;

                    ECDevInfoGetCommand command =
                            new EasyCamDevInfoGetCommand(mHandle, mECDevInfoParam);
                    if (ECCommander.getInstance().send(command) < 0) {
                        mLoadingDialog.toDismiss();
                        showGetParamFailDialog();
                    }
                } else {
                    Log.d("LinkBell", "station errorCode:" + errorCode);
                    mLoadingDialog.toDismiss();
                    onConnectFail(errorCode, szDevID);
                }
            }
        }

        @Override
        protected void onConnectCancelled(String szDevID, boolean isTimeout) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }

            // A cancel closes the screen, and a timeout is reported as code -1 through the same
            // failure dialog as the camera path.
            if (!isTimeout) {
                finish();
            } else {
                onConnectFail(-1, szDevID);
            }
        }
    }

    /**
     * Get-command callbacks. They run only while the screen is not finishing: success fills the
     * controls, and failure shows a dialog that closes the screen.
     */
    private class EasyCamDevInfoGetCommand extends ECDevInfoGetCommand {

        EasyCamDevInfoGetCommand(int handler, ECDevInfoParam devInfoParam) {
            super(handler, devInfoParam);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoGetCommand command, ECDevInfoParam devInfoParam) {
            Log.d("LinkBell", "ECDevInfoGetCommand onCommandSuccess");
            if (!isFinishing()) {

                mLoadingDialog.toDismiss();
                toGetInfoSuccess(devInfoParam);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "ECDevInfoGetCommand onCommandFail, errorCode:" + errorCode);
            if (!isFinishing()) {

                mLoadingDialog.toDismiss();
                showGetParamFailDialog();
            }
        }
    }

    /**
     * Set-command callbacks. Success only dismisses the loading dialog, so the screen stays open
     * for more edits, and failure shows the set-failure dialog.
     */
    private class EasyCamDevInfoSetCommand extends ECDevInfoSetCommand {

        EasyCamDevInfoSetCommand(int handler, ECDevInfoParam devInfoParam) {
            super(handler, devInfoParam);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoSetCommand command, ECDevInfoParam devInfoParam) {
            Log.d("LinkBell", "ECDevInfoGetCommand onCommandSuccess");
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "ECDevInfoGetCommand onCommandFail, errorCode:" + errorCode);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showSetParamFailDialog();
            }
        }
    }

    /**
     * Non-cancelable, with OK as its only way out, which closes the screen. It is kept in
     * mCustomAlertDialog so onResume can dismiss it.
     */
    private void showGetParamFailDialog() {

        if (!isFinishing()) {
            mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.doorbell_setting_get_param_fail))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            finish();
                        }
                    }).create();

            mCustomAlertDialog.setCancelable(false);
            mCustomAlertDialog.show();
        }
    }

    private void showSetParamFailDialog() {

        // Stored in the same field as the other alert dialogs, so any earlier one is no longer
        // referenced once this one is built.
        mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.doorbell_setting_set_param_fail))
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        finish();
                    }
                }).create();

        mCustomAlertDialog.setCancelable(false);
        mCustomAlertDialog.show();
    }

    /**
     * Shown from toGetInfoSuccess when the talk volume is out of range; its OK also closes the
     * screen.
     */
    private void showFWVersionTooOldAlertDialog() {

        if (!isFinishing()) {
            mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.fw_version_too_old_alert_title)
                    .setMessage(getString(R.string.fw_version_too_old_alert_msg))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            finish();
                        }
                    }).create();

            mCustomAlertDialog.setCancelable(false);
            mCustomAlertDialog.show();
        }
    }

    /**
     * Each control's row is shown or hidden from the values returned by the device. Example: talk
     * 50, ring -1 and mic 30 on type 1 show the talk and mic rows and hide the ring row.
     */
    private void toGetInfoSuccess(ECDevInfoParam devInfoParam) {

        // Talk volume must lie in 0..100. For example, -1 or 150 brings up the firmware alert, and
        // the talk row is not made visible.
        if (devInfoParam.getTalkVol() < 0 || devInfoParam.getTalkVol() > 100) {//当返回的值，小于0、大于100时，显示提示框
            showFWVersionTooOldAlertDialog();
        } else {
            mSpkVolumeSeekBar.setProgress(devInfoParam.getTalkVol());

            mLayoutSpkVol.setVisibility(View.VISIBLE);
        }


        // Ring volume is shown only when it is not -1 and the device type is 1, 2, 8, 768 or 769.
        // A type 770 station reporting 40 still hides the row.
        if (devInfoParam.getRingVolume() != -1) {
            if (mDevType == 2
                || mDevType == 1
                || mDevType == 8
                || mDevType == 769
                || mDevType == 768){

                mRingVolumeSeekBar.setProgress(devInfoParam.getRingVolume());
                mLayoutRingVolume.setVisibility(View.VISIBLE);
            } else {

                mLayoutRingVolume.setVisibility(View.GONE);
            }
        } else {

            mLayoutRingVolume.setVisibility(View.GONE);
        }

        // A mic volume of -1 hides the row; any other value is shown as is.
        if (devInfoParam.getMicVolume() != -1) {

            mMicVolumeSeekBar.setProgress(devInfoParam.getMicVolume());

            mLayoutMicVolume.setVisibility(View.VISIBLE);
        } else {

            mLayoutMicVolume.setVisibility(View.GONE);
        }

        // Under the YLT vendor, the switch follows the device but its row stays hidden in every
        // case. Under Philips, the row is hidden and the switch is left unset. Any other vendor
        // shows the row for values 0 or 1 and hides it for anything else, while Save still sends
        // the switch state.
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {

            if (devInfoParam.getIndicatorEnable() == 1) {
                mSwIndicatorOnOff.setOpened(true);
                mLayoutIndicatorOnOff.setVisibility(View.GONE);
            } else if (devInfoParam.getIndicatorEnable() == 0) {
                mSwIndicatorOnOff.setOpened(false);
                mLayoutIndicatorOnOff.setVisibility(View.GONE);
            } else {
                mLayoutIndicatorOnOff.setVisibility(View.GONE);
            }
        } else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_PHILIPS_BELL)) {   //飞利浦门铃关闭指示灯开关

            mLayoutIndicatorOnOff.setVisibility(View.GONE);
        } else {

            if (devInfoParam.getIndicatorEnable() == 1) {
                mSwIndicatorOnOff.setOpened(true);
                mLayoutIndicatorOnOff.setVisibility(View.VISIBLE);
            } else if (devInfoParam.getIndicatorEnable() == 0) {
                mSwIndicatorOnOff.setOpened(false);
                mLayoutIndicatorOnOff.setVisibility(View.VISIBLE);
            } else {
                mLayoutIndicatorOnOff.setVisibility(View.GONE);
            }
        }

        // A null capability leaves the night-vision row as it is; this method never hides it.
        if (devInfoParam.getCapability() != null) {
            mInfraredNightVisionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns a login error code into a reason text, logs out, then offers retry or cancel.
     * EXCEED_MAX_CONNECTION gives an empty reason, so the message shows only the code. The unknown
     * and format codes share Unknown_Reason with the default case.
     */
    private void onConnectFail(int errorCode, String szDevId) {
        String errorReason;

        switch (errorCode) {
            case ECPeerConnector.LOGIN_RESULT_CONNECT_FAIL:
                errorReason = getString(R.string.Camera_Offline);
                break;
            case ECPeerConnector.LOGIN_RESULT_AUTH_FAIL:
                errorReason = getString(R.string.Unauthorized);
                break;
            case ECPeerConnector.LOGIN_RESULT_TIMEOUT:
                errorReason = getString(R.string.Timeout);
                break;
            case ECPeerConnector.LOGIN_RESULT_EXCEED_MAX_CONNECTION:
                errorReason = "";
                break;
            case ECPeerConnector.LOGIN_RESULT_RESULT_FORMAT_ERROR:
                errorReason = getString(R.string.Unknown_Reason);
                break;
            case ECPeerConnector.LOGIN_RESULT_FAIL_UNKOWN:
                errorReason = getString(R.string.Unknown_Reason);
                break;
            default:
                errorReason = getString(R.string.Unknown_Reason);
                break;
        }

        Log.d("LinkBell", "Connect fail:" + errorReason);

        // Logging out first sets mHandle to -1, so any late result from the failed attempt is
        // ignored until retry stores a new handle.
        terminateConnection(true, TERMINATE_TYPE_FAIL);

        if (!isFinishing()) {
            mConnectFailDialog = new AlertDialog.Builder(DoorBellVolumeSettingActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")\n" + errorReason)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry uses the same type range as onCreate to reach whichever
                            // connector exists.
                            if (mDevType >= 768
                                    && mDevType <= 773) {
                                mHandle = mStationPeerConnector.retry();
                            } else {
                                mHandle = mECPeerConnector.retry();
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create();

            mConnectFailDialog.show();
        }
    }

    /**
     * The current handle is handed to the task before mHandle is reset, so the logout targets the
     * old connection while new results no longer match. The method is synchronized on the
     * activity, and each call runs its task on a new cached thread pool.
     */
    private synchronized void terminateConnection(boolean cancelAuth, int terType) {

        ECTerminateTask terminateTask = new ECTerminateTask(mHandle);
        terminateTask.executeOnExecutor(Executors.newCachedThreadPool(), terType);
        mHandle = -1;
    }

    /**
     * Logs out off the main thread, then in onPostExecute, on the main thread, finishes the
     * activity only for TERMINATE_TYPE_FINISH.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {

        private int mLocalHandle;
        private int mType = TERMINATE_TYPE_FINISH;

        private ECTerminateTask(int handler) {
            mLocalHandle = handler;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... type) {
            // terminateConnection passes exactly one type value, which is kept here for
            // onPostExecute.
            mType = type[0];

            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            int ret = 0;
            // Uses the same station type range as onCreate to pick the station or camera logout
            // call.
            if (mDevType >= 768
                    && mDevType <= 773) {
                ret = EasyCamApi.getInstance().logoutStation(mLocalHandle);
            } else {
                ret = EasyCamApi.getInstance().logOut(mLocalHandle);
            }
            // The logout return value is only logged, and a failed logout does not change what
            // onPostExecute does.
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (mType == TERMINATE_TYPE_FINISH) {
                finish();
            }
        }
    }

}
