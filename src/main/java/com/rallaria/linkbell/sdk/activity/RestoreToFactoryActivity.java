/*
 * Confirms with the user, then connects to one device and asks it to restore its factory settings,
 * reporting the outcome in dialogs. onCreate reads the device id and type from the intent and
 * builds the matching connector. onResume loads the stored password, and the OK button starts the
 * connection. The connector callbacks show a loading dialog, send the restore command once
 * connected, and route failures to error or retry dialogs; the command callbacks then show success
 * or failure. Both paths share mHandle, the current connection handle, and every failure path and
 * onStop go through terminateConnection, which logs out on a background task.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECRestoreToFactoryCommand;
import com.rallaria.easycamsdk.ECRestoreToFactoryParam;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.ESRestoreToFactoryCommand;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;

import java.util.concurrent.Executors;

/**
 * Drives a single reset attempt at a time: type 14 devices go through StationPeerConnector and
 * StationRestoreToFactoryCommand, every other type through EasyCamPeerConnector and
 * EasyCamRestoreToFactoryCommand.
 */
public class RestoreToFactoryActivity extends SwipeBackBaseActivity {
    /**
     * Terminate type that makes ECTerminateTask close the screen after logout; every call in this
     * class passes 2 instead, so their logouts leave the screen open.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private LoadingDialog mLoadingDialog;
    /**
     * Handle of the live or pending connection, -1 when there is none. It is set from start() and
     * retry(), compared in onConnectResult to drop callbacks for other attempts, and reset to -1
     * by terminateConnection.
     */
    private int mHandle = -1;

    private Toolbar mToolbar;
    private String mUid;
    /**
     * Filled in onResume from the stored device record and passed to the connector when OK is
     * pressed; stays null if that lookup fails.
     */
    private String mPassword;
    private DevListDatabaseHelper mDBHelper;
    /**
     * Defaults to 0 when the intent carries no DEV_TYPE, which selects the EasyCam path.
     */
    private int mDevType;
    /**
     * Only created for type 14, so it is null on the EasyCam path and is only used behind a type
     * 14 check.
     */
    private StationPeerConnector mStationPeerConnector;
    private EasyCamPeerConnector mECPeerConnector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore_to_factory);
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.doorbell_setting_restore);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Not cancelable until onPrepared runs, so the user cannot dismiss it before a connection
        // attempt exists.
        mLoadingDialog = new LoadingDialog.Builder(this).setCancelable(false).create();
        mDBHelper = new DevListDatabaseHelper(this);
        mUid = getIntent().getStringExtra("UID");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        // Built for every type, although the type 14 path never uses it.
        mECPeerConnector = new EasyCamPeerConnector();
        // device type 14 is a station and uses the station connector
        if(mDevType == 14){
            mStationPeerConnector = new StationPeerConnector();
        }

        // Shown before onResume runs, but OK can only be pressed afterwards, by which time
        // onResume has tried to load mPassword.
        showRestoreAlertDialog();
    }

    private void showRestoreAlertDialog() {
        CustomAlertDialog.Builder customAlertDialogBuilder = new CustomAlertDialog.Builder(this);
        customAlertDialogBuilder.setTitle(R.string.doorbell_setting_restore_title);
        customAlertDialogBuilder.setMessage(R.string.doorbell_setting_restore_message);
        customAlertDialogBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(mDevType == 14){
                    // A connecting connector or a non-negative handle means an attempt is already
                    // under way, so a second press does nothing; terminateConnection resets the
                    // handle to -1 so a new start is possible.
                    if (mStationPeerConnector.isConnecting() || mHandle >= 0) {
                        return;
                    }
                    // The returned handle is kept so onConnectResult can recognise callbacks for
                    // this attempt.
                    mHandle = mStationPeerConnector.start(mUid, mPassword);
                }else {
                    if (mECPeerConnector.isConnecting() || mHandle >= 0) {
                        return;
                    }
                    mHandle = mECPeerConnector.start(mUid, mPassword);
                }
            }
        });
        customAlertDialogBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }

        });
        final CustomAlertDialog customAlertDialog = customAlertDialogBuilder.create();
        customAlertDialog.show();
        // Applied after show() and blocks back-press dismissal, so the only ways out are OK and
        // Cancel.
        customAlertDialog.setCancelable(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a UID there is no record to read and mPassword stays as it was.
        if (mUid != null) {
            Cursor cursor = null;
            try {
                // Column 5 of the device row holds the password; an empty cursor or query error is
                // printed and leaves mPassword unchanged, and the cursor is closed whether or not
                // reading succeeded.
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();
                mPassword = cursor.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected void onStop() {
        // Logs out whatever handle is current when the screen stops; type 2 is not
        // TERMINATE_TYPE_FINISH, so the task does not call finish().
        terminateConnection(true, 2);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The loading dialog is dismissed before the window goes away, and the database helper is
        // closed and cleared afterwards.
        if (mLoadingDialog != null) {
            mLoadingDialog.toDismiss();
        }
        super.onDestroy();
        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up navigation closes the screen; onStop then logs out the current handle.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void onPrepared() {
        // From here, cancelling the loading dialog closes the screen, and onStop then logs out the
        // pending connection.
        mLoadingDialog.setCancelable(true);
        mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        mLoadingDialog.toShow();
    }

    /**
     * Maps the connect error code to a readable reason, logs out, and offers Retry or Cancel. For
     * example, a timeout shows the Connect_Fail text with the code in parentheses, then the
     * Timeout text on a new line; for LOGIN_RESULT_EXCEED_MAX_CONNECTION the second line is empty.
     */
    private void onConnectFail(int error, String uid) {
        String errStr = null;
        switch (error) {
            case ECPeerConnector.LOGIN_RESULT_CONNECT_FAIL:
                errStr = getString(R.string.Camera_Offline);
                break;
            case ECPeerConnector.LOGIN_RESULT_AUTH_FAIL:
                errStr = getString(R.string.Unauthorized);
                break;
            case ECPeerConnector.LOGIN_RESULT_EXCEED_MAX_CONNECTION:
                errStr = "";
                break;
            case ECPeerConnector.LOGIN_RESULT_TIMEOUT:
                errStr = getString(R.string.Timeout);
                break;
            case ECPeerConnector.LOGIN_RESULT_FAIL_UNKOWN:
                errStr = getString(R.string.Unknown_Reason);
                break;
            case ECPeerConnector.LOGIN_RESULT_RESULT_FORMAT_ERROR:
                errStr = getString(R.string.Unknown_Reason);
                break;
            default:
                errStr = getString(R.string.Unknown_Reason);
                break;
        }
        Log.d("LinkBell","Connect fail:"+ errStr);
        // Logging out here resets mHandle to -1 before the dialog appears; Retry then stores the
        // handle of the new attempt.
        terminateConnection(true, 2);
        // No dialog is shown once the screen is finishing, since its window is going away.
        if (!isFinishing()) {
            new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail) + " (" + error + ")" + "\n" + errStr)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(mDevType == 14){
                                // retry() reuses the uid and password stored by the connector's
                                // last start(), so a password reloaded later in onResume is not
                                // picked up.
                                mHandle = mStationPeerConnector.retry();
                            }else {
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
                    .show();
        }
    }

    /**
     * Logs out the current handle on a fresh cached thread pool and clears mHandle. The task
     * copies the handle in its constructor, so clearing mHandle right after does not change which
     * connection is logged out; synchronized keeps the copy and reset together when calls overlap.
     */
    private synchronized void terminateConnection(boolean sync, int terminateType) {

        // terminateType becomes the task parameter and is read in doInBackground; any value other
        // than TERMINATE_TYPE_FINISH leaves the activity open after logout.
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), terminateType);

        mHandle = -1;
    }

    /**
     * Always logs out. Error 10 brings up the retry dialog; any other code is the device refusing
     * the reset and shows the failure dialog.
     */
    private void toConnectTimeOut(int error) {
        terminateConnection(true, 2);
        if (!isFinishing()) {
            if(error == 10){
                new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.Unfortunately)
                        .setMessage(getString(R.string.Connect_Fail))
                        .setCancelable(false)
                        .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(mDevType == 14){
                                    mHandle = mStationPeerConnector.retry();
                                }else {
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
                        .show();
            }else {
                // The loading dialog is dismissed only on this branch; the retry branch leaves it
                // as it is while the new attempt starts.
                mLoadingDialog.toDismiss();
                showRestoreToFactoryFailDialog();
            }
        }
    }

    /**
     * Each result dialog is non-cancelable and its only button closes the screen, so a reported
     * result ends with finish().
     */
    private void showRestoreToFactorySuccessDialog() {
        if (!isFinishing()) {
            CustomAlertDialog.Builder customAlertDialogBuilder = new CustomAlertDialog.Builder(this);
            customAlertDialogBuilder.setTitle(R.string.doorbell_setting_restore_result).setMessage(R.string.doorbell_setting_restore_result_success);
            customAlertDialogBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            CustomAlertDialog customAlertDialog = customAlertDialogBuilder.create();
            customAlertDialog.setCancelable(false);
            customAlertDialog.show();
        }
    }

    private void showRestoreToFactoryFailDialog() {
        if (!isFinishing()) {
            CustomAlertDialog.Builder customAlertDialogBuilder = new CustomAlertDialog.Builder(this);
            customAlertDialogBuilder.setTitle(R.string.doorbell_setting_restore_result).setMessage(R.string.doorbell_setting_restore_result_fail);
            customAlertDialogBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            CustomAlertDialog customAlertDialog = customAlertDialogBuilder.create();
            customAlertDialog.setCancelable(false);
            customAlertDialog.show();
        }
    }

    /**
     * Connector for non-station devices. It keeps its own copy of uid and password so retry()
     * repeats the last start() with the same values.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
        static final int CONNECT_TIMEOUT = 30000;

        private String mUid;
        private String mPassword;

        public int start(String uid, String password) {
            Log.d("LinkBell","Start connect to peer:"+uid);
            mUid = uid;
            mPassword = password;
            // Passes the broadcast address from BroastAddr along with the credentials and
            // CONNECT_TIMEOUT; the return value becomes mHandle in the caller.
            return super.start(7, mUid, mPassword, BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return start(mUid, mPassword);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            onPrepared();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int battery, int error) {
            // Results that arrive after the screen started finishing are dropped without touching
            // any dialog.
            if (isFinishing()) {
                return;
            }

            // A result for a handle other than mHandle belongs to an attempt that has since been
            // logged out or replaced, so it is ignored and the current dialogs stay as they are.
            if (mHandle != handle) {
                Log.d("LinkBell","Ignore old connect result");
                return;
            }

            if (error == 0) {
                mHandle = handle;
                // The command is bound to this connection's handle; its onCommandSuccess or
                // onCommandFail callback completes the flow.
                EasyCamRestoreToFactoryCommand easyCamRestoreToFactoryCommand = new EasyCamRestoreToFactoryCommand(mHandle, new ECRestoreToFactoryParam());
                int errorCode = ECCommander.getInstance().send(easyCamRestoreToFactoryCommand);
                // A non-negative send() only means the command went out. The success dialog waits
                // for onCommandSuccess, as for stations.
                if (errorCode < 0) {
                    mLoadingDialog.toDismiss();
                    showRestoreToFactoryFailDialog();
                }
            }
            else {
                // The loading dialog is removed before onConnectFail shows its own retry dialog.
                mLoadingDialog.toDismiss();
                onConnectFail(error, uid);
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timedout) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }
            if (!timedout) {
                finish();
            }
            else {
                onConnectFail(-1, uid);
            }
        }
    }

    /**
     * Logs out one handle off the main thread and, only for TERMINATE_TYPE_FINISH, closes the
     * screen on the main thread afterwards.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {

        private int mLocalHandle;
        /**
         * Overwritten in doInBackground with the first parameter before onPostExecute reads it.
         */
        private int mType = TERMINATE_TYPE_FINISH;

        private ECTerminateTask(int handle) {
            mLocalHandle = handle;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Integer... params) {
            mType = params[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            int ret;
            // Station handles use logoutStation and all others use logOut; the choice follows the
            // activity's mDevType, not anything stored in the task.
            if(mDevType == 14){
                ret = EasyCamApi.getInstance().logoutStation(mLocalHandle);
            }else {
                ret = EasyCamApi.getInstance().logOut(mLocalHandle);
            }
            // The return value is only logged; a failed logout does not change what the screen
            // does.
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Type 2, which every call in this class passes, skips this, so the screen stays open
            // for its result or retry dialog.
            if (mType == TERMINATE_TYPE_FINISH) {
                finish();
            }
        }
    }

    private class EasyCamRestoreToFactoryCommand extends ECRestoreToFactoryCommand {

        private EasyCamRestoreToFactoryCommand(int handle, ECRestoreToFactoryParam param) {
            super(handle, param);
        }

        /**
         * The device has reset itself: only now is success shown.
         */
        @Override
        protected void onCommandSuccess(ECRestoreToFactoryCommand command, ECRestoreToFactoryParam param) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showRestoreToFactorySuccessDialog();
            }
        }

        /**
         * Any failure code goes to toConnectTimeOut, which logs out and chooses between the retry
         * and failure dialogs.
         */
        @Override
        protected void onCommandFail(int errorCode) {
            toConnectTimeOut(errorCode);
        }
    }

    /**
     * Connector for type 14 stations. Like the EasyCam one, it remembers uid and password for
     * retry().
     */
    private class StationPeerConnector extends ESPeerConnector {
        static final int CONNECT_TIMEOUT = 30000;

        String mUid;
        String mPassword;

        public int start(String uid, String password) {
            Log.d("LinkBell","Start station connect to peer:"+uid);
            mUid = uid;
            mPassword = password;
            // Unlike the EasyCam connector, no broadcast address is passed; an empty string takes
            // the third argument and the password follows it.
            return super.start(7, mUid, "", mPassword, CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return start(mUid, mPassword);
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int battery, int error) {
            if(isFinishing()){
                return;
            }
            // Unlike the EasyCam connector, a result for another handle is treated as a failed
            // reset: the loading dialog closes and the failure dialog appears.
            if (mHandle != handle) {
                Log.d("LinkBell","Ignore old connect result"+error);
                mLoadingDialog.toDismiss();
                showRestoreToFactoryFailDialog();
                return;
            }
            // Logged before error is checked, so this text also appears for failed connections.
            Log.d("LinkBell","station connect success"+error);
            if (error == 0) {
                mHandle = handle;
                StationRestoreToFactoryCommand restoreToFactoryCommand = new
                        StationRestoreToFactoryCommand(mHandle, new ECRestoreToFactoryParam());
                int errorCode = ECCommander.getInstance().send(restoreToFactoryCommand);
                // As on the EasyCam path, a non-negative send() only means the command was sent;
                // the result comes from StationRestoreToFactoryCommand's callbacks.
                if (errorCode < 0) {
                    mLoadingDialog.toDismiss();
                    showRestoreToFactoryFailDialog();
                }
            }
            else {
                Log.d("LinkBell","station errorCode:"+error);
                mLoadingDialog.toDismiss();
                onConnectFail(error, uid);
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timedout) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }
            if (!timedout) {
                finish();
            }
            else {
                onConnectFail(-1, uid);
            }
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            onPrepared();
        }
    }

    /**
     * Station variant of the restore command; on success it also rewrites the stored device
     * record.
     */
    private class StationRestoreToFactoryCommand extends ESRestoreToFactoryCommand {
        public StationRestoreToFactoryCommand(int handle, ECRestoreToFactoryParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ESRestoreToFactoryCommand command, ECRestoreToFactoryParam param) {
            // The base class callback runs first, then the result dialog.
            super.onCommandSuccess(command, param);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showRestoreToFactorySuccessDialog();
            }
            // After success is reported, the stored record for mUid is rewritten, even if the
            // screen is finishing. Columns 1 to 12 are read by index and written back unchanged
            // under their field names, and pairedDevList is set to an empty string. The indexes
            // must follow the table's column order. An empty cursor or read error is printed and
            // leaves the record unchanged, and the cursor is closed in either case.
            if (mUid != null) {
                Cursor cursor = null;
                try {
                    cursor = mDBHelper.query(mUid);
                    cursor.moveToFirst();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("devType", cursor.getInt(1));
                    contentValues.put("devName", cursor.getString(2));
                    contentValues.put("uid", cursor.getString(3));
                    contentValues.put("userName", cursor.getString(4));
                    contentValues.put("password", cursor.getString(5));
                    contentValues.put("notification", cursor.getString(6));
                    contentValues.put("lockId", cursor.getString(7));
                    contentValues.put("reserve2", cursor.getInt(8));
                    contentValues.put("msgToken", cursor.getString(9));
                    contentValues.put("reserve3", cursor.getInt(10));
                    contentValues.put("productName", cursor.getString(11));
                    contentValues.put("modelName", cursor.getString(12));
                    contentValues.put("pairedDevList", "");
                    mDBHelper.update(contentValues, mUid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            // The base handler runs before toConnectTimeOut chooses between the retry and failure
            // dialogs.
            super.onCommandFail(errorCode);
            toConnectTimeOut(errorCode);
        }
    }
}
