/*
 * Connects to one device, chosen by a UID passed in the intent, and lets the user read, change and
 * save its LED fill-light night-vision mode. onCreate picks a station connector or an EasyCam
 * connector from the device type. onResume reads the password from the device database and starts
 * the connection, keeping the returned handle in mHandle. A successful connect result for that
 * handle sends a get command; its reply fills the shared mLedFillLightParam and marks the current
 * mode. Row taps edit that object and Save sends it in a set command. onPause logs the handle out
 * on a background task and resets mHandle to -1.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECGetLedFillLightSettingCommand;
import com.rallaria.easycamsdk.ECLedFillLightParam;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECSetLedFillLightSettingCommand;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;

import java.util.concurrent.Executors;

public class LightSettingActivity extends SwipeBackBaseActivity {

    /**
     * Passed through terminateConnection to ECTerminateTask: only this type makes onPostExecute
     * finish the activity after logout.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;

    /**
     * With this type the logout runs but the activity stays open, as onPause and onConnectFail
     * need.
     */
    private static final int TERMINATE_TYPE_FAIL = 2;

    /**
     * The three mode values are written into the fill-light param by the row taps and matched
     * again in toShowModeImage.
     */
    private static final int NIGHT_VISION_MODE_AUTO = 0;

    private static final int NIGHT_VISION_MODE_FORCE_DAY = 1;

    private static final int NIGHT_VISION_MODE_FORCE_NIGHT = 2;

    /**
     * onCreate creates either this connector or mStationPeerConnector, never both, so the other
     * field stays null for the whole activity.
     */
    private EasyCamPeerConnector mECPeerConnector;

    private StationPeerConnector mStationPeerConnector;

    private Toolbar mToolbar;

    private TextView mToolbarTitle;

    private Button mBtnSave;

    private TextView mTxTopDescribe;

    private LinearLayout mLlContextLayout;

    private RelativeLayout mRlModeAutoLayout;

    private RelativeLayout mRlModeForceLayout;

    private RelativeLayout mRlModeForceDayDirectionsLayout;

    private ImageView mModeAutoImage;

    private ImageView mModeForceImage;

    private ImageView mModeForceDayDirectionsImage;

    /**
     * Handle of the current connection, or -1 when none is open; connect results carrying any
     * other handle are dropped, and terminateConnection resets it to -1.
     */
    private int mHandle = -1;

    private LoadingDialog mLoadingDialog;

    private CustomAlertDialog mParamFailDialog;

    private AlertDialog mConnectFailDialog;

    private DevListDatabaseHelper mDBHelper;

    /**
     * Shared by every step: the get command is built with it, its success replaces it with the
     * device's values, row taps change its mode and Save sends it.
     */
    private ECLedFillLightParam mLedFillLightParam;

    /**
     * Set only when a get succeeds with a mode of zero or more.
     */
    private int mLightMode = -1;

    private String mUid;

    private int mDevType;

    private String mDevMac;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_setting);
        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mToolbarTitle.setGravity(Gravity.CENTER);
        mBtnSave = findViewById(R.id.btn_light_setting_save);
        mTxTopDescribe = findViewById(R.id.activity_light_tx_top_describe);
        mLlContextLayout = findViewById(R.id.activity_light_ll_context_layout);
        mRlModeAutoLayout = findViewById(R.id.rl_mode_auto_layout);
        mRlModeForceLayout = findViewById(R.id.rl_mode_force_layout);
        mRlModeForceDayDirectionsLayout = findViewById(R.id.rl_mode_force_day_directions_layout);
        mModeAutoImage = findViewById(R.id.iv_mode_auto_image);
        mModeForceImage = findViewById(R.id.iv_mode_force_image);
        mModeForceDayDirectionsImage = findViewById(R.id.iv_mode_force_day_directions_image);
        mToolbar.setTitle("");
        mToolbarTitle.setText(R.string.night_vision_mode_title);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);
        // Not cancelable at first; onPreparedConnection later makes it cancelable, with a cancel
        // that closes the screen.
        mLoadingDialog = new LoadingDialog.Builder(this).setCancelable(false).create();
        mDBHelper = new DevListDatabaseHelper(this);
        mUid = getIntent().getStringExtra("UID");
        // A missing DEV_TYPE gives -1, which is outside 768..773, so the EasyCam connector is
        // used.
        mDevType = getIntent().getIntExtra("DEV_TYPE",-1);
        mDevMac = getIntent().getStringExtra("DEV_MAC");
        // Device types 768..773 are station devices
        if (mDevType>=768 && mDevType<=773){
            mStationPeerConnector = new StationPeerConnector();
        }else {
            mECPeerConnector = new EasyCamPeerConnector();
        }
        // Default param used until the device's values arrive; a successful get replaces this
        // object.
        mLedFillLightParam = new ECLedFillLightParam();
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveLightMode();
            }
        });

        // Each row only changes the mode in the param and moves the check image; nothing reaches
        // the device until Save.
        mRlModeAutoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLedFillLightParam.setmMode(NIGHT_VISION_MODE_AUTO);
                toShowModeImage(NIGHT_VISION_MODE_AUTO);
            }
        });

        mRlModeForceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLedFillLightParam.setmMode(NIGHT_VISION_MODE_FORCE_DAY);
                toShowModeImage(NIGHT_VISION_MODE_FORCE_DAY);

            }
        });

        mRlModeForceDayDirectionsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLedFillLightParam.setmMode(NIGHT_VISION_MODE_FORCE_NIGHT);
                toShowModeImage(NIGHT_VISION_MODE_FORCE_NIGHT);

            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Without a UID no connection is started and the screen stays without data.
        if (mUid != null) {
            Cursor cursor = null;
            String password = null;
            try {
                // The password is column index 5 of the first matching row; if the query or the
                // read throws, the exception is printed, password stays null and the connect below
                // still starts with it.
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();
                password = cursor.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Closed outside the try so the cursor is released even when reading the password
            // threw.
            if (cursor != null) {
                cursor.close();
            }

            if (mDevType>=768 && mDevType<=773){
                // Starts only when no connect is running and no handle is held, so returning to
                // the screen with a live connection does not open a second one.
                if (!mStationPeerConnector.isConnecting() && mHandle < 0){
                    mHandle = mStationPeerConnector.start(mUid,password,mDevMac);
                }
            }else {
                if (!mECPeerConnector.isConnecting() && mHandle < 0) {
                    mHandle = mECPeerConnector.start(mUid, password);
                }
            }
        }
    }

    @Override
    public void onPause() {
        // The TERMINATE_TYPE_FAIL type logs out without finishing the activity. Because the handle
        // is cleared here and a connect still running ends with it, the next onResume opens a
        // fresh connection.
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        // Only one connector exists, so the null test picks the one created in onCreate.
        if (mStationPeerConnector != null) {
            mStationPeerConnector.setLogoutComplete();
        } else {
            mECPeerConnector.setLogoutComplete();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Dialogs are dismissed when the activity stops so that none stays attached to a stopped
        // window.
        if (mParamFailDialog != null && mParamFailDialog.isShowing()) {
            mParamFailDialog.dismiss();
        }
        if (mConnectFailDialog != null && mConnectFailDialog.isShowing()) {
            mConnectFailDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulled after closing so a second onDestroy path cannot close the helper twice.
        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }
    }

    private void showGetOrSetParamFailDialog(String title, String msg) {
        // No dialog is built once the activity is finishing; otherwise the dialog can only be left
        // through OK, which closes the screen.
        if (!isFinishing()) {
            mParamFailDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            finish();
                        }
                    }).create();
            mParamFailDialog.setCanceledOnTouchOutside(false);
            mParamFailDialog.setCancelable(false);
            mParamFailDialog.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes the screen; the menu save item runs the same path as the Save
        // button.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }else if (item.getItemId() == R.id.action_save) {
            saveLightMode();
        }

        return super.onOptionsItemSelected(item);
    }

    /** Save, from the menu or the Save button. */
    private void saveLightMode() {
        // The loading dialog stays up until the set command's success or failure callback
        // dismisses it.
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.toShow();
        EasyCamSetLedFillLightSettingCommand cmd = new EasyCamSetLedFillLightSettingCommand(
                mHandle, mLedFillLightParam);
        // A negative return from send is treated as an immediate set failure.
        if (ECCommander.getInstance().send(cmd) < 0) {
            showGetOrSetParamFailDialog(getString(R.string.Unfortunately),
                    getString(R.string.doorbell_setting_set_param_fail));
        }
    }

    /**
     * Get command whose callbacks load the device's fill-light values into the screen.
     */
    private class EasyCamGetLedLightSettingCommand extends ECGetLedFillLightSettingCommand {

        public EasyCamGetLedLightSettingCommand(int handle, ECLedFillLightParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECGetLedFillLightSettingCommand command, ECLedFillLightParam param) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                // Keeping the returned object means later row taps and Save edit the values the
                // device reported.
                mLedFillLightParam = param;

                // The description and the mode rows are made visible here, after a successful
                // read.
                mTxTopDescribe.setVisibility(View.VISIBLE);
                mLlContextLayout.setVisibility(View.VISIBLE);
                // A negative mode leaves the check images unchanged; for example, mode 2 shows
                // only the third row's image.
                if (param.getmMode() >= 0) {
                    mLightMode = param.getmMode();
                    toShowModeImage(mLightMode);
                }
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            // The error code is only logged; the dialog's OK button closes the screen.
            Log.e("LinkBell", "GetLEDFillLightSetting onCommandFail, errorCode:" + errorCode);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showGetOrSetParamFailDialog(getString(R.string.Unfortunately),
                        getString(R.string.doorbell_setting_get_param_fail));
            }
        }
    }


    /**
     * Set command: success only removes the loading dialog, failure shows a dialog whose OK button
     * closes the screen.
     */
    private class EasyCamSetLedFillLightSettingCommand extends ECSetLedFillLightSettingCommand {

        public EasyCamSetLedFillLightSettingCommand(int handle, ECLedFillLightParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECSetLedFillLightSettingCommand command, ECLedFillLightParam param) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showGetOrSetParamFailDialog(getString(R.string.Unfortunately),
                        getString(R.string.doorbell_setting_set_param_fail));
            }
        }
    }


    /**
     * EasyCam connection; keeps the UID and password given to start so retry can repeat the same
     * connect.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {

        private static final int CONNECT_TIMEOUT = 30000;

        private String mUid;

        private String mPassword;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mUid = uid;
            mPassword = password;
            // Passes the local broadcast address from BroastAddr and CONNECT_TIMEOUT; the returned
            // value is stored by callers as mHandle.
            return super.start(7, uid, password,
                    BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
        }

        /**
         * Returns the new handle, which the retry button stores in mHandle so its result is not
         * ignored as stale.
         */
        public int retry() {
            return start(mUid, mPassword);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            // Once the connect is prepared, cancelling the loading dialog ends the activity
            // instead of waiting for the result.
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
        protected void onConnectResult(int handle, String uid, int token, int isCharging, int battery, int errorCode) {
            if (!isFinishing()) {
                // For example, after onPause resets mHandle to -1, a late result for handle 3
                // lands here and is dropped.
                if (mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }
                if (errorCode == 0) {
                    mHandle = handle;


                    // The get command reuses the shared param object, and its success callback
                    // fills the screen.
                    EasyCamGetLedLightSettingCommand getLightSettingCmd = new EasyCamGetLedLightSettingCommand(
                            mHandle, mLedFillLightParam);

                    // A negative send result means the command was not queued, so the loading
                    // dialog is closed and the read failure is shown at once.
                    if (ECCommander.getInstance().send(getLightSettingCmd) < 0) {
                        mLoadingDialog.toDismiss();
                        showGetOrSetParamFailDialog(getString(R.string.Unfortunately),
                                getString(R.string.doorbell_setting_get_param_fail));
                    }
                } else {
                    mLoadingDialog.toDismiss();
                    // A nonzero code goes to onConnectFail, which logs out this handle and offers
                    // a retry.
                    onConnectFail(errorCode, uid);
                }
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean isTimeout) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }
            // A cancel without a timeout ends the screen. A timeout is reported like a connect
            // failure with code -1.
            if (!isTimeout) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }

    /**
     * Station connection; works like the EasyCam connector but also keeps the device MAC and
     * passes it to start.
     */
    private class StationPeerConnector extends ESPeerConnector {

        private static final int CONNECT_TIMEOUT = 30000;

        private String mUid;

        private String mPassword;

        private String mMac;

        public int start(String uid, String password, String mac) {
            Log.d("LinkBell", "Start station connect to peer:" + uid +"---"+mac);
            mUid = uid;
            mPassword = password;
            mMac = mac;
            // Argument order here is uid, mac, password, and no broadcast address is passed.
            return super.start(7, uid, mac, password, CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return start(mUid, mPassword, mMac);
        }

        @Override
        protected void onConnectResult(int handle, String uid, int token, int isCharging, int battery, int errorCode) {
            if (!isFinishing()) {
                // As in the EasyCam connector, a result for a handle other than the current one
                // belongs to an earlier start and is dropped.
                if (mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                } else {
                    Log.d("LinkBell", "station connect success"+errorCode);
                    if (errorCode == 0) {
                        mHandle = handle;

                        EasyCamGetLedLightSettingCommand getLightSettingCmd = new EasyCamGetLedLightSettingCommand(
                                mHandle, mLedFillLightParam);

                        if (ECCommander.getInstance().send(getLightSettingCmd) < 0) {
                            mLoadingDialog.toDismiss();
                            showGetOrSetParamFailDialog(getString(R.string.Unfortunately),
                                    getString(R.string.doorbell_setting_get_param_fail));
                        }
                    } else {
                        Log.d("LinkBell", "station errorCode:" + errorCode);
                        mLoadingDialog.toDismiss();
                        onConnectFail(errorCode, uid);
                    }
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
            } else {
                onConnectFail(-1, uid);
            }
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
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

    /**
     * Maps a login error code to a message, logs out the failed handle and shows a dialog offering
     * retry or cancel.
     */
    private void onConnectFail(int errorCode, String uid) {
        String error;
        switch (errorCode) {
            case ECPeerConnector.LOGIN_RESULT_TIMEOUT:
                error = getString(R.string.Timeout);
                break;
            case ECPeerConnector.LOGIN_RESULT_FAIL_UNKOWN:
                error = getString(R.string.Unknown_Reason);
                break;
            case ECPeerConnector.LOGIN_RESULT_RESULT_FORMAT_ERROR:
                error = getString(R.string.Unknown_Reason);
                break;
            case ECPeerConnector.LOGIN_RESULT_EXCEED_MAX_CONNECTION:
                // No text for this code, so the dialog shows only the generic failure line with
                // the code in brackets.
                error = "";
                break;
            case ECPeerConnector.LOGIN_RESULT_AUTH_FAIL:
                error = getString(R.string.Unauthorized);
                break;
            case ECPeerConnector.LOGIN_RESULT_CONNECT_FAIL:
                error = getString(R.string.Camera_Offline);
                break;
            default:
                error = getString(R.string.Unknown_Reason);
                break;
        }
        Log.d("LinkBell", "Connect fail:" + error);
        // Logging out first resets mHandle to -1, so a later result for the failed handle is
        // ignored and retry can store a fresh handle.
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        if (!isFinishing()) {
            mConnectFailDialog = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")\n" + error)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Uses the same device-type test as onCreate; the retry runs
                                    // only when that connector is not already connecting.
                                    if (mDevType>=768 && mDevType<=773){
                                        if (mStationPeerConnector != null && !mStationPeerConnector.isConnecting()){
                                            mHandle = mStationPeerConnector.retry();
                                        }
                                    }else {
                                        if (!mECPeerConnector.isConnecting()) {
                                            mHandle = mECPeerConnector.retry();
                                        }
                                    }
                                }
                            })
                    .setNegativeButton(R.string.btn_cancel,
                            new DialogInterface.OnClickListener() {
                                // Cancel closes the screen instead of retrying.
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).create();
            mConnectFailDialog.show();
        }
    }

    /**
     * Logs out the handle it was created with on a background thread, so the UI thread never waits
     * for the logout.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {

        private int mType = TERMINATE_TYPE_FINISH;

        private int mLocalHandle;

        private ECTerminateTask(int handle) {
            mLocalHandle = handle;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Integer... params) {
            // The terminate type comes from the execute argument and is read again in
            // onPostExecute on the UI thread.
            mType = params[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            // Station device types use logoutStation, all others logOut; the result is only
            // logged.
            int ret = LightSettingActivity.this.mDevType>=768 && LightSettingActivity.this.mDevType<=773 ? EasyCamApi.getInstance().logoutStation(mLocalHandle): EasyCamApi.getInstance().logOut(mLocalHandle);
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only TERMINATE_TYPE_FINISH closes the activity; the fail type leaves it open.
            if (mType == TERMINATE_TYPE_FINISH) {
                finish();
            }
        }
    }

    private synchronized void terminateConnection(boolean clearHandle, int type) {
        // The old handle is captured before mHandle is reset, so the logout targets the closing
        // connection while new results for it are dropped; each call builds a new cached thread
        // pool.
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), type);
        mHandle = -1;
    }

    /**
     * Shows the check image of the given mode and hides the other two; a value outside the three
     * modes changes nothing.
     */
    private void toShowModeImage(int mode) {
        switch (mode) {
            case NIGHT_VISION_MODE_AUTO:
                mModeAutoImage.setVisibility(View.VISIBLE);
                mModeForceImage.setVisibility(View.GONE);
                mModeForceDayDirectionsImage.setVisibility(View.GONE);
                break;
            case NIGHT_VISION_MODE_FORCE_DAY:
                mModeAutoImage.setVisibility(View.GONE);
                mModeForceImage.setVisibility(View.VISIBLE);
                mModeForceDayDirectionsImage.setVisibility(View.GONE);
                break;
            case NIGHT_VISION_MODE_FORCE_NIGHT:
                mModeAutoImage.setVisibility(View.GONE);
                mModeForceImage.setVisibility(View.GONE);
                mModeForceDayDirectionsImage.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This menu supplies the action_save item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.pir_schedule_action_menu,menu);
        return super.onCreateOptionsMenu(menu);
    }
}
