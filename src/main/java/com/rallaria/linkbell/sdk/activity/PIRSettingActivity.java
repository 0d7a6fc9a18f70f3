/*
 * Settings screen that logs in to one device, reads its PIR settings and writes each switch change
 * back over the same handle. onResume calls connect(), which starts either the station connector
 * or the direct connector and keeps the returned handle in mHandle. The connector's callbacks lead
 * to onConnectResult, which sends a get command; that command's success fills the switches through
 * showPIRInfo. Both switches share one listener that edits the same mPIRInfoParam object and sends
 * it whole in a set command. onPause logs out on a background task and resets mHandle to -1, so
 * the next onResume opens a fresh connection.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECGetPIRInfoCommand;
import com.rallaria.easycamsdk.ECPIRInfoParam;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECSetPIRInfoCommand;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;

import java.util.concurrent.Executors;

/**
 * PIR settings (settings row 16): motion detection on/off, people-only detection (aiDetType 1, 0 = any
 * motion) and the way into the detection-zone editor. Types 768..773 connect through their station.
 * The connection is dropped in onPause, so the zone editor has the device alone and the settings are
 * read again on return.
 */
public class PIRSettingActivity extends AppCompatActivity {
    private String mUid;
    private String mPassword;
    private String mDevMac;
    private int mDevType;
    /**
     * -1 means no connection; connect() starts one only while the value is negative.
     */
    private int mHandle = -1;
    /**
     * Null until the first read succeeds; the switch listener and the zone row ignore input until
     * then.
     */
    private ECPIRInfoParam mPIRInfoParam;
    private EasyCamPeerConnector mConnector;
    private StationPeerConnector mStationConnector;
    private LoadingDialog mLoadingDialog;
    private Switch mSwEnable;
    private Switch mSwPeopleOnly;
    /**
     * True while showPIRInfo sets the switches, so the listener can tell the screen's own changes
     * from the user's.
     */
    private boolean mShowing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pir_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.dev_setting_pir_setting);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mSwEnable = (Switch) findViewById(R.id.sw_pir_enable);
        mSwPeopleOnly = (Switch) findViewById(R.id.sw_pir_people_only);
        mUid = getIntent().getStringExtra("UID");
        mDevMac = getIntent().getStringExtra("DEV_MAC");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        // Built not cancellable; onPrepared later makes it cancellable, and cancelling then closes
        // the screen.
        mLoadingDialog = new LoadingDialog.Builder(this).setCancelable(false).create();
        // Exactly one of the two connectors is created, chosen by device type, and connect() picks
        // the same one again by the same test.
        if (isStationDevice()) {
            mStationConnector = new StationPeerConnector();
        } else {
            mConnector = new EasyCamPeerConnector();
        }
        DevListDatabaseHelper db = new DevListDatabaseHelper(this);
        // The password comes from the local device table; when no row matches the uid, mPassword
        // stays null and is passed on as null.
        try (Cursor c = db.query(mUid)) {
            if (c.moveToFirst()) {
                mPassword = c.getString(5);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.close();

        CompoundButton.OnCheckedChangeListener listener = (button, checked) -> {
            // Skips changes made by showPIRInfo and any taps before the settings have been read.
            if (mShowing || mPIRInfoParam == null) {
                return;
            }
            if (button == mSwEnable) {
                mPIRInfoParam.setEnable(checked);
            } else {
                // Any change to people-only writes 1 or 0, so a device that reported 2 is sent 1
                // once the user turns it off and on again.
                mPIRInfoParam.setmAiDetType(checked ? 1 : 0);
            }
            mLoadingDialog.toShow();
            // The whole parameter object is sent, so both the enable flag and the detection type
            // go out with every change. When sending fails, the switch and mPIRInfoParam keep the
            // new value.
            if (ECCommander.getInstance().send(new EasyCamSetPIRInfoCommand(mHandle, mPIRInfoParam)) < 0) {
                mLoadingDialog.toDismiss();
                showFailDialog(R.string.doorbell_setting_set_param_fail);
            }
        };
        mSwEnable.setOnCheckedChangeListener(listener);
        mSwPeopleOnly.setOnCheckedChangeListener(listener);
        findViewById(R.id.rl_pir_zone).setOnClickListener(v -> {
            if (mPIRInfoParam == null) {
                return;
            }
            Intent intent = new Intent(this, VThreePirZoneSetting.class);
            intent.putExtra("UID", mUid);
            intent.putExtra("PASSWORD", mPassword);
            intent.putExtra("DEV_MAC", mDevMac);
            intent.putExtra("DEV_TYPE", mDevType);
            // The param travels as a Serializable extra, so the zone editor works on its own copy;
            // this screen reads the settings again on return instead of reading the editor's
            // changes.
            intent.putExtra("PIR_PARAM", mPIRInfoParam);
            startActivity(intent);
        });
    }

    private boolean isStationDevice() {
        // Types 768 to 773 inclusive; for example, 770 is reached through its station using the
        // device's MAC.
        return mDevType >= 768 && mDevType <= 773;
    }

    @Override
    protected void onResume() {
        super.onResume();
        connect();
    }

    private void connect() {
        if (mHandle < 0) {
            mHandle = isStationDevice() ? mStationConnector.start(mUid, mPassword, mDevMac) : mConnector.start(mUid, mPassword);
        }
    }

    @Override
    protected void onPause() {
        terminateConnection();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void terminateConnection() {
        // The handle is copied into the task before mHandle is reset, so the logout acts on the
        // old handle even though it runs later on another thread.
        new ECTerminateTask(mHandle, isStationDevice()).executeOnExecutor(Executors.newCachedThreadPool());
        mHandle = -1;
    }

    private void showFailDialog(int messageRes) {
        if (!isFinishing()) {
            new CustomAlertDialog.Builder(this).setTitle(R.string.Unfortunately)
                    .setMessage(getString(messageRes))
                    .setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                        // Dismissing also closes the screen, because there are no settings to
                        // show.
                        dialog.dismiss();
                        finish();
                    }).create().show();
        }
    }

    private void showPIRInfo(ECPIRInfoParam param) {
        mPIRInfoParam = param;
        mShowing = true;
        // With mShowing set, these setChecked calls reach the listener but send nothing.
        mSwEnable.setChecked(param.isEnable());
        // Values 1 and 2 show as checked and 0 as unchecked. A value of -1 means the device did
        // not report the field, so the switch is hidden on the next line.
        mSwPeopleOnly.setChecked(param.getmAiDetType() == 1 || param.getmAiDetType() == 2);
        mShowing = false;
        mSwPeopleOnly.setVisibility(param.getmAiDetType() == -1 ? View.GONE : View.VISIBLE);
    }

    private void onConnectResult(int handle, int result) {
        // Results for a handle other than the current one are dropped, for example a late answer
        // from a connection that onPause has already ended.
        if (isFinishing() || mHandle != handle) {
            return;
        }
        if (result == 0) {
            // A fresh, empty ECPIRInfoParam is filled by the answer. Its default aiDetType of -1
            // stays when the device leaves the field out, which hides the people-only switch.
            if (ECCommander.getInstance().send(new EasyCamGetPIRInfoCommand(mHandle, new ECPIRInfoParam())) < 0) {
                mLoadingDialog.toDismiss();
                showFailDialog(R.string.doorbell_setting_get_param_fail);
            }
            return;
        }
        mLoadingDialog.toDismiss();
        String reason;
        switch (result) {
            case -1:
                reason = getString(R.string.Camera_Offline);
                break;
            case -2:
                reason = getString(R.string.Unauthorized);
                break;
            case -3:
                // A result of -3 adds no reason line, so the message is just the connect-fail text
                // followed by "(-3)".
                reason = "";
                break;
            case -6:
                reason = getString(R.string.Timeout);
                break;
            default:
                reason = getString(R.string.Unknown_Reason);
                break;
        }
        // The failed handle is logged out and mHandle becomes -1, so that "retry" can call
        // connect() and get a new handle.
        terminateConnection();
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.Connect_Fail) + " (" + result + ")\n" + reason)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_retry, (dialog, which) -> connect())
                .setNegativeButton(R.string.btn_cancel, (dialog, which) -> finish()).show();
    }

    private void onPrepared() {
        // The dialog is shown only once the connector reports it is preparing. From then on,
        // backing out of the dialog closes the screen.
        if (!isFinishing()) {
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setOnCancelListener(dialog -> finish());
            mLoadingDialog.toShow();
        }
    }

    private void onCancelled(boolean isTimeout) {
        mLoadingDialog.toDismiss();
        if (isTimeout) {
            // A timeout is reported as result -1, the offline case, and uses the current handle so
            // that the handle check in onConnectResult passes.
            onConnectResult(mHandle, -1);
        } else {
            finish();
        }
    }

    private class EasyCamPeerConnector extends ECPeerConnector {
        int start(String uid, String password) {
            return super.start(7, uid, password, BroastAddr.getAddr(getApplicationContext()), 30000, 0, 0);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            onPrepared();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int token, int isCharging, int battery, int result) {
            PIRSettingActivity.this.onConnectResult(handle, result);
        }

        @Override
        protected void onConnectCancelled(String uid, boolean isTimeout) {
            onCancelled(isTimeout);
        }
    }

    private class StationPeerConnector extends ESPeerConnector {
        int start(String uid, String password, String mac) {
            return super.start(7, uid, mac, password, 30000, 0, 0);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            onPrepared();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int token, int isCharging, int battery, int result) {
            PIRSettingActivity.this.onConnectResult(handle, result);
        }

        @Override
        protected void onConnectCancelled(String uid, boolean isTimeout) {
            onCancelled(isTimeout);
        }
    }

    private class EasyCamGetPIRInfoCommand extends ECGetPIRInfoCommand {
        EasyCamGetPIRInfoCommand(int handle, ECPIRInfoParam param) {
            super(handle, param);
        }

        /**
         * The answer only replaces the screen's state while the activity is not finishing.
         */
        @Override
        protected void onCommandSuccess(ECGetPIRInfoCommand command, ECPIRInfoParam param) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showPIRInfo(param);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "EasyCamGetPIRInfoCommand onCommandFail, errorCode:" + errorCode);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showFailDialog(R.string.doorbell_setting_get_param_fail);
            }
        }
    }

    private class EasyCamSetPIRInfoCommand extends ECSetPIRInfoCommand {
        EasyCamSetPIRInfoCommand(int handle, ECPIRInfoParam param) {
            super(handle, param);
        }

        /**
         * A successful set changes nothing on screen, because the switches already show the value
         * that was sent.
         */
        @Override
        protected void onCommandSuccess(ECSetPIRInfoCommand command, ECPIRInfoParam param) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "EasyCamSetPIRInfoCommand onCommandFail, errorCode:" + errorCode);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showFailDialog(R.string.doorbell_setting_set_param_fail);
            }
        }
    }

    private static class ECTerminateTask extends AsyncTask<Void, Void, Void> {
        private final int mLocalHandle;
        private final boolean mStation;

        ECTerminateTask(int handle, boolean station) {
            mLocalHandle = handle;
            mStation = station;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Devices behind a station are logged out through logoutStation and all others through
            // logOut, matching the connector that opened the handle.
            if (mStation) {
                EasyCamApi.getInstance().logoutStation(mLocalHandle);
            } else {
                EasyCamApi.getInstance().logOut(mLocalHandle);
            }
            return null;
        }
    }
}
