/*
 * Lets the user change the password of a camera or station device, then brings the local device
 * database and push subscription in line with it. onResume reads the stored password for the UID
 * through DevListDatabaseHelper and opens a peer session, or, for types other than 14, may reuse a
 * handle passed in the intent. The session handle in mHandle is shared by the save button, both
 * connector callbacks and the logout task. Saving sends a change-password command on that handle.
 * A success that carries a new event channel moves the push subscription on a worker thread, whose
 * result reaches the main thread through MyHandler.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECChangePasswordCommand;
import com.rallaria.easycamsdk.ECChangePasswordParam;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.ESchangePassswordCommand;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.Executors;

public class ChangePasswordActivity extends SwipeBackBaseActivity {

    private TextView mToolbarTitle;
    private EditText mEditOldPassword;
    private EditText mEditNewPassword;
    private EditText mEditConfirmPassword;
    private Button mBtnSave;
    private Toolbar mToolbar;
    /**
     * Shared by the connection and command phases: the connectors make it cancelable with a
     * finish-on-cancel listener, while the save button sets it back to non-cancelable before
     * sending.
     */
    private LoadingDialog mLoadingDialog;

    private CustomAlertDialog mCustomAlertDialog;
    /**
     * Kept so onResume can dismiss a connect-failure dialog that was left showing before the
     * activity stopped.
     */
    private AlertDialog mConnectFailDialog;

    /**
     * Message codes for myHandler, posted by the subscription worker threads after a password
     * change.
     */
    private final int MSG_ID_SUBSCRIBE_MESSAGE_SUCCESS = 0;
    private final int MSG_ID_SUBSCRIBE_MESSAGE_FAIL = 1;

    /**
     * Session handle of the current peer connection, where -1 means none. It starts from the
     * intent's Link_Handler extra, is replaced by each connector start or retry, and is reset to
     * -1 when a logout is queued.
     */
    private int mHandle = -1;
    private String mUid;

    private DevListDatabaseHelper mDBHelper;
    /**
     * Value 14 selects StationPeerConnector, StationChangePasswordCommand and logoutStation. Any
     * other value selects the EasyCam counterparts, and only one of the two connector fields below
     * is created.
     */
    private int mDevType;
    private EasyCamPeerConnector mECPeerConnector;
    private StationPeerConnector mStationPeerConnector;

    /**
     * Passed to ECTerminateTask; only TERMINATE_TYPE_FINISH makes the task finish the activity
     * after logout.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;
    private static final int TERMINATE_TYPE_RECONNECT = 3;
    /**
     * Set by onChangePasswordSuccess and written as the password column by
     * saveNotificationSubcribeStatus, so the row holds the device's new password even before
     * resubscribing succeeds.
     */
    private String mNewPassword;
    /**
     * Event channel returned with a successful change; -1 means no resubscription is done.
     */
    private int mNewEventChannel;
    /**
     * Shared by both password watchers, so it holds the verdict for whichever field was edited
     * last. It starts true, and empty fields are rejected before it is read.
     */
    private boolean mIsPasswordValid = true;

    private MyHandler myHandler = new MyHandler(this);

    /**
     * Holds the activity weakly so queued messages don't keep a finished activity alive. It is
     * created on the main thread during field initialisation, so handleMessage runs there even
     * when worker threads post.
     */
    private static class MyHandler extends Handler {
        private WeakReference<ChangePasswordActivity> reference;

        private MyHandler(ChangePasswordActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ChangePasswordActivity activity = reference.get();
            if (activity != null) {
                activity.handleMsg(msg);
            }

        }
    }

    /**
     * Both cases check isFinishing first so nothing is shown on a closing activity. Success closes
     * the screen. Failure passes on the token and device name the worker already read, so the
     * retry dialog can subscribe again without another query.
     */
    private void handleMsg(Message msg){
        switch (msg.what){
            case MSG_ID_SUBSCRIBE_MESSAGE_SUCCESS:
                if(!isFinishing()) {
                    mLoadingDialog.toDismiss();
                    Toast.makeText(this, getString(R.string.doorbell_setting_change_password_success), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case MSG_ID_SUBSCRIBE_MESSAGE_FAIL:
                if(!isFinishing()){
                    mLoadingDialog.toDismiss();
                    Bundle bundle = msg.getData();
                    String msgToken = bundle.getString("finalMsgToken");
                    String devName = bundle.getString("finalDevName");
                    showSubscribleFailedDialog(msgToken, devName);
                }
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        ImmersionBarUtil.setTopBar(this, R.id.change_password_top_view);
        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mEditOldPassword = findViewById(R.id.et_change_password_old_pwd);
        mEditNewPassword = findViewById(R.id.et_change_password_new_pwd);
        mEditConfirmPassword = findViewById(R.id.et_change_password_new_pwd_confirm);
        mBtnSave = findViewById(R.id.btn_change_password_save);
        mToolbar.setTitle("");
        mToolbarTitle.setText(R.string.doorbell_setting_change_password);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        mEditNewPassword.addTextChangedListener(new DevPasswordTextWatcher(mEditNewPassword));
        mEditConfirmPassword.addTextChangedListener(new DevPasswordTextWatcher(mEditConfirmPassword));

        // add for RTL language
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            mEditOldPassword.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            mEditNewPassword.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            mEditConfirmPassword.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        }

        // Without this extra, mHandle stays -1 and onResume opens a new connection.
        mHandle = getIntent().getIntExtra("Link_Handler", -1);

        mLoadingDialog = new LoadingDialog.Builder(this).setCancelable(false).create();
        mDBHelper = new DevListDatabaseHelper(this);
        // UID keys both the database row and the connection; if it is absent, onResume skips the
        // lookup and starts the connector with null uid and password.
        mUid = getIntent().getStringExtra("UID");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        if (mDevType == 14) {
            mStationPeerConnector = new StationPeerConnector();
        } else {
            mECPeerConnector = new EasyCamPeerConnector();
        }

        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in this order: any empty field, then the watcher flag, then equality
                // of new and confirm. Example: with new and confirm both "abc" and old empty, the
                // empty-field toast appears and the later checks are never reached.
                String oldPassword = mEditOldPassword.getText().toString();
                String newPassword = mEditNewPassword.getText().toString();
                String cofirmPassword = mEditConfirmPassword.getText().toString();
                if (oldPassword.isEmpty() || newPassword.isEmpty() || cofirmPassword.isEmpty()){
                    Toast.makeText(ChangePasswordActivity.this, getString(R.string.add_device_step2_3_user_pass_cannot_empty), Toast.LENGTH_SHORT).show();
                } else {

                    if (!mIsPasswordValid) {
                        Toast.makeText(ChangePasswordActivity.this, getString(R.string.add_device_step2_3_password_check_fail_prompt), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (newPassword.equals(cofirmPassword)) {
                        // Set back to non-cancelable because a connector may have left it
                        // cancelable. The dialog stays up until a command callback or the send
                        // check below dismisses it.
                        mLoadingDialog.setCancelable(false);
                        mLoadingDialog.toShow();
                        ECChangePasswordParam param = new ECChangePasswordParam();
                        param.setOldPassword(oldPassword);
                        param.setNewPassword(newPassword);

                        int rtn = -1;
                        if (mDevType == 14) {
                            StationChangePasswordCommand command = new StationChangePasswordCommand(mHandle, param);
                            rtn = ECCommander.getInstance().send(command);
                        } else {
                            EasyCamChangePasswordCommand command = new EasyCamChangePasswordCommand(mHandle, param);
                            rtn = ECCommander.getInstance().send(command);
                        }

                        // A negative return is treated as a send failure. The loading dialog is
                        // dismissed here, and the dialog shown ends the activity once OK is
                        // pressed.
                        if (rtn < 0){
                            mLoadingDialog.toDismiss();
                            showGetParamFailDialog();
                        }
                    } else {
                        Toast.makeText(ChangePasswordActivity.this, getString(R.string.doorbell_setting_confirm_password_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Used for send and command failures. It is non-cancelable, so the only way out is OK, which
     * finishes the activity.
     */
    private void showGetParamFailDialog(){
        if (!isFinishing()) {
            mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.doorbell_setting_get_param_fail))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            finish();
                        }
                    }).create();
            mCustomAlertDialog.setCancelable(false);
            mCustomAlertDialog.show();
        }
    }

    /**
     * Shown when the device answers with a non-zero change result. OK only dismisses it, leaving
     * the form open so the user can try again.
     */
    private void showChangePasswordFailDialog(){
        if (!isFinishing()) {
            mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.doorbell_setting_change_password_fail))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).create();
            mCustomAlertDialog.setCancelable(false);
            mCustomAlertDialog.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar back arrow is reported as android.R.id.home.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // pwd stays null if mUid is null or the row can't be read. A null cursor or an empty
        // result throws inside the try and is only logged.
        String pwd = null;
        if(mUid != null) {
            Cursor cursor = null;
            try {
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();
                // Column 5 of the device row is used as the connection password.
                pwd = cursor.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (cursor != null){
                cursor.close();
            }
        }

        // Dialogs left from before the stop are closed, since the connection below is either new
        // or reused.
        if (mCustomAlertDialog != null && mCustomAlertDialog.isShowing()){
            mCustomAlertDialog.dismiss();
        }

        if (mConnectFailDialog != null && mConnectFailDialog.isShowing()){
            mConnectFailDialog.dismiss();
        }

        // Device type 14 always starts a fresh station session. Other types start one only when no
        // handle is held, either because the intent had no extra or because onStop's logout reset
        // it. Otherwise the passed handle is used, and isKeepConnect stops onStop from logging it
        // out.
        if (mDevType == 14) {
            mHandle = mStationPeerConnector.start(mUid, pwd);
        } else if (mHandle < 0) {
            mHandle = mECPeerConnector.start(mUid, pwd);
        } else {
            isKeepConnect = true;
        }
    }

    /**
     * Set only in onResume when an existing handle is reused; while it is true, onStop leaves the
     * session open.
     */
    private boolean isKeepConnect = false;
    @Override
    protected void onStop() {
        // Logs out before super.onStop. mHandle is then -1, so the next onResume opens a new
        // connection.
        if (!isKeepConnect) {
            terminateConnection(true, TERMINATE_TYPE_FAIL);
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Nulled after closing. A worker thread that queries afterwards throws inside its try
        // block, and the error is only logged.
        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }
    }

    /**
     * The task captures the current handle before mHandle is cleared. Logout of the old session
     * therefore runs off the main thread, while a later connect can assign a new handle.
     */
    private synchronized void terminateConnection(boolean clearRemotePeers, int type) {
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), type);
        mHandle = -1;
    }

    /**
     * Maps the SDK login result to reason text and logs out the failed session. It then shows a
     * non-cancelable dialog reading Connect_Fail, the code in parentheses and the reason. Codes
     * that aren't listed get Unknown_Reason, and EXCEED_MAX_CONNECTION adds no reason text.
     */
    private void onConnectFail(int errorCode, String uid) {
        String reason;
        switch (errorCode) {
            case ECPeerConnector.LOGIN_RESULT_CONNECT_FAIL:
                reason = getString(R.string.Camera_Offline);
                break;
            case ECPeerConnector.LOGIN_RESULT_TIMEOUT:
                reason = getString(R.string.Timeout);
                break;
            case ECPeerConnector.LOGIN_RESULT_FAIL_UNKOWN:
            case ECPeerConnector.LOGIN_RESULT_RESULT_FORMAT_ERROR:
                reason = getString(R.string.Unknown_Reason);
                break;
            case ECPeerConnector.LOGIN_RESULT_AUTH_FAIL:
                reason = getString(R.string.Unauthorized);
                break;
            case ECPeerConnector.LOGIN_RESULT_EXCEED_MAX_CONNECTION:
                reason = "";
                break;
            default:
                reason = getString(R.string.Unknown_Reason);
                break;
        }
        Log.d("LinkBell", "Connect fail:" + reason);
        terminateConnection(true, TERMINATE_TYPE_FAIL);

        if(!isFinishing()) {
            mConnectFailDialog = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")\n" + reason)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Retry stores the new handle so the connector's stale-result check
                            // accepts its result. terminateConnection has already reset mHandle to
                            // -1.
                            if (mDevType == 14){
                                mHandle = mStationPeerConnector.retry();
                            } else {
                                mHandle = mECPeerConnector.retry();
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    }).create();
            mConnectFailDialog.show();
        }
    }

    /**
     * Logs out one session handle in the background; the type argument decides whether the
     * activity finishes afterwards.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mLocalHandle;
        private int mType = TERMINATE_TYPE_FINISH;

        private ECTerminateTask(int handle) {
            this.mLocalHandle = handle;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... integers) {
            // Only the first argument is read, and terminateConnection passes exactly one.
            mType = integers[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            int rtn;
            // mDevType is read from the activity at run time, choosing the station or EasyCam
            // logout to match the connector that opened the handle.
            if (mDevType == 14){
                rtn = EasyCamApi.getInstance().logoutStation(mLocalHandle);
            } else {
                rtn = EasyCamApi.getInstance().logOut(mLocalHandle);
            }
            Log.d("LinkBell", "logout complete, return = " + rtn + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // With TERMINATE_TYPE_FAIL, which both terminateConnection calls pass, the activity
            // stays open.
            if (mType == TERMINATE_TYPE_FINISH) {
                finish();
            }
        }
    }


    /**
     * Opens EasyCam peer sessions and routes their callbacks to the loading dialog, mHandle and
     * onConnectFail.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {

        static final int CONNECT_TIMEOUT = 30000;

        private String mUid;
        private String mPassword;

        /**
         * uid and password are kept so retry repeats the same request, and the caller stores the
         * returned handle as mHandle. The address argument comes from BroastAddr.getAddr, and
         * CONNECT_TIMEOUT is passed as the timeout argument.
         */
        public int start( String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mUid = uid;
            mPassword = password;
            return super.start(7, uid, password, BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
        }

        public int retry(){
            return start(mUid, mPassword);
        }

        @Override
        protected void onPreparedConnection(int handler, String uid) {
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });
            mLoadingDialog.toShow();
        }

        @Override
        protected void onConnectResult(int handler, String uid, int notificationToken, int isCharging, int battery, int errorCode) {
            if(!isFinishing()) {
                // A result for any handle other than mHandle belongs to an earlier start, such as
                // one replaced by retry or logged out by onStop. It is dropped without touching
                // the dialog.
                if (mHandle != handler) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }

                mLoadingDialog.toDismiss();
                if (errorCode == 0) {
                    mHandle = handler;
                } else {
                    onConnectFail(errorCode, uid);
                }
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean isTimeout) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }

            // A cancel without a timeout ends the activity. A timeout instead goes through
            // onConnectFail, whose dialog offers a retry.
            if (!isTimeout) {
                finish();
            } else {
                // A timeout is shown as code -1, the same text as an offline camera.
                onConnectFail(-1, uid);
            }
        }
    }

    /**
     * Same flow as EasyCamPeerConnector, but for device type 14, through ESPeerConnector; its
     * start passes an empty string as the third argument.
     */
    private class StationPeerConnector extends ESPeerConnector{

        static final int CONNECT_TIMEOUT = 30000;

        String mUid;
        String mPassword;

        public int start( String uid, String password) {
            Log.d("LinkBell", "Start station connect to peer:" + uid);
            mUid = uid;
            mPassword = password;
            return super.start(7, uid,"", password, CONNECT_TIMEOUT, 0, 0);
        }

        public int retry(){
            return start(mUid, mPassword);
        }


        @Override
        protected void onConnectResult(int handler, String uid, int notificationToken, int isCharging, int battery, int errorCode) {
            if(!isFinishing()) {
                // Same stale-handle filter as the EasyCam connector, so results from replaced
                // sessions are ignored.
                if (mHandle != handler) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }

                Log.d("LinkBell", "station connect success" + errorCode);

                mLoadingDialog.toDismiss();
                if (errorCode == 0) {
                    mHandle = handler;
                } else {
                    Log.d("LinkBell", "station errorCode:" + errorCode);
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
            } else {
                onConnectFail(-1, uid);
            }
        }

        @Override
        protected void onPreparedConnection(int handler, String uid) {
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });
            mLoadingDialog.toShow();
        }
    }


    /**
     * Reports the station device's answer. A change result of 0 goes to onChangePasswordSuccess
     * and any other value to the retryable failure dialog, while a command failure ends in
     * showGetParamFailDialog.
     */
    private class StationChangePasswordCommand extends ESchangePassswordCommand {

        public StationChangePasswordCommand(int sessionHandle, ECChangePasswordParam param) {
            super(sessionHandle, param);
        }

        @Override
        protected void onCommandSuccess(ESchangePassswordCommand cmd, ECChangePasswordParam info) {
            // Unlike the EasyCam command, this class calls the superclass callbacks before its own
            // handling.
            super.onCommandSuccess(cmd, info);
            if(info.getChangeResult() == 0) {
                onChangePasswordSuccess(info);
            }else {
                if (!isFinishing()) {
                    mLoadingDialog.toDismiss();
                }
                if (!isFinishing()) {
                    showChangePasswordFailDialog();
                }
            }

        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            mLoadingDialog.toDismiss();
            showGetParamFailDialog();
        }
    }

    /**
     * Same result handling as the station command, for all other device types, without calling the
     * superclass callbacks.
     */
    private class EasyCamChangePasswordCommand extends ECChangePasswordCommand {

        EasyCamChangePasswordCommand(int sessionHandle, ECChangePasswordParam param) {
            super(sessionHandle, param);
        }

        @Override
        protected void onCommandSuccess(ECChangePasswordCommand cmd, ECChangePasswordParam info) {
            if(info.getChangeResult() == 0) {
                onChangePasswordSuccess(info);
            }else {
                if (!isFinishing()) {
                    mLoadingDialog.toDismiss();
                }
                if (!isFinishing()) {
                    showChangePasswordFailDialog();
                }
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            mLoadingDialog.toDismiss();
            showGetParamFailDialog();
        }
    }

    /**
     * There are two paths once the device has accepted the password. With an event channel other
     * than -1, a worker thread moves the push subscription and posts the outcome to myHandler,
     * which dismisses the loading dialog. With -1, the row is rewritten on the calling thread and
     * the screen closes at once.
     */
    private void onChangePasswordSuccess(ECChangePasswordParam info){
        mNewPassword = info.getNewPassword();
        mNewEventChannel = info.getEventChannel();
        if (mNewEventChannel != -1) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The nulls and 0 remain if mUid is null or the row can't be read, and are
                    // passed on unchanged to unSubscribe and subscribeMessage.
                    String msgToken = null;
                    int eventChannel = 0;
                    String devName = null;
                    if (mUid != null) {
                        Cursor cursor = null;
                        try {
                            // Column 2 is the device name, 8 the current event channel (the column
                            // written as reserve2) and 9 the message token, all as they were
                            // before the change.
                            cursor = mDBHelper.query(mUid);
                            cursor.moveToFirst();
                            devName = cursor.getString(2);
                            eventChannel = cursor.getInt(8);
                            msgToken = cursor.getString(9);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    // The return value is ignored, so the steps below run even if unsubscribing
                    // the old channel fails.
                    EasyCamApi.getInstance().unSubscribe(mUid, AppConstants.getAppName(mUid), AppConstants.getPushArg(mUid), msgToken, eventChannel);

                    // The row is marked unsubscribed, still holding the old channel but already
                    // the new password the device now takes, before the new subscription is
                    // tried. A failed subscribe leaves it in that state.
                    saveNotificationSubcribeStatus(mUid, 0, eventChannel);

                    boolean isSubcribeSuc = false;
                    // Subscribes the new channel with the token and name read above. A return of 0
                    // counts as success; any other value takes the failure message below.
                    int setMessageRet = EasyCamApi.getInstance().subscribeMessage(mUid, AppConstants.getAppName(mUid), AppConstants.getPushArg(mUid), msgToken, devName, mNewEventChannel);
                    if (setMessageRet == 0) {
                        isSubcribeSuc = true;
                    }
                    if (isSubcribeSuc) {
                        Cursor cursor = null;
                        try {
                            cursor = mDBHelper.query(mUid);
                            cursor.moveToFirst();
                            // The row is rebuilt from its current columns, replacing password,
                            // notification (set to 1), reserve2 (the new channel) and
                            // subscriptionTime.
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("devType", cursor.getInt(1));
                            contentValues.put("devName", cursor.getString(2));
                            contentValues.put("uid", cursor.getString(3));
                            contentValues.put("userName", cursor.getString(4));
                            contentValues.put("password", info.getNewPassword());
                            contentValues.put("notification", 1);
                            contentValues.put("lockId", cursor.getString(7));
                            contentValues.put("reserve2", mNewEventChannel);
                            contentValues.put("msgToken", cursor.getString(9));
                            contentValues.put("reserve3", cursor.getInt(10));
                            contentValues.put("productName", cursor.getString(11));
                            contentValues.put("modelName", cursor.getString(12));
                            // pairedDevList, column 13, is copied only for station devices.
                            if (mDevType == 14) {
                                contentValues.put("pairedDevList", cursor.getString(13));
                            }
                            // subscriptionTime is stored as the current epoch milliseconds in
                            // string form.
                            contentValues.put("subscriptionTime", String.valueOf(System.currentTimeMillis()));
                            mDBHelper.update(contentValues, mUid);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    }


                    if (isSubcribeSuc) {
                        myHandler.sendEmptyMessage(MSG_ID_SUBSCRIBE_MESSAGE_SUCCESS);
                    } else {
                        // A failure carries msgToken and devName in the bundle so the retry dialog
                        // can reuse them.
                        Message msg = myHandler.obtainMessage();
                        msg.what = MSG_ID_SUBSCRIBE_MESSAGE_FAIL;
                        Bundle bundle = new Bundle();
                        bundle.putString("finalMsgToken", msgToken);
                        bundle.putString("finalDevName", devName);
                        msg.setData(bundle);
                        myHandler.sendMessage(msg);

                    }
                }
            }).start();
        } else {
            // No resubscription happens on this path. The row is rewritten with the new password
            // and notification 1, keeping the stored event channel from column 8, and no
            // subscriptionTime is put.
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }
            Cursor cursor = null;
            try {
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();
                ContentValues contentValues = new ContentValues();
                contentValues.put("devType", cursor.getInt(1));
                contentValues.put("devName", cursor.getString(2));
                contentValues.put("uid", cursor.getString(3));
                contentValues.put("userName", cursor.getString(4));
                contentValues.put("password", info.getNewPassword());
                contentValues.put("notification", 1);
                contentValues.put("lockId", cursor.getString(7));
                contentValues.put("reserve2", cursor.getInt(8));
                contentValues.put("msgToken", cursor.getString(9));
                contentValues.put("reserve3", cursor.getInt(10));
                contentValues.put("productName", cursor.getString(11));
                contentValues.put("modelName", cursor.getString(12));
                if (mDevType == 14) {
                    contentValues.put("pairedDevList", cursor.getString(13));
                }
                mDBHelper.update(contentValues, mUid);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                cursor.close();
            }
            // The toast is skipped on a closing activity, but finish is called either way.
            if(!isFinishing()) {
                Toast.makeText(this, getString(R.string.doorbell_setting_change_password_success), Toast.LENGTH_SHORT).show();
            }
            finish();

        }
    }

    /**
     * Non-cancelable, and shown only from handleMsg after a failed subscribe. Cancel just closes
     * it, leaving the activity open with the loading dialog already dismissed.
     */
    private void showSubscribleFailedDialog(final String msgToken, final String devName) {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(R.string.add_device_step3_subscribe_notification_fail_title);
        builder.setMessage(R.string.add_device_step3_subscribe_notification_fail_network_err_prompt);

        builder.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The retry reuses the new event channel together with the token and device name
                // read before the first attempt, without rereading the row.
                // It blocks on the network and the database, so it runs on its own thread like the
                // first attempt, and its result reaches the screen through myHandler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Success writes notification 1 and the new channel through
                        // saveNotificationSubcribeStatus, which, unlike the first attempt, puts no
                        // subscriptionTime. Failure posts the same data again, so this dialog can
                        // come back after every failed retry.
                        int setMessageRet = EasyCamApi.getInstance().subscribeMessage(mUid, AppConstants.getAppName(mUid), AppConstants.getPushArg(mUid), msgToken, devName, mNewEventChannel);
                        if (setMessageRet == 0) {
                            saveNotificationSubcribeStatus(mUid, 1, mNewEventChannel);
                            myHandler.sendEmptyMessage(MSG_ID_SUBSCRIBE_MESSAGE_SUCCESS);
                        } else {
                            Message msg = myHandler.obtainMessage();
                            msg.what = MSG_ID_SUBSCRIBE_MESSAGE_FAIL;
                            Bundle bundle = new Bundle();
                            bundle.putString("finalMsgToken", msgToken);
                            bundle.putString("finalDevName", devName);
                            msg.setData(bundle);
                            myHandler.sendMessage(msg);
                        }
                    }
                }).start();
            }
        });

        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        CustomAlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Writes notificationCode and eventChannel into the row for uid, with the device's new password
     * (mNewPassword), copying every other column from the current row. If the row is missing, the
     * exception is logged and nothing is written.
     */
    private void saveNotificationSubcribeStatus(String uid, int notificationCode, int eventChannel) {

        Log.d("LinkBell", "saveNotificationSubcribeStatus, uid:" + uid + ",status:" + notificationCode);

        Cursor cursor = null;
        try {
            // mDBHelper is null once onDestroy has run; that case also ends in the catch below.
            cursor = mDBHelper.query(uid);
            cursor.moveToFirst();

            ContentValues contentValues = new ContentValues();
            contentValues.put("devType", cursor.getInt(1));
            contentValues.put("devName", cursor.getString(2));
            contentValues.put("uid", cursor.getString(3));
            contentValues.put("userName", cursor.getString(4));
            contentValues.put("password", mNewPassword);
            contentValues.put("notification", notificationCode);
            contentValues.put("lockId", cursor.getString(7));
            contentValues.put("reserve2", eventChannel);
            contentValues.put("msgToken", cursor.getString(9));
            contentValues.put("reserve3", cursor.getInt(10));
            contentValues.put("productName", cursor.getString(11));
            contentValues.put("modelName", cursor.getString(12));
            if (mDevType == 14) {
                contentValues.put("pairedDevList", cursor.getString(13));
            }
            mDBHelper.update(contentValues, uid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    protected boolean isShowWhiteBar() {
        return false;
    }

    /**
     * Validates a password field on each change and records the verdict in mIsPasswordValid,
     * setting an error on the field when the check fails.
     */
    private class DevPasswordTextWatcher implements TextWatcher {

        // characters allowed in a device password
        String validPasswordChars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ@_~!#$%^&*,:;./\\[]{}<>|`+-=\"()?'";
        EditText mEdit;

        private DevPasswordTextWatcher(EditText edit) {
            mEdit = edit;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Lengths are UTF-16 char counts: 16 passes and 17 fails with the length error. A
            // length of 0 marks the entry invalid without setting an error.
            if (charSequence.length() > 16) {
                mIsPasswordValid = false;
                mEdit.setError(getString(R.string.add_device_step2_3_password_length_error_prompt));
            } else if (charSequence.length() > 0) {
                // getBytes uses the platform charset, UTF-8 on Android, so each ASCII character
                // maps to one byte equal to its code. A non-ASCII character gives bytes above 127,
                // which are negative as Java bytes and are never found by indexOf. Example:
                // "pass1" passes, while "pässe" fails at the first byte of "ä".
                byte[] bytes = charSequence.toString().getBytes();
                boolean isNoInvalidPaswordChar = true;

                for (byte c : bytes) {
                    if (validPasswordChars.indexOf(c) == -1) {
                        isNoInvalidPaswordChar = false;
                        break;
                    }
                }

                if (!isNoInvalidPaswordChar) {
                    // The error text lists the symbols accepted besides letters and digits.
                    mEdit.setError(getString(R.string.add_device_step2_3_password_format_error_prompt) + "\n" + "@_~!#$%^&*,:;./\\[]{}<>|`+-=\"()?'");
                    mIsPasswordValid = false;
                } else {
                    mIsPasswordValid = true;
                }

            } else {
                mIsPasswordValid = false;
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }
}
