/*
 * Reads one device's remove-alarm setting over a peer connection, shows it on a switch, and writes
 * it back when the user saves. onResume looks up the stored password for the UID from the local
 * device database. It then starts a station connection for device types 0x300–0x305, using a MAC
 * from the intent, or a plain connection for all others, but only when none is in progress and
 * mHandle is negative. A successful connect result that matches mHandle sends a get command whose
 * reply sets the switch. The switch writes into the shared mECDevInfoParam, which the save button
 * sends in a set command on the current handle. onStop logs out in the background and resets
 * mHandle to -1, so coming back to the screen connects again.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoGetCommand;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECDevInfoSetCommand;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;
import com.rallaria.linkbell.sdk.widget.SwitchView;

import java.util.concurrent.Executors;

public class RemoveAlarmSettingActivity extends AppCompatActivity {
    private Button mBtnSave;
    private Toolbar mToolbar;
    private TextView mToobarTitle;
    private SwitchView mRemoveAlarmEnableSwitch;
    /**
     * Connection handle; -1 means no connection. It is set from the connectors' start or retry
     * return value and reset by terminateConnection, and any connect result for a different handle
     * is ignored.
     */
    private int mHandle = -1;


    /**
     * The same object is edited by the switch listener and passed to every get and set command, so
     * save sends whatever value the switch last wrote into it.
     */
    private ECDevInfoParam mECDevInfoParam;
    private String mUid;
    /**
     * Read from the intent only for station device types; otherwise it stays empty and is never
     * used.
     */
    private String mDevMac = "";
    private int mDevType;


    private EasyCamPeerConnector mECPeerConnector;
    private StationPeerConnector mStationPeerConnector;
    private DevListDatabaseHelper mDBHelper;
    private AlertDialog mConnectFailDialog;
    private CustomAlertDialog mCustomAlertDialog;
    private LoadingDialog mLoadingDialog;

    /**
     * ECTerminateTask finishes the activity after logout only for this type; every call in this
     * class passes TERMINATE_TYPE_FAIL, so logging out never closes the screen by itself.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_alarm_setting);
        ImmersionBarUtil.setTopBar(this,R.id.toolbar_layout);
        mToolbar = findViewById(R.id.toolbar);
        mToobarTitle = findViewById(R.id.toolbar_title);
        mRemoveAlarmEnableSwitch = findViewById(R.id.sw_remove_alarm_setting_enable);
        mBtnSave = findViewById(R.id.btn_remove_alarm_setting_save);

        mToolbar.setTitle("");
        mToobarTitle.setText(R.string.dev_setting_remove_alarm_setting);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);
        // Starts non-cancelable; onPrepared later makes it cancelable, so backing out closes the
        // screen once the connection is prepared.
        mLoadingDialog = new LoadingDialog.Builder(this).setCancelable(false).create();
        mDBHelper = new DevListDatabaseHelper(this);
        mUid = getIntent().getStringExtra("UID");
        mDevType=getIntent().getIntExtra("DEV_TYPE",0);
        // Types 0x300 through 0x305 inclusive use the station connector, so 0x303 goes to the
        // station path and 0x306 to the plain one. The same range check is repeated in onResume,
        // onConnectFail and ECTerminateTask, and it must match everywhere, or the connector that
        // was never created would be used.
        if(mDevType>=0x300 && mDevType<=0x305){
            mDevMac = getIntent().getStringExtra("DEV_MAC");
            mStationPeerConnector=new StationPeerConnector();
        }else{
            mECPeerConnector = new EasyCamPeerConnector();
        }
        mECDevInfoParam = new ECDevInfoParam();
        // The switch only changes the local parameter (1 when opened, 0 when closed); nothing
        // reaches the device until save is pressed.
        mRemoveAlarmEnableSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRemoveAlarmEnableSwitch.isOpened()) {
                    mECDevInfoParam.setRemoveAlarmEnable(1);
                } else {
                    mECDevInfoParam.setRemoveAlarmEnable(0);
                }
            }
        });
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is made non-cancelable again because onPrepared made it cancelable.
                // The set command's callbacks dismiss it.
                mLoadingDialog.setCancelable(false);
                mLoadingDialog.toShow();
                ECDevInfoSetCommand setCommand =
                        new EasyCamDevInfoSetCommand(mHandle, mECDevInfoParam);
                // A negative return from send means the command was not queued, so the failure
                // dialog appears at once, and its OK closes the screen.
                if (ECCommander.getInstance().send(setCommand) < 0) {
                    showSetParamFailDialog();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stays null if there is no UID or the lookup fails, and the connector then starts with a
        // null password.
        String password = null;
        if (mUid != null) {
            Cursor cursor = null;
            try {
                cursor = mDBHelper.query(mUid);
                // Column 5 of the first row is taken as the password. On an empty cursor getString
                // throws, and the catch leaves the password null.
                cursor.moveToFirst();
                password = cursor.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        // Dialogs left over from an earlier failure are closed before a new connection attempt.
        if (mConnectFailDialog != null && mConnectFailDialog.isShowing()) {
            mConnectFailDialog.dismiss();
        }
        if (mCustomAlertDialog != null && mCustomAlertDialog.isShowing()) {
            mCustomAlertDialog.dismiss();
        }
        if(mDevType>=0x300 && mDevType<=0x305){
            // The returned handle becomes mHandle, which later decides which connect result is
            // accepted. The mHandle < 0 check stops a second start while a handle is already held.
            if (!mStationPeerConnector.isConnecting() && mHandle < 0) {
                mHandle=mStationPeerConnector.start(mUid,password,mDevMac);
            }
        }else{
            if (!mECPeerConnector.isConnecting() && mHandle < 0) {
                mHandle = mECPeerConnector.start(mUid, password);
            }
        }

    }

    @Override
    protected void onStop() {
        // Logs out the current handle and resets mHandle, so the next onResume reconnects. The
        // FAIL type keeps the logout task from finishing the activity.
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }


    /**
     * Non-cancelable error dialog whose OK closes the screen. It is skipped while the activity is
     * already finishing.
     */
    private void showGetParamFailDialog() {
        if (!this.isFinishing()) {
            mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.doorbell_setting_get_param_fail))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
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
        mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.doorbell_setting_set_param_fail))
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }).create();
        mCustomAlertDialog.setCancelable(false);
        mCustomAlertDialog.show();
    }

    /**
     * Called from both connectors' onPreparedConnection. Cancelling the loading dialog from this
     * point on finishes the activity.
     */
    private void onPrepared() {
        mLoadingDialog.setCancelable(true);
        mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        mLoadingDialog.toShow();
    }
    private void onConnectFail(int errorCode, String uid) {
        String description;
        // These negative codes come from the connect callbacks, and -1 is also used here for a
        // timeout. -3 gets an empty description. For example, -2 shows the Connect_Fail
        // text, then " (-2)", a new line and the Unauthorized text.
        switch (errorCode) {
            case ECPeerConnector.LOGIN_RESULT_TIMEOUT:
                description = getString(R.string.Timeout);
                break;
            case ECPeerConnector.LOGIN_RESULT_FAIL_UNKOWN:
                description = getString(R.string.Unknown_Reason);
                break;
            case ECPeerConnector.LOGIN_RESULT_RESULT_FORMAT_ERROR:
                description = getString(R.string.Unknown_Reason);
                break;
            case ECPeerConnector.LOGIN_RESULT_EXCEED_MAX_CONNECTION:
                description = "";
                break;
            case ECPeerConnector.LOGIN_RESULT_AUTH_FAIL:
                description = getString(R.string.Unauthorized);
                break;
            case ECPeerConnector.LOGIN_RESULT_CONNECT_FAIL:
                description = getString(R.string.Camera_Offline);
                break;
            default:
                description = getString(R.string.Unknown_Reason);
                break;
        }
        Log.d("LinkBell", "Connect fail:" + description);
        // The failed handle is logged out and mHandle reset before the dialog appears, so a retry
        // stores a fresh handle instead of reusing the old one.
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        if (!this.isFinishing()) {
            mConnectFailDialog = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")\n" + description)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry,
                            new DialogInterface.OnClickListener() {
                                // Retry reuses the uid, password and, for stations, MAC saved by
                                // the last start. The station connector returns 0 without starting
                                // if a connection is already in progress.
                                public void onClick(final DialogInterface dialog, final int which) {
                                    if(mDevType>=0x300 && mDevType<=0x305){
                                        mHandle = mStationPeerConnector.retry();
                                    }else{
                                        mHandle = mECPeerConnector.retry();
                                    }
                                }
                            }
                    )
                    .setNegativeButton(R.string.btn_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int which) {
                                    finish();
                                }
                            }
                    ).create();
            mConnectFailDialog.show();
        }
    }
    /**
     * The logout runs on a new cached pool with the handle captured now. mHandle is cleared at
     * once, so late callbacks for the old handle fail the handle check and are ignored.
     */
    private synchronized void terminateConnection(boolean isForce, int terminateType) {
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), terminateType);
        mHandle = -1;
    }

    /**
     * Keeps the uid and password from the last start so retry can repeat it with the same 30000
     * timeout and the broadcast address from BroastAddr.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
        static final int CONNECT_TIMEOUT = 30000;
        private String mUid;
        private String mPassword;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mUid = uid;
            mPassword = password;
            return super.start(7, uid, password, BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return start(mUid, mPassword);
        }


        @Override
        protected void onPreparedConnection(int localHandle, String uid) {
            onPrepared();
        }

        @Override
        protected void onConnectResult(int localHandle, String uid, int token, int isCharging, int battery, int errorCode) {
            if (!isFinishing()) {
                // Drops results from attempts that were replaced or logged out, for example a
                // result for handle 3 arriving after terminateConnection set mHandle to -1 and a
                // retry returned 4.
                if (mHandle != localHandle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }
                //------------------ Connect success ---------------------------
                if (errorCode == 0) {
                    mHandle = localHandle;
                    // The loading dialog stays up until the get command's callback dismisses it.
                    // Only a failed send dismisses it here.
                    ECDevInfoGetCommand getCommand = new RemoveAlarmSettingActivity.EasyCamDevInfoGetCommand(mHandle, mECDevInfoParam);
                    if (ECCommander.getInstance().send(getCommand) < 0) {
                        mLoadingDialog.toDismiss();
                        showGetParamFailDialog();
                    }
                } else {
                    mLoadingDialog.toDismiss();
                    //------------------ Connect failed ---------------------------
                    onConnectFail(errorCode, uid);
                }
            }
        }
        @Override
        protected void onConnectCancelled(String uid, boolean isTimeout) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }
            // A timeout is shown as the offline failure (-1) with a retry option. Any other
            // cancel closes the screen.
            if (!isTimeout) {
                finish();
            }else {
                onConnectFail(-1, uid);
            }
        }
    }

    /**
     * Same flow as the plain connector, but it also keeps the MAC and starts the station variant
     * with uid, MAC, password and the timeout.
     */
    private class StationPeerConnector extends ESPeerConnector {
        static final int CONNECT_TIMEOUT = 30000;
        String mUid,mPassword,mMac;

        public int start(String uid, String password,String mac) {
            Log.d("LinkBell", "Start station connect to peer:" + uid+"---"+mac);
            mUid = uid;
            mPassword = password;
            mMac=mac;
            return super.start(7, uid, mac,password, CONNECT_TIMEOUT, 0,  0);
        }

        public int retry() {
            if(!mStationPeerConnector.isConnecting()){
                return start(mUid, mPassword,mMac);
            }
            return 0;
        }
        @Override
        protected void onConnectResult(int localHandle, String uid, int token, int isCharging, int battery, int errorCode) {
            if (!isFinishing()) {
                if (mHandle != localHandle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }
                Log.d("LinkBell", "station connect success"+errorCode);
                // Unlike the plain connector, the loading dialog is dismissed before the error
                // code is checked, so it is no longer shown while the get command runs.
                mLoadingDialog.toDismiss();
                //------------------ Connect success ---------------------------
                if (errorCode == 0) {
                    mHandle = localHandle;
                    ECDevInfoGetCommand getCommand = new RemoveAlarmSettingActivity.EasyCamDevInfoGetCommand(mHandle, mECDevInfoParam);
                    if (ECCommander.getInstance().send(getCommand) < 0) {
                        showGetParamFailDialog();
                    }
                } else {
                    Log.d("LinkBell", "station errorCode:"+errorCode);
                    //------------------ Connect failed ---------------------------
                    onConnectFail(errorCode, uid);
                }
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean isTimeout) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }
            if (!isTimeout) {
                finish();
            }else {
                onConnectFail(-1, uid);
            }
        }

        @Override
        protected void onPreparedConnection(int localHandle, String uid) {
            onPrepared();
        }

    }
    /**
     * Save result: success dismisses loading and shows a saved toast, while failure shows the
     * set-fail dialog, which closes the screen on OK.
     */
    private class EasyCamDevInfoSetCommand extends ECDevInfoSetCommand {
        EasyCamDevInfoSetCommand(int handle, ECDevInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoSetCommand cmd, ECDevInfoParam param) {
            Log.d("LinkBell", "ECDevInfoGetCommand onCommandSuccess");
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                ActivtyUtil.openToast(RemoveAlarmSettingActivity.this,getString(R.string.dev_setting_remove_alarm_setting_saved));
            }
        }

        @Override
        protected void onCommandFail(int errCode) {
            Log.e("LinkBell", "ECDevInfoGetCommand onCommandFail, errorCode:" + errCode);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showSetParamFailDialog();
            }
        }
    }
    /**
     * Reads the current setting: 1 opens the switch and 0 closes it. Any other value, for example
     * -1, is taken as firmware without this setting and shows a dialog that closes the screen.
     */
    private class EasyCamDevInfoGetCommand extends ECDevInfoGetCommand {
        EasyCamDevInfoGetCommand(int handle, ECDevInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoGetCommand cmd, ECDevInfoParam param) {
            Log.d("LinkBell", "ECDevInfoGetCommand onCommandSuccess");
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                if (param.getRemoveAlarmEnable() == 1) {
                    mRemoveAlarmEnableSwitch.setOpened(true);
                } else if (param.getRemoveAlarmEnable() == 0){
                    mRemoveAlarmEnableSwitch.setOpened(false);
                } else {
                    showFWVersionTooOldAlertDialog();
                }
            }
        }

        @Override
        protected void onCommandFail(int errCode) {
            Log.e("LinkBell", "ECDevInfoGetCommand onCommandFail, errorCode:" + errCode);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showGetParamFailDialog();
            }
        }
    }

    /**
     * Logs out on a background thread with the station or plain API, chosen by the same
     * device-type range used at connect time. It finishes the activity afterwards only for
     * TERMINATE_TYPE_FINISH.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mLocalHandle;
        private int mType = TERMINATE_TYPE_FINISH;

        private ECTerminateTask(int handle) {
            mLocalHandle = handle;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... param) {
            // Expects exactly one parameter, the terminate type, which terminateConnection always
            // supplies.
            mType = param[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            int ret;
            if(mDevType>=0x300 && mDevType<=0x305){
                ret = EasyCamApi.getInstance().logoutStation(mLocalHandle);
            }else{
                ret = EasyCamApi.getInstance().logOut(mLocalHandle);
            }
            // The logout return value is only logged and does not change what happens next.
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
    /**
     * Non-cancelable dialog for a device that reported neither 0 nor 1. OK closes the screen,
     * because the switch has no valid value to show.
     */
    private void showFWVersionTooOldAlertDialog() {
        if (!this.isFinishing()) {
            mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.fw_version_too_old_alert_title)
                    .setMessage(getString(R.string.fw_version_too_old_alert_msg))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }).create();
            mCustomAlertDialog.setCancelable(false);
            mCustomAlertDialog.show();
        }
    }

}
