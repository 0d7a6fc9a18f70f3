/*
 * Connects to one device by UID and shows its PIR readings. onResume reads the password from the
 * device database and starts a connection only when mHandle is negative. An onConnectResult of 0
 * sends the PIR get command, whose success fills the four text views. A connection failure shows a
 * retry-or-cancel dialog, and a command failure shows a dialog that closes the screen; onDestroy
 * logs out the handle on a background task. mHandle is the shared state: -1 means no connection,
 * and connection results for any other handle are ignored.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECPIRDataGetCommand;
import com.rallaria.easycamsdk.ECPIRDataParam;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.Executors;

/**
 * PIR data page (settings row 12): the device's PIR sensor readings, read again with Refresh.
 * Connects and reports failures as AEInfosActivity does.
 */
public class PIRDataActivity extends AppCompatActivity {
    private EasyCamPeerConnector mECPeerConnector;
    /**
     * Stays -1 until start returns a handle, and is reset to -1 whenever the connection is torn
     * down, so the next onResume reconnects.
     */
    private int mHandle = -1;
    private DevListDatabaseHelper mDBHelper;
    private String mUid;
    private LoadingDialog mLoadingDialog;
    /**
     * One param object is reused by every refresh.
     */
    private final ECPIRDataParam mPIRDataParam = new ECPIRDataParam();

    private TextView mTvValue;
    private TextView mTvThreshold;
    private TextView mTvTriggerCount;
    private TextView mTvLastTrigger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pir_data);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mTvValue = (TextView) findViewById(R.id.tv_pir_data_value);
        mTvThreshold = (TextView) findViewById(R.id.tv_pir_data_threshold);
        mTvTriggerCount = (TextView) findViewById(R.id.tv_pir_data_trigger_count);
        mTvLastTrigger = (TextView) findViewById(R.id.tv_pir_data_last_trigger);
        toolbar.setTitle(R.string.dev_setting_pir_data);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Starts out not cancellable; onPreparedConnection later lets a cancel close the screen.
        mLoadingDialog = new LoadingDialog.Builder(this).setCancelable(false).create();
        mUid = getIntent().getStringExtra("UID");
        mDBHelper = new DevListDatabaseHelper(this);
        mECPeerConnector = new EasyCamPeerConnector();
        // Refresh sends the get command again on the current handle.
        findViewById(R.id.btn_update_pir_data).setOnClickListener(v -> requestPIRData());
    }

    @Override
    protected void onResume() {
        super.onResume();
        String password = null;
        if (mUid != null) {
            Cursor c = null;
            try {
                c = mDBHelper.query(mUid);
                // If no row matches, getString throws, the exception is printed and the connection
                // starts with a null password; the cursor is closed in either case.
                c.moveToFirst();
                password = c.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (c != null) {
                c.close();
            }
        }
        // Skips reconnecting on resume while a handle is held, for example after returning from
        // another app.
        if (mHandle < 0) {
            mHandle = mECPeerConnector.start(mUid, password);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // logOut runs off the main thread on a new cached pool. The handle is copied into the task
        // before mHandle is cleared.
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool());
        mHandle = -1;
        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void requestPIRData() {
        mLoadingDialog.toShow();
        // A negative return from send takes the dialog down at once and shows the failure dialog;
        // otherwise the command's callbacks dismiss it.
        if (ECCommander.getInstance().send(new EasyCamPIRDataGetCommand(mHandle, mPIRDataParam)) < 0) {
            mLoadingDialog.toDismiss();
            showGetParamFailDialog();
        }
    }

    private void showGetParamFailDialog() {
        if (!isFinishing()) {
            // The OK button also finishes the activity, so a failed read always leaves the screen.
            new CustomAlertDialog.Builder(this).setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.doorbell_setting_get_param_fail))
                    .setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                        dialog.dismiss();
                        finish();
                    }).create().show();
        }
    }

    private class EasyCamPeerConnector extends ECPeerConnector {
        private String mUid;
        private String mPassword;

        /**
         * Remembers the UID and password so Retry can restart with them; the remaining arguments
         * to super.start are fixed values.
         */
        public int start(String uid, String password) {
            mUid = uid;
            mPassword = password;
            return super.start(7, uid, password, BroastAddr.getAddr(getApplicationContext()), 30000, 0, 0);
        }

        /**
         * Maps known codes to a reason string: -3 gives an empty reason and unlisted codes give
         * the unknown-reason text. For example, -6 shows the Connect_Fail text, "(-6)" and the
         * timeout text. The handle is logged out and cleared before the dialog appears, and Retry
         * stores the new handle returned by start.
         */
        private void onConnectFail(int errCode) {
            String reason;
            switch (errCode) {
                case -1:
                    reason = getString(R.string.Camera_Offline);
                    break;
                case -2:
                    reason = getString(R.string.Unauthorized);
                    break;
                case -3:
                    reason = "";
                    break;
                case -6:
                    reason = getString(R.string.Timeout);
                    break;
                default:
                    reason = getString(R.string.Unknown_Reason);
                    break;
            }
            new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool());
            mHandle = -1;
            if (!isFinishing()) {
                new AlertDialog.Builder(PIRDataActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.Unfortunately)
                        .setMessage(getString(R.string.Connect_Fail) + " (" + errCode + ")\n" + reason)
                        .setCancelable(false)
                        .setPositiveButton(R.string.btn_retry, (dialog, which) -> mHandle = start(mUid, mPassword))
                        .setNegativeButton(R.string.btn_cancel, (dialog, which) -> finish()).show();
            }
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            // Once the connection is prepared, the loading dialog becomes cancellable, and
            // cancelling it closes the screen.
            if (!isFinishing()) {
                mLoadingDialog.setCancelable(true);
                mLoadingDialog.setOnCancelListener(dialog -> finish());
                mLoadingDialog.toShow();
            }
        }

        @Override
        protected void onConnectResult(int handle, String uid, int p2pmode, int p2pport, int termcapbits, int result) {
            // Results for an older handle, such as one replaced by Retry, are dropped.
            if (isFinishing() || mHandle != handle) {
                return;
            }
            if (result == 0) {
                requestPIRData();
            } else {
                mLoadingDialog.toDismiss();
                onConnectFail(result);
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean isTimeout) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }
            // A cancel that is not a timeout closes the screen. A timeout goes through the same
            // failure dialog as code -1, so it shows the offline text.
            if (!isTimeout) {
                finish();
            } else {
                onConnectFail(-1);
            }
        }
    }

    private class EasyCamPIRDataGetCommand extends ECPIRDataGetCommand {
        EasyCamPIRDataGetCommand(int handle, ECPIRDataParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECPIRDataGetCommand command, ECPIRDataParam param) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                mTvValue.setText(String.valueOf(param.getPirValue()));
                mTvThreshold.setText(String.valueOf(param.getPirThreshold()));
                mTvTriggerCount.setText(String.valueOf(param.getTriggerCount()));
                // The last trigger time is treated as seconds and multiplied by 1000 for Date's
                // milliseconds; for example, 90 becomes 90000. A value of 0 shows a dash instead.
                mTvLastTrigger.setText(param.getLastTriggerTime() == 0 ? "-"
                        : DateFormat.getDateTimeInstance().format(new Date(param.getLastTriggerTime() * 1000)));
            }
        }

        @Override
        protected void onCommandFail(int errCode) {
            Log.e("LinkBell", "EasyCamPIRDataGetCommand onCommandFail, errorCode:" + errCode);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showGetParamFailDialog();
            }
        }
    }

    /**
     * Static, so the task holds no reference to the activity; it carries only the handle to log
     * out.
     */
    private static class ECTerminateTask extends AsyncTask<Void, Void, Void> {
        private final int mLocalHandle;

        ECTerminateTask(int handle) {
            mLocalHandle = handle;
        }

        @Override
        protected Void doInBackground(Void... params) {
            EasyCamApi.getInstance().logOut(mLocalHandle);
            return null;
        }
    }
}
