/*
 * Runs a remote debugging screen for one peer device. It connects by UID, reads and changes the
 * device's log level, save-log flag and RTMP push URL, lists the device's log files, and downloads
 * a chosen log into the app cache so it can be passed to a share chooser. onResume opens the
 * connection. A successful connect result sends a debug-info get, and that get's success sends the
 * log-list and RTMP-info gets and fills the widgets. Every command carries mHandle, which stays -1
 * while no connection is held and is checked against each connect result. Download chunks are
 * matched to a session number before they are written, and onDestroy queues a background logout of
 * the current handle.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDebugInfoGetCommand;
import com.rallaria.easycamsdk.ECDebugInfoParam;
import com.rallaria.easycamsdk.ECDebugInfoSetCommand;
import com.rallaria.easycamsdk.ECGetRemoteLogListCommand;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECRemoteLogListParam;
import com.rallaria.easycamsdk.ECRtmpInfoParam;
import com.rallaria.easycamsdk.ECRtmpPushInfoGetCommand;
import com.rallaria.easycamsdk.ECRtmpPushInfoSetCommand;
import com.rallaria.easycamsdk.ECStartFileDownloadCommand;
import com.rallaria.easycamsdk.ECStartFileDownloadParam;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class DebugActivity extends SwipeBackBaseActivity {
    /**
     * These terminate types are passed to ECTerminateTask. Only TERMINATE_TYPE_FINISH makes the
     * task finish the screen after logout, and both callers here pass TERMINATE_TYPE_FAIL.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;

    private Toolbar mToolbar;
    private ProgressDialog mConnectDialog;
    private EasyCamPeerConnector mECPeerConnector;
    private DevListDatabaseHelper mDBHelper;
    private String mUid;
    private Spinner mLogLevelSpinner;
    private Switch mSaveLogSwitch;
    private ListView mRemoteLogListView;
    private int mDevType;
    /**
     * The debug-info get and every debug-info set share this one parameter object. The spinner and
     * switch listeners each change one field and resend the whole object, so the other field goes
     * out with whatever value it holds at that moment.
     */
    private ECDebugInfoParam mDebugInfoParam;
    private EditText mEtRtmpPushUrl;
    private Button mBtnRtmpPushUrlSave;
    /**
     * Current connection handle, where -1 means none. onResume connects only while it is negative,
     * terminateConnection resets it to -1, and onConnectResult drops any result whose handle does
     * not match it.
     */
    private int mHandle = -1;

    /**
     * The adapter shares this backing list by reference. The log-list command clears and refills
     * it, then notifies the adapter.
     */
    private List<RemoteLogListItemInfo> mRemoteLogList = new ArrayList<>();
    private RemoteLogListAdapter mAdapter;

    /**
     * A single callback instance, registered with EasyCamApi again on each share click.
     */
    private FileDownloadDataCallback mFileDownloadDataCallback = new FileDownloadDataCallback();
    /**
     * Download state: the session number that incoming chunks must match, the size the device
     * reports, and the running total of bytes received. The total is reset for each new share
     * request.
     */
    private int mDownloadSessionNo = 0;
    private int mDownloadFileSize = 0;
    private int mTotalDownloadedSize = 0;
    /**
     * Output stream and target file for the current download. The start-download success sets
     * both, and the data callback closes the stream once the total reaches the reported size.
     */
    private FileOutputStream mLogFileOutputStream;
    private String mLogFileName;
    private File mLogFile;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        mToolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        mLogLevelSpinner = findViewById(R.id.sp_debug_log_level);
        mSaveLogSwitch = findViewById(R.id.sw_debug_save_log);
        mRemoteLogListView = findViewById(R.id.lv_remote_log_list);
        mEtRtmpPushUrl = findViewById(R.id.et_debug_rtmp_push_url);
        mBtnRtmpPushUrlSave = findViewById(R.id.btn_debug_rtmp_save);
        mToolbar.setTitle("");
        toolbarTitle.setText("Remote debug");
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        // One progress dialog is reused for connecting, downloading and saving. Each path sets its
        // own message before showing it and dismisses it on success, on failure or when a send
        // fails.
        mConnectDialog = new ProgressDialog(this);

        // The password is not passed in; onResume looks it up in the local device database using
        // this UID.
        mUid = getIntent().getStringExtra("UID");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);

        mDBHelper = new DevListDatabaseHelper(this);
        mECPeerConnector = new EasyCamPeerConnector();
        mDebugInfoParam = new ECDebugInfoParam();

        final List<String> spinnerData = new ArrayList<>();
        spinnerData.add("NONE");
        spinnerData.add("ERROR");
        spinnerData.add("WARNING");
        spinnerData.add("DEBUG");
        spinnerData.add("ALL");

        // Spinner positions 0 to 4 are the levels NONE through ALL, so a position and its log
        // level number are the same.
        ArrayAdapter spinnerAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, spinnerData);
        mLogLevelSpinner.setAdapter(spinnerAdapter);
        mLogLevelSpinner.setSelection(0, false);
        mLogLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each position sets the same number as the level; for example, choosing DEBUG
                // (position 3) sets level 3. The whole param is then sent with the current handle.
                if (position == 0) {
                    mDebugInfoParam.setLogLevel(0);
                } else if (position == 1) {
                    mDebugInfoParam.setLogLevel(1);
                } else if (position == 2) {
                    mDebugInfoParam.setLogLevel(2);
                } else if (position == 3) {
                    mDebugInfoParam.setLogLevel(3);
                } else if (position == 4) {
                    mDebugInfoParam.setLogLevel(4);
                }
                EasyCamDebugInfoSetCommand command = new EasyCamDebugInfoSetCommand(mHandle, mDebugInfoParam);
                // A negative return from send means the command was not sent. The set-fail dialog
                // then closes the screen when its button is pressed.
                if (ECCommander.getInstance().send(command) < 0) {
                    mConnectDialog.dismiss();
                    showSetParamFailDialog();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mSaveLogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked maps to 1 and unchecked to 0, the same encoding the get-command success
                // reads back when it sets the switch.
                if (isChecked) {
                    mDebugInfoParam.setSaveLog(1);
                } else {
                    mDebugInfoParam.setSaveLog(0);
                }
                EasyCamDebugInfoSetCommand command = new EasyCamDebugInfoSetCommand(mHandle, mDebugInfoParam);
                if (ECCommander.getInstance().send(command) < 0) {
                    mConnectDialog.dismiss();
                    showSetParamFailDialog();
                }
            }
        });

        mAdapter = new RemoteLogListAdapter(this, mRemoteLogList, new OnItemButtonClickListener() {
            @Override
            public void onShareButtonClick(int pos) {
                // The device-side folder is built as "/sd/", then either the product name from the
                // debug info or, if none was reported, a fixed folder chosen by device type (types
                // 0, 11 and 12 get one name, all others the other), then the UID and "log/". With
                // a null product name, type 11 and UID U, the result is "/sd/<folder>/U/log/".
                String devicePath = "/sd/";
                if (mDebugInfoParam.getProductName() == null) {
                    if (mDevType == 0 || mDevType == 11 || mDevType == 12) {
                        devicePath = devicePath + "LinkCam" + "/";
                    } else {
                        devicePath = devicePath + "LinkBell" + "/";
                    }
                }else {
                    devicePath=devicePath+ mDebugInfoParam.getProductName()+"/";
                }
                String deviceDirectory = devicePath + mUid;
                deviceDirectory = deviceDirectory + "/log/";
                String fileName = mRemoteLogList.get(pos).mLogFileName;
                mConnectDialog.setMessage(getString(R.string.remote_sd_card_share_record_downloading));
                mConnectDialog.show();
                // The data callback is registered before the start command is sent, so chunks for
                // the new session reach FileDownloadDataCallback.
                EasyCamApi.getInstance().setFileDownloadDataCallback(mFileDownloadDataCallback);
                ECStartFileDownloadParam param = new ECStartFileDownloadParam();
                param.setDirName(deviceDirectory);
                param.setFileName(fileName);
                EasyCamStartFileDownloadCommand command = new EasyCamStartFileDownloadCommand(mHandle, param);
                // The returned number identifies the download session; receiveData writes only
                // chunks whose session number equals it.
                int sessionNo = ECCommander.getInstance().send(command);
                if (sessionNo < 0) {
                    mConnectDialog.dismiss();
                    showShareRecordFailDlg(getString(R.string.remote_sd_card_share_record_fail_msg_download_fail));
                }
                mDownloadSessionNo = sessionNo;
                // The total restarts at zero so a previous download's count cannot reach the new
                // file's size early.
                mTotalDownloadedSize = 0;
            }
        });
        mRemoteLogListView.setAdapter(mAdapter);

        mBtnRtmpPushUrlSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whatever text is in the field, including an empty string, is sent as the push
                // URL. The progress dialog stays up until the set command reports back or the send
                // fails.
                if (mEtRtmpPushUrl.getText() != null) {
                    String pushUrl = mEtRtmpPushUrl.getText().toString();
                    ECRtmpInfoParam ecRtmpInfoParam = new ECRtmpInfoParam();
                    ecRtmpInfoParam.setPushUrl(pushUrl);
                    mConnectDialog.setMessage(getString(R.string.remote_sd_card_share_record_downloading));
                    mConnectDialog.show();
                    EasyCamRtmpPushInfoSetCommand command = new EasyCamRtmpPushInfoSetCommand(mHandle, ecRtmpInfoParam);
                    if (ECCommander.getInstance().send(command) < 0) {
                        mConnectDialog.dismiss();
                    }
                }
            }
        });
    }

    private void showShareRecordFailDlg(String msg) {
        // Skipped while the activity is finishing, so no dialog opens over a closing screen.
        if (!isFinishing()) {
            new CustomAlertDialog.Builder(DebugActivity.this)
                    .setTitle("Share file fail")
                    .setMessage(msg)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The password stays null when there is no UID or the lookup throws, and the connector is
        // still started with it.
        String password = null;
        if (mUid != null) {
            Cursor cursor = null;
            try {
                // The first row for the UID is read and its column at index 5 becomes the
                // password. Any exception, such as one from an empty cursor, leaves the password
                // null.
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();
                password = cursor.getString(5);
            }catch (Exception e){
                e.printStackTrace();
            }
            if(cursor!=null){
                cursor.close();
            }
        }

        // A connection is started only when the handle is negative, so returning to the screen
        // while connected does not open a second one.
        if (mHandle < 0) {
            mHandle = mECPeerConnector.start(mUid, password);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Logout runs on a background task. TERMINATE_TYPE_FAIL means that task does not call
        // finish once the logout is done.
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar back arrow closes the screen, and the call still goes on to the
            // superclass.
            case android.R.id.home: {
                finish();
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shown when reading values from the device fails; pressing OK also finishes the activity.
     */
    private void showGetParamFailDialog() {
        if (!isFinishing()) {
            new CustomAlertDialog.Builder(DebugActivity.this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.doorbell_setting_get_param_fail))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }).create().show();
        }
    }

    /**
     * Shown when a set command or a follow-up send fails; pressing OK also finishes the activity.
     */
    private void showSetParamFailDialog() {
        new CustomAlertDialog.Builder(DebugActivity.this)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.doorbell_setting_set_param_fail))
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }).create().show();
    }

    /**
     * 获取文件格式
     */
    private static String getMimeType(String path) {
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        String mimeType = "*/*";
        if (path != null) {
            try {
                retr.setDataSource(path);
                mimeType = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            } catch (RuntimeException ex) {
                // Do nothing
            }
        }
        return mimeType;
    }

    /**
     * The task captures the old handle before mHandle is reset, so the logout targets the
     * connection that was open while later starts see no handle. Each call creates a new cached
     * pool to run its one task.
     */
    private synchronized void terminateConnection(final boolean needStartHomeActivity, int terminateType) {
        ECTerminateTask task = new ECTerminateTask(mHandle);
        task.executeOnExecutor(Executors.newCachedThreadPool(), terminateType);
        mHandle = -1;
    }

    private class EasyCamRtmpPushInfoSetCommand extends ECRtmpPushInfoSetCommand {
        EasyCamRtmpPushInfoSetCommand(int handle, ECRtmpInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECRtmpPushInfoSetCommand command, ECRtmpInfoParam param) {
            Log.d("LinkBell", "EasyCamRtmpPushInfoSetCommand onCommandSuccess");
            // Skipped while finishing; otherwise this closes the progress dialog opened by the
            // save button.
            if (!isFinishing()) {
                mConnectDialog.dismiss();
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "EasyCamRtmpPushInfoSetCommand onCommandFail, errorCode:" + errorCode);
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                showSetParamFailDialog();
            }
        }
    }

    private class EasyCamRtmpPushInfoGetCommand extends ECRtmpPushInfoGetCommand {
        EasyCamRtmpPushInfoGetCommand(int handle, ECRtmpInfoParam param) {
            super(handle, param);
        }

        /**
         * Fills the URL field with the push URL the device reports. This get is sent after the
         * debug-info get succeeds.
         */
        @Override
        protected void onCommandSuccess(ECRtmpPushInfoGetCommand command, ECRtmpInfoParam param) {
            Log.d("LinkBell", "EasyCamRtmpPushInfoSetCommand onCommandSuccess");
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                mEtRtmpPushUrl.setText(param.getPushUrl());
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "EasyCamRtmpPushInfoSetCommand onCommandFail, errorCode:" + errorCode);
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                showSetParamFailDialog();
            }
        }
    }

    /**
     * Adapter over the shared log list. Each row shows a file name and a share button that reports
     * the row's position to the listener.
     */
    public class RemoteLogListAdapter extends BaseAdapter {
        private Context context;
        private List<RemoteLogListItemInfo> logItems;
        private OnItemButtonClickListener mOnButtonClickListener;

        RemoteLogListAdapter(Context context, List<RemoteLogListItemInfo> logItems, OnItemButtonClickListener listener) {
            this.context = context;
            this.logItems = logItems;
            this.mOnButtonClickListener = listener;
        }

        @Override
        public int getCount() {
            return logItems.size();
        }

        @Override
        public Object getItem(int position) {
            return logItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Uses the view-holder pattern: new rows are inflated and given one click listener, and
         * recycled rows take their holder back from the view tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.remote_log_list_item, null);
                viewHolder.logName = convertView.findViewById(R.id.tv_remote_log_list_name);
                viewHolder.shareButton = convertView.findViewById(R.id.btn_remote_log_list_share);
                // The position is read from the button tag at click time rather than captured
                // here, because a recycled row may by then show a different position.
                viewHolder.shareButton.setOnClickListener((View v) -> {
                    if (mOnButtonClickListener != null) {
                        mOnButtonClickListener.onShareButtonClick((int) v.getTag());
                    }
                });
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The tag is refreshed on every bind so it always holds the row's current position;
            // for example, a view first built for row 0 and reused for row 7 reports 7.
            viewHolder.shareButton.setTag(position);
            viewHolder.logName.setText(logItems.get(position).mLogFileName);
            return convertView;
        }

        class ViewHolder {
            TextView logName;
            ImageButton shareButton;
        }
    }

    public interface OnItemButtonClickListener {
        void onShareButtonClick(int pos);
    }

    private class EasyCamGetRemoteLogListCommand extends ECGetRemoteLogListCommand {
        private EasyCamGetRemoteLogListCommand(int handle, ECRemoteLogListParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECGetRemoteLogListCommand command, ECRemoteLogListParam param) {
            Log.d("LinkBell", "ECGetRemoteLogListCommand success");
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                // Only result 0 replaces the list. Any other result just closes the dialog and
                // leaves the old entries.
                if(param.getResult()==0) {
                    List<String> logList = param.getLogList();
                    mRemoteLogList.clear();
                    // Each returned file name becomes one row, in the same order.
                    for (String s : logList) {
                        mRemoteLogList.add(new RemoteLogListItemInfo(s));
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                showGetParamFailDialog();
            }
        }
    }

    public class RemoteLogListItemInfo {
        String mLogFileName;

        RemoteLogListItemInfo(String fileName) {
            mLogFileName = fileName;
        }
    }

    private class EasyCamDebugInfoGetCommand extends ECDebugInfoGetCommand {
        private EasyCamDebugInfoGetCommand(int handle, ECDebugInfoParam param) {
            super(handle, param);
        }

        /**
         * First step after connecting. On success it requests the log list and then the RTMP push
         * info; the RTMP send result is not checked.
         */
        @Override
        protected void onCommandSuccess(ECDebugInfoGetCommand command, ECDebugInfoParam param) {
            Log.d("LinkBell", "ECDebugInfoParam onCommandSuccess");
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                EasyCamGetRemoteLogListCommand remoteLogListCommand = new EasyCamGetRemoteLogListCommand(mHandle, new ECRemoteLogListParam());
                if (ECCommander.getInstance().send(remoteLogListCommand) < 0) {
                    mConnectDialog.dismiss();
                    showSetParamFailDialog();
                }
                ECCommander.getInstance().send(new EasyCamRtmpPushInfoGetCommand(mHandle, new ECRtmpInfoParam()));

                // The reported level is used directly as the spinner position, which works because
                // positions 0 to 4 equal levels 0 to 4. If it differs from the current selection,
                // the spinner listener runs and sends a set command.
                mLogLevelSpinner.setSelection(param.getLogLevel());

                // Only 1 counts as on; any other value unchecks the switch. A change in checked
                // state runs the switch listener, which sends a set command.
                if (param.getSaveLog() == 1) {
                    mSaveLogSwitch.setChecked(true);
                } else {
                    mSaveLogSwitch.setChecked(false);
                }
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "ECDebugInfoParam onCommandFail, errorCode:" + errorCode);
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                showGetParamFailDialog();
            }
        }
    }

    private class EasyCamDebugInfoSetCommand extends ECDebugInfoSetCommand {
        EasyCamDebugInfoSetCommand(int handle, ECDebugInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECDebugInfoSetCommand command, ECDebugInfoParam param) {
            Log.d("LinkBell", "EasyCamDebugInfoSetCommand onCommandSuccess");
            if (!isFinishing()) {
                mConnectDialog.dismiss();
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "EasyCamDebugInfoSetCommand onCommandFail, errorCode:" + errorCode);
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                showSetParamFailDialog();
            }
        }
    }

    /**
     * Wraps ECPeerConnector and keeps the last UID and password so retry can start again with
     * them.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
        private String mUid;
        private String mPassword;
        static final int CONNECT_TIMEOUT = 30000;

        public int start(String UID, String P2PPassword) {
            Log.d("LinkBell", "Start connect to peer:" + UID);
            mUid = UID;
            mPassword = P2PPassword;
            // The broadcast address from BroastAddr and the 30-second timeout are passed along
            // with the other fixed arguments. The return value becomes the new handle.
            return super.start(7, UID, P2PPassword, BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return start(mUid, mPassword);
        }

        /**
         * Maps the error code to a message: an exceeded connection limit gives no extra text, and
         * unlisted codes give the unknown-reason text. It then drops the failed connection and
         * asks whether to retry or cancel.
         */
        private void onConnectFail(int errorCode, String UID) {
            String errorMsg = "";
            switch (errorCode) {
                case ECPeerConnector.LOGIN_RESULT_TIMEOUT:
                    errorMsg = getString(R.string.Timeout);
                    break;
                case ECPeerConnector.LOGIN_RESULT_FAIL_UNKOWN:
                    errorMsg = getString(R.string.Unknown_Reason);
                    break;
                case ECPeerConnector.LOGIN_RESULT_RESULT_FORMAT_ERROR:
                    errorMsg = getString(R.string.Unknown_Reason);
                    break;
                case ECPeerConnector.LOGIN_RESULT_EXCEED_MAX_CONNECTION:
                    errorMsg = "";
                    break;
                case ECPeerConnector.LOGIN_RESULT_AUTH_FAIL:
                    errorMsg = getString(R.string.Unauthorized);
                    break;
                case ECPeerConnector.LOGIN_RESULT_CONNECT_FAIL:
                    errorMsg = getString(R.string.Camera_Offline);
                    break;
                default:
                    errorMsg = getString(R.string.Unknown_Reason);
                    break;
            }
            Log.d("LinkBell", "Connect fail:" + errorMsg);
            // Logs out the failed handle and resets mHandle to -1 before the dialog offers a
            // retry.
            terminateConnection(true, TERMINATE_TYPE_FAIL);
            if (!isFinishing()) {
                new AlertDialog.Builder(DebugActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.Unfortunately).setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")\n" + errorMsg).setCancelable(false).setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                        // Retry stores the new handle so that its connect result passes the handle
                        // check in onConnectResult.
                        mHandle = mECPeerConnector.retry();
                    }
                }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                        finish();
                    }
                }).show();
            }
        }

        /**
         * Called when a connection attempt begins. The dialog can be cancelled with back but not
         * by touching outside it, and cancelling closes the screen.
         */
        @Override
        protected void onPreparedConnection(int localHandle, String UID) {
            if (!isFinishing()) {
                mConnectDialog.setMessage(getString(R.string.ConnectingDot3));
                mConnectDialog.setCancelable(true);
                mConnectDialog.setCanceledOnTouchOutside(false);
                mConnectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                mConnectDialog.show();
            }
        }

        @Override
        protected void onConnectResult(int localHandle, String UID, int token, int isCharging, int battery, int errorCode) {
            if (!isFinishing()) {
                // A result for any handle other than the current one belongs to an earlier
                // attempt, such as one replaced by retry, and is ignored.
                if (mHandle != localHandle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }

                if (errorCode == 0) {
                    mHandle = localHandle;
                    // The shared param goes to the get command, and the rest of the setup
                    // continues from that command's success.
                    EasyCamDebugInfoGetCommand command = new EasyCamDebugInfoGetCommand(mHandle, mDebugInfoParam);
                    if (ECCommander.getInstance().send(command) < 0) {
                        mConnectDialog.dismiss();
                        showGetParamFailDialog();
                    }
                } else {
                    mConnectDialog.dismiss();
                    onConnectFail(errorCode, UID);
                }
            }
        }

        @Override
        protected void onConnectCancelled(String UID, boolean isTimeout) {
            if (!isFinishing()) {
                mConnectDialog.dismiss();
            }
            // A cancel that did not time out just closes the screen. A timeout goes through the
            // failure dialog with code -1.
            if (!isTimeout) {
                finish();
            } else {
                onConnectFail(-1, UID);
            }
        }
    }

    /**
     * Logs out one handle on a worker thread. The terminate type arrives as the first execute
     * argument and decides in onPostExecute whether to finish.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mLocalHandle;
        private int mType = TERMINATE_TYPE_FINISH;

        private ECTerminateTask(int localHandle) {
            mLocalHandle = localHandle;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // mType stays TERMINATE_TYPE_FINISH unless this argument overrides it, and
            // terminateConnection always passes one.
            mType = params[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            int result = EasyCamApi.getInstance().logOut(mLocalHandle);
            Log.d("LinkBell", "logout complete, return = " + result + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (mType == TERMINATE_TYPE_FINISH) {
                finish();
            }
        }
    }

    private class EasyCamStartFileDownloadCommand extends ECStartFileDownloadCommand {
        EasyCamStartFileDownloadCommand(int handle, ECStartFileDownloadParam param) {
            super(handle, param);
        }

        /**
         * For result 0, the local file is the cache directory plus the file name the device
         * reports. The name is refused if its canonical path falls outside that directory, for
         * example a name containing "../". Any other result shows the failure dialog.
         */
        @Override
        protected void onCommandSuccess(ECStartFileDownloadCommand command, ECStartFileDownloadParam param) {
            if (!isFinishing()) {
                if (param.getResult() == 0) {
                    String cacheDir = Paths.getCacheDirectory(getBaseContext(), 4);
                    mLogFileName = cacheDir + param.getFileName();
                    if (!isInsideDirectory(new File(cacheDir), new File(mLogFileName))) {
                        mLogFile = null;
                        // Setting the session number to -1 means chunks from the started session
                        // no longer match, so receiveData drops them.
                        mLogFileOutputStream = null;
                        mDownloadSessionNo = -1;
                        mConnectDialog.dismiss();
                        showShareRecordFailDlg("Can not download file");
                        return;
                    }
                    try {
                        mLogFile = new File(mLogFileName);
                        if (!mLogFile.exists()) {
                            mLogFile.createNewFile();
                        }
                        // The stream is opened without append, so an existing file with the same
                        // name is overwritten from the start.
                        mLogFileOutputStream = new FileOutputStream(mLogFile, false);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Nothing can be written, so the download ends as for a refused name.
                        mDownloadSessionNo = -1;
                        mConnectDialog.dismiss();
                        showShareRecordFailDlg("Can not download file");
                        return;
                    }
                    // receiveData compares its running total against the size reported here.
                    mDownloadFileSize = param.getFileSize();
                    Log.d("LinkBell", "Start download file success, size:" + mDownloadFileSize);
                } else {
                    mConnectDialog.dismiss();
                    showShareRecordFailDlg("Can not download file");
                }
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                showShareRecordFailDlg("Can not download file");
            }
        }

        /**
         * Compares canonical paths after adding a trailing separator, so a sibling such as
         * "cache2" does not count as inside "cache". A path that cannot be resolved counts as
         * outside.
         */
        private boolean isInsideDirectory(File dir, File file) {
            try {
                String dirPath = dir.getCanonicalPath();
                String filePath = file.getCanonicalPath();
                String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
                return filePath.startsWith(prefix);
            } catch (IOException e) {
                return false;
            }
        }
    }

    private class FileDownloadDataCallback implements EasyCamApi.EasyCamFileDownloadDataCallback {

        @Override
        public void receiveData(int localHandle, byte[] data, int size, int sessionNo) {
            // Chunks from any other session are dropped, for example data still arriving from an
            // earlier download.
            if (mDownloadSessionNo == sessionNo) {
                Log.d("LinkBell", "FileDownloadDataCallback receiveData, len:" + size);
                // The total grows even when no stream is open, so the completion check still
                // reflects every byte received.
                mTotalDownloadedSize += size;
                if (mLogFileOutputStream != null) {
                    try {
                        mLogFileOutputStream.write(data, 0, size);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The share step runs only when the total equals the reported size exactly. For
                // example, a 3000-byte file arriving as 1024, 1024 and 952 bytes completes on the
                // third chunk.
                if (mTotalDownloadedSize == mDownloadFileSize) {
                    mConnectDialog.dismiss();
                    try {
                        mLogFileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Both the name and the file are set only after a successful start, so without
                    // them nothing is shared.
                    if (mLogFileName != null && mLogFile != null) {
                        String mimeType = getMimeType(mLogFile.getAbsolutePath());
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType(mimeType);
                        // NEW_TASK plus the read grant let the chosen app open the content URI
                        // that FileProvider builds under the "<package>.provider" authority.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        //add flag temp permission.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(DebugActivity.this,
                                getPackageName() + ".provider", mLogFile));
                        DebugActivity.this.startActivity(Intent.createChooser(intent, "Share log file"));
                    }
                }
            }
        }
    }
}
