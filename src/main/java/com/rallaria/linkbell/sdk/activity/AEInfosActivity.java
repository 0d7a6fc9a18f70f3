/*
 * Shows a device's auto-exposure debug readings. It looks up the stored password for the UID,
 * opens a peer connection, and on success sends an AE info request whose reply fills the text
 * views. mHandle is the shared connection handle: onResume starts a connection only while it is
 * negative, and connection callbacks drop results for any other handle. terminateConnection hands
 * the handle to a background logout task, then resets it to -1. Connection failures offer retry or
 * cancel, request failures show a dialog whose OK finishes the page, and the Update button repeats
 * the request on the current handle.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECAEInfosGetCommand;
import com.rallaria.easycamsdk.ECAEInfosParam;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;

import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * AE info page
 */
public class AEInfosActivity extends AppCompatActivity {

    /**
     * Passed to ECTerminateTask. Only TERMINATE_TYPE_FINISH makes the task finish the activity
     * after logout; TERMINATE_TYPE_FAIL logs out and leaves the activity open.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;

    private EasyCamPeerConnector mECPeerConnector;
    /**
     * Handle returned by mECPeerConnector.start. -1 means no connection is held, which is what
     * lets onResume start one.
     */
    private int mHandle = -1;
    private DevListDatabaseHelper mDBHelper;
    private String mUid;
    private LoadingDialog mLoadingDialog;
    /**
     * One parameter object is shared by every AE info request: the one sent after connecting and
     * each Update click.
     */
    private ECAEInfosParam mAEInfosParam;
    private int mDevType;

    private Toolbar mToolbar;
    private TextView mTvSensorType;
    private TextView mTvLum;
    private TextView mTvExpTime;
    private TextView mTvExpVal;
    private TextView mTvStableTime;
    private TextView mTvRegs;
    private Button mBtnUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aeinfos);

        mToolbar = findViewById(R.id.toolbar);
        mBtnUpdate = findViewById(R.id.btn_update_ae_infos);
        mTvSensorType = findViewById(R.id.tv_ae_infos_sensor_type);
        mTvLum = findViewById(R.id.tv_ae_infos_lum);
        mTvExpTime = findViewById(R.id.tv_ae_infos_exp_time);
        mTvExpVal = findViewById(R.id.tv_ae_infos_exp_val);
        mTvStableTime = findViewById(R.id.tv_ae_infos_stable_time);
        mTvRegs = findViewById(R.id.tv_ae_infos_regs);

        mToolbar.setTitle("Remote debug");
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mLoadingDialog = new LoadingDialog.Builder(this).setCancelable(false).create();

        mUid = getIntent().getStringExtra("UID");
        mDevType = getIntent().getIntExtra("DEV_TYPE",0);
        mDBHelper = new DevListDatabaseHelper(this);
        mECPeerConnector = new EasyCamPeerConnector();
        mAEInfosParam = new ECAEInfosParam();

        // Sends on mHandle as it stands. A negative send result means the request was not sent, so
        // the loading dialog closes and the failure dialog ends the activity on OK.
        mBtnUpdate.setOnClickListener(v -> {
            // Request AE infos
            mLoadingDialog.setCancelable(false);
            mLoadingDialog.toShow();
            EasyCamAEInfosGetCommand command = new EasyCamAEInfosGetCommand(mHandle, mAEInfosParam);
            if (ECCommander.getInstance().send(command) < 0) {
                mLoadingDialog.dismiss();
                showGetParamFailDialog();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        String uidPassword = null;
        if (mUid != null) {
            Cursor c = null;
            try {
                // If the query throws or returns no row, the exception is caught and uidPassword
                // stays null. The cursor is still closed, and the connection below starts with a
                // null password.
                c = mDBHelper.query(mUid);
                c.moveToFirst();
                // Column 5 holds the device password
                uidPassword = c.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (c != null) {
                c.close();
            }
        }

        // Keeps each resume from opening a second connection. A new one starts only after
        // terminateConnection has reset the handle to -1.
        if (mHandle < 0) {
            mHandle = mECPeerConnector.start(mUid, uidPassword);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Uses TERMINATE_TYPE_FAIL so the logout task does not call finish on an activity that is
        // already being destroyed.
        terminateConnection(true, TERMINATE_TYPE_FAIL);

        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow finishes the activity, and the item is still passed on to the superclass.
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showGetParamFailDialog() {
        // Skipped while finishing, so no dialog is attached to a closing window. Its OK button
        // finishes the activity, so any failed request ends this page.
        if (!isFinishing()) {
            new CustomAlertDialog.Builder(AEInfosActivity.this).setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.doorbell_setting_get_param_fail))
                    .setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                        dialog.dismiss();
                        finish();
                    }).create().show();
        }
    }

    /**
     * Hands the current handle to a new logout task before clearing mHandle, so the old session is
     * logged out even if a retry stores a new handle meanwhile. The isLogout argument is not read
     * here. Synchronized keeps two calls from both capturing the same handle.
     */
    private synchronized void terminateConnection(boolean isLogout, int type) {
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), type);
        mHandle = -1;
    }

    /**
     * Connector whose callbacks drive the page. Prepared shows the loading dialog, result sends
     * the request or reports failure, and cancellation either finishes or reports a timeout.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {

        static final int CONNECT_TIMEOUT = 30000;
        private String mUid;
        private String mPassword;

        /**
         * Starts connecting to the peer.
         * @return connection handle
         */
        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            // Stored so retry can reconnect with the same UID and password.
            mUid = uid;
            mPassword = password;

            return super.start(7, mUid, mPassword, BroastAddr.getAddr(getApplicationContext()),
                    CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return start(mUid, mPassword);
        }

        /**
         * Maps the error code to a reason text; for LOGIN_RESULT_EXCEED_MAX_CONNECTION the reason
         * stays empty, so the message shows only the generic text and the code. The connection is
         * terminated first, which sets mHandle to -1. Retry then stores the fresh handle from
         * retry(), while Cancel finishes the activity.
         */
        private void onConnectFail(int errCode, String uid) {
            String reason = "";
            switch (errCode) {
                // Connect result error code
                case ECPeerConnector.LOGIN_RESULT_CONNECT_FAIL:
                    reason = getString(R.string.Camera_Offline);
                    break;
                case ECPeerConnector.LOGIN_RESULT_AUTH_FAIL:
                    reason = getString(R.string.Unauthorized);
                    break;
                case ECPeerConnector.LOGIN_RESULT_EXCEED_MAX_CONNECTION:
                    break;
                case ECPeerConnector.LOGIN_RESULT_RESULT_FORMAT_ERROR:
                    reason = getString(R.string.Unknown_Reason);
                    break;
                case ECPeerConnector.LOGIN_RESULT_FAIL_UNKOWN:
                    reason = getString(R.string.Unknown_Reason);
                    break;
                case ECPeerConnector.LOGIN_RESULT_TIMEOUT:
                    reason = getString(R.string.Timeout);
                    break;
                default:
                    reason = getString(R.string.Unknown_Reason);
                    break;
            }
            Log.d("LinkBell", "Connect fail:" + reason);
            terminateConnection(true, TERMINATE_TYPE_FAIL);
            if (!isFinishing()) {
                new AlertDialog.Builder(AEInfosActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.Unfortunately)
                        .setMessage(getString(R.string.Connect_Fail) + " (" + errCode + ")\n" + reason)
                        .setCancelable(false)
                        .setPositiveButton(R.string.btn_retry, (dialog, which) -> {
                            mHandle = mECPeerConnector.retry();
                        })
                        .setNegativeButton(R.string.btn_cancel, (dialog, which) -> finish()).show();
            }
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            // From this point the loading dialog can be cancelled, and cancelling it finishes the
            // activity rather than only closing the dialog. The Update button makes it
            // non-cancellable again.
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
        protected void onConnectResult(int handle, String uid, int token, int isCharging,
                                       int battery, int result) {
            if (!isFinishing()) {
                // Drops results for any handle except the current one, as after a retry. For
                // example, if mHandle is 5 after a retry, a late result for old handle 4 is
                // ignored.
                if (mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }

                // A result of 0 means success. The AE info request goes out at once on this
                // handle, and the loading dialog shown during preparation stays up until the
                // command answers.
                if (result == 0) {
                    mHandle = handle;
                    EasyCamAEInfosGetCommand command = new EasyCamAEInfosGetCommand(mHandle, mAEInfosParam);
                    if (ECCommander.getInstance().send(command) < 0) {
                        mLoadingDialog.toDismiss();
                        showGetParamFailDialog();
                    }
                } else {
                    mLoadingDialog.toDismiss();
                    onConnectFail(result, uid);
                }
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean isTimeout) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }


            // A user cancel ends the page. A timeout goes through the same failure dialog with -1
            // as the code, so the user can still retry.
            if (!isTimeout) {
                finish();
            } else {
                onConnectFail(-1/*Camera_Offline*/, uid);
            }
        }
    }

    /**
     * Both callbacks return early while the activity is finishing, so no views or dialogs are
     * touched on a closing page.
     */
    private class EasyCamAEInfosGetCommand extends ECAEInfosGetCommand {

        EasyCamAEInfosGetCommand(int session, ECAEInfosParam param) {
            super(session, param);
        }

        @Override
        protected void onCommandSuccess(ECAEInfosGetCommand command, ECAEInfosParam param) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                mTvSensorType.setText(param.getSensorType());
                // Luminance shows in decimal. Exposure time and value show in hex with a 0X prefix
                // from %#X, so 255 becomes 0XFF. Stable time is divided by 1000 as a float with
                // three decimals, so 1500 becomes 1.500 ms.
                mTvLum.setText(String.format(Locale.getDefault(), "%d", param.getLum()));
                mTvExpTime.setText(String.format(Locale.getDefault(), "%#X", param.getExpTime()));
                mTvExpVal.setText(String.format(Locale.getDefault(), "%#X", param.getExpVal()));
                mTvStableTime.setText(String.format(Locale.getDefault(), "%.3f ms", param.getStableTime() * 1.0f / 1000));
                mTvRegs.setText(param.getRegs());
            }
        }

        @Override
        protected void onCommandFail(int errCode) {
            Log.e("LinkBell", "EasyCamAEInfosGetCommand onCommandFail, errorCode:" + errCode);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showGetParamFailDialog();
            }
        }
    }

    /**
     * Runs the blocking logOut on an executor thread. It uses the handle captured at construction,
     * so later changes to mHandle do not change which session is closed.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {

        private int mLocalHandle;
        private int mType = TERMINATE_TYPE_FINISH;

        private ECTerminateTask(int handle) {
            mLocalHandle = handle;
        }

        @Override
        protected Void doInBackground(Integer... type) {
            // Only the first argument is read, and terminateConnection passes exactly one type.
            mType = type[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            int r = EasyCamApi.getInstance().logOut(mLocalHandle);
            Log.d("LinkBell", "logout complete, return = " + r + ", handle = " + mLocalHandle);

            return null;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Void avoid) {
            // Runs on the main thread after logout completes. Only TERMINATE_TYPE_FINISH closes
            // the activity here.
            if (mType == TERMINATE_TYPE_FINISH) {
                finish();
            }
        }
    }
}
