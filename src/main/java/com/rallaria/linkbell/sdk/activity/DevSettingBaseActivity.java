/*
 * Gives a device settings screen a session and a read/write cycle over ECDevInfoParam. onCreate
 * reads the extras and chooses a station or a camera connector by type. Each onResume either reads
 * at once on a handle handed in by the caller, or, when no session is open or opening, looks up
 * the stored password and starts one, whose successful result triggers readValue. Subclasses
 * supply the layout and title, draw values in showValue and call writeDevInfo after changing
 * mECDevInfoParam. A session this screen opened is logged out in onStop, so the next onResume
 * reconnects.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoGetCommand;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECDevInfoSetCommand;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ESDevInfoGetCommand;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;

/**
 * The skeleton the device sub-screens share (as DoorBellVolumeSettingActivity and
 * RemoveAlarmSettingActivity have it): use the caller's "Link_Handler" for a non-station device or
 * connect with the database password (station connector for type 14 and 768..773), read the
 * current value, write a change, show the get/set failure and connect failure dialogs, and log an
 * own connection out when the screen stops.
 */
public abstract class DevSettingBaseActivity extends SwipeBackBaseActivity {
    protected String mUid;
    protected int mDevType;
    protected String mDevMac;
    /**
     * -1 means no session; otherwise it is the caller's handle or the one returned by start, which
     * is stored before the connect result arrives.
     */
    protected int mHandle = -1;
    /**
     * True only when the caller passed a handle; the screen then neither connects nor logs out,
     * since the caller owns that session.
     */
    private boolean isKeepConnect;
    protected LoadingDialog mLoadingDialog;
    /**
     * Shared by get and set: the get command fills it, the subclass edits it, and the set command
     * sends it back.
     */
    protected ECDevInfoParam mECDevInfoParam = new ECDevInfoParam();
    private EasyCamPeerConnector mECPeerConnector;
    private StationPeerConnector mStationPeerConnector;

    protected abstract int getLayoutId();

    protected abstract int getTitleId();

    /** Sends the get command of this screen once a handle is ready. */
    protected void readValue() {
        // Type 14 is read with ESDevInfoGetCommand; every other type, including the paired devices
        // 768..773, uses ECDevInfoGetCommand on the same handle.
        if (mDevType == 14) {
            send(new ESDevInfoGetCommand(mHandle, mECDevInfoParam) {
                @Override
                protected void onCommandSuccess(ESDevInfoGetCommand command, ECDevInfoParam param) {
                    onGetSuccess(param);
                }

                @Override
                protected void onCommandFail(int errorCode) {
                    onGetFail();
                }
            });
        } else {
            send(new ECDevInfoGetCommand(mHandle, mECDevInfoParam) {
                @Override
                protected void onCommandSuccess(ECDevInfoGetCommand command, ECDevInfoParam param) {
                    onGetSuccess(param);
                }

                @Override
                protected void onCommandFail(int errorCode) {
                    onGetFail();
                }
            });
        }
    }

    /** Shows the device's current value. */
    protected void showValue(ECDevInfoParam param) {
    }

    /** Writes mECDevInfoParam, which holds the device's values with the user's change. */
    protected void writeDevInfo() {
        // The set always uses ECDevInfoSetCommand, whatever the device type.
        send(new ECDevInfoSetCommand(mHandle, mECDevInfoParam) {
            @Override
            protected void onCommandSuccess(ECDevInfoSetCommand command, ECDevInfoParam param) {
                onSetSuccess();
            }

            @Override
            protected void onCommandFail(int errorCode) {
                onSetFail();
            }
        });
    }

    protected void onGetSuccess(ECDevInfoParam param) {
        // A result that arrives while the screen is finishing is ignored, so nothing is drawn on a
        // closing screen.
        if (!isFinishing()) {
            mLoadingDialog.toDismiss();
            showValue(param);
        }
    }

    protected void onSetSuccess() {
        if (!isFinishing()) {
            mLoadingDialog.toDismiss();
            ActivtyUtil.openToast(this, getString(R.string.dev_setting_saved));
        }
    }

    protected void onGetFail() {
        showFailDialog(R.string.doorbell_setting_get_param_fail);
    }

    protected void onSetFail() {
        showFailDialog(R.string.doorbell_setting_set_param_fail);
    }

    /** Sends a command with the loading dialog up; a command that cannot be sent fails at once. */
    protected void send(ECCommander.ECCommand command) {
        mLoadingDialog.toShow();
        if (ECCommander.getInstance().send(command) < 0) {
            // A command that cannot be sent shows the set-failure text, even when it was a read.
            showFailDialog(R.string.doorbell_setting_set_param_fail);
        }
    }

    private void showFailDialog(int msg) {
        if (isFinishing()) {
            return;
        }
        // The dialog cannot be cancelled, and OK closes the screen, so a failed get or set always
        // ends this screen.
        mLoadingDialog.toDismiss();
        CustomAlertDialog dialog = new CustomAlertDialog.Builder(this)
                .setTitle(R.string.Unfortunately)
                .setMessage(msg)
                .setPositiveButton(R.string.btn_ok, (d, which) -> {
                    d.dismiss();
                    finish();
                }).create();
        dialog.setCancelable(false);
        dialog.show();
    }

    private boolean isStation() {
        // 768..773 are 0x300..0x305, the devices paired to a station; together with 14 they use
        // the station connector.
        return mDevType == 14 || (mDevType >= 768 && mDevType <= 773);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((TextView) findViewById(R.id.toolbar_title)).setText(getTitleId());
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        mUid = getIntent().getStringExtra("UID");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mDevMac = getIntent().getStringExtra("DEV_MAC");
        // Stations ignore Link_Handler, so for them mHandle stays -1 and isKeepConnect false, and
        // they always open their own session.
        if (!isStation()) {
            mHandle = getIntent().getIntExtra("Link_Handler", -1);
        }
        // E.g. Link_Handler 3 keeps the caller's session for the whole life of the screen, while
        // an absent extra (-1) makes the screen connect by itself.
        isKeepConnect = mHandle >= 0;
        mLoadingDialog = new LoadingDialog.Builder(this).setCancelable(false).create();
        if (isStation()) {
            mStationPeerConnector = new StationPeerConnector();
        } else {
            mECPeerConnector = new EasyCamPeerConnector();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground; onStop cleared an owned handle, so a fresh
        // session is opened.
        connectOrRead();
    }

    private void connectOrRead() {
        // On the caller's session the value is read again on each resume, without connecting.
        if (isKeepConnect) {
            readValue();
            return;
        }
        // An open handle or a connect already in progress returns early, so a second session is
        // not started on top of it.
        if (mHandle >= 0 || (isStation() ? mStationPeerConnector.isConnecting() : mECPeerConnector.isConnecting())) {
            return;
        }
        String password = null;
        DevListDatabaseHelper db = new DevListDatabaseHelper(this);
        try (Cursor cursor = db.query(mUid)) {
            if (cursor.moveToFirst()) {
                // Column 5 holds the stored password; with no row it stays null and is passed to
                // the connector as it is.
                password = cursor.getString(5);
            }
        } finally {
            db.close();
        }
        // The handle is stored before the result arrives, so onConnectResult can match it against
        // mHandle.
        mHandle = connect(password);
    }

    private int connect(String password) {
        if (isStation()) {
            // The station itself (type 14) is reached with an empty MAC; a paired device 768..773
            // is reached through its station by its MAC.
            return mStationPeerConnector.start(mUid, mDevType == 14 ? "" : mDevMac, password);
        }
        return mECPeerConnector.start(mUid, password);
    }

    @Override
    protected void onStop() {
        // Only a session this screen opened is logged out; the caller's session stays up.
        if (!isKeepConnect && mHandle >= 0) {
            if (isStation()) {
                EasyCamApi.getInstance().logoutStation(mHandle);
                // The connector is marked logged out after the API logout, so a later start on it
                // is not blocked by the old session.
                mStationPeerConnector.setLogoutComplete();
            } else {
                EasyCamApi.getInstance().logOut(mHandle);
                mECPeerConnector.setLogoutComplete();
            }
            // Cleared so that the next onResume passes the guard in connectOrRead and connects
            // again.
            mHandle = -1;
        }
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void onConnectResult(int handle, int errorCode) {
        // Results for an older handle, or ones that arrive while the screen is finishing, are
        // dropped.
        if (isFinishing() || handle != mHandle) {
            return;
        }
        if (errorCode == 0) {
            readValue();
        } else {
            mLoadingDialog.toDismiss();
            onConnectFail(errorCode);
        }
    }

    private void onConnectFail(int errorCode) {
        int reason;
        // Known codes get a reason: -1 offline, -2 unauthorized, -6 timeout; the raw code also
        // appears in the message, e.g. "(-2)".
        switch (errorCode) {
            case -1:
                reason = R.string.Camera_Offline;
                break;
            case -2:
                reason = R.string.Unauthorized;
                break;
            case -6:
                reason = R.string.Timeout;
                break;
            default:
                reason = R.string.Unknown_Reason;
                break;
        }
        // Cleared before the dialog so that Retry, which calls connectOrRead, is not stopped by
        // the handle guard.
        mHandle = -1;
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")\n" + getString(reason))
                .setCancelable(false)
                .setPositiveButton(R.string.btn_retry, (dialog, which) -> connectOrRead())
                .setNegativeButton(R.string.btn_cancel, (dialog, which) -> finish())
                .show();
    }

    private class EasyCamPeerConnector extends ECPeerConnector {
        int start(String uid, String password) {
            return super.start(7, uid, password, BroastAddr.getAddr(getApplicationContext()), 30000, 0, 0);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            // The loading dialog appears once the connection is prepared, not when start is
            // called.
            mLoadingDialog.toShow();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int token, int isCharging, int battery, int errorCode) {
            DevSettingBaseActivity.this.onConnectResult(handle, errorCode);
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            mLoadingDialog.toDismiss();
            // Only a cancel caused by timeout is reported, as -6; any other cancel just hides the
            // loading dialog.
            if (timeout) {
                onConnectFail(-6);
            }
        }
    }

    private class StationPeerConnector extends ESPeerConnector {
        int start(String uid, String mac, String password) {
            // A null MAC is passed as an empty string, the same form that type 14 uses.
            return super.start(7, uid, mac == null ? "" : mac, password, 30000, 0, 0);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            mLoadingDialog.toShow();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int token, int isCharging, int battery, int errorCode) {
            DevSettingBaseActivity.this.onConnectResult(handle, errorCode);
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            mLoadingDialog.toDismiss();
            if (timeout) {
                onConnectFail(-6);
            }
        }
    }
}
