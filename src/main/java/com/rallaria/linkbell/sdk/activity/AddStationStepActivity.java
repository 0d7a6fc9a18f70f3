/*
 * Adds a paired device through a base station in two logins. The first login asks the station to
 * start setup for the given serial, sets the device's name and type, then stops setup. The second
 * login, made with the device MAC that setup returned, reads the station's device list. Each
 * command's success callback sends the next one, and every outcome ends in a background logout
 * whose completion resets mLineId and, for the retry type, starts the next login. A 40 second
 * countdown thread posts ticks and a timeout to a handler that drives a circular progress view.
 * When the list contains the serial, the handler stops the countdown, animates to full and saves
 * the list JSON in the device's database row.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ESDevListParam;
import com.rallaria.easycamsdk.ESGetDevListCommand;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.ESSetPairedDevNameCommand;
import com.rallaria.easycamsdk.ESStartSetupDevCommand;
import com.rallaria.easycamsdk.ESStartSetupDevParam;
import com.rallaria.easycamsdk.ESStopSetupDevCommand;
import com.rallaria.easycamsdk.ESStopSetupDevParam;
import com.rallaria.easycamsdk.ESsetPairedDevNameParam;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.LinkBellSdk;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.CircleProgressView;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * 添加基站Step Activity
 */
public class AddStationStepActivity extends SwipeBackBaseActivity {
    /**
     * Message codes for MyHandler: a countdown tick, countdown expiry, and a confirmed device list
     * whose JSON travels in obj.
     */
    private final int MSG_ID_UPDATE_REMAIN_TIME = 0;
    private final int MSG_ID_TIMEOUT = 1;
    private final int MSG_ID_CONFIG_NETWORK_SUCCESS = 5;
    private final int MSG_ID_CONFIG_NETWORK_FAIL = 6;
    /**
     * -1 means no open line. The value comes from start(), is reset to -1 when a logout task
     * completes, and is compared with incoming connect results to drop ones from an earlier
     * attempt.
     */
    private int mLineId = -1;// station peer connection id
    /**
     * True from onStop until onResume; while it is set, timeout and auth-failure dialogs are
     * parked in DialogType instead of being shown.
     */
    private boolean isStoping;
    /**
     * True from the station accepting the setup command until it confirms the stop, so cancelling
     * during that window sends a stop command before logging out.
     */
    private boolean isStopSetup = false;
    private String mDevName = "";
    /**
     * Set once the device list confirms the serial; back and home then show a hint toast instead
     * of the cancel dialog.
     */
    private boolean isConnectSuccess = false;


    /**
     * Device MAC returned by the setup command. Empty means the next login runs setup; non-empty
     * means the next login reads the device list.
     */
    private String mMac = "";
    /**
     * Countdown tick in milliseconds, used both as the sleep length and as the amount subtracted
     * per tick.
     */
    private int time = 100;
    /**
     * Dialog deferred while the activity is stopped: -1 for none, otherwise a DIALOG_ID_ value
     * that onResume shows and then clears.
     */
    private int DialogType = -1;
    /**
     * Milliseconds left in the countdown; written by the timer thread and read by the handler on
     * the main thread.
     */
    private int mRemainMSecs = 0;
    /**
     * Loop flag for the timer thread; clearing it ends the loop after the current sleep.
     */
    private boolean mIsTimerThreadRun = false;
    private String mUID = "";
    private String mDevSN = "";
    /**
     * Paired device type sent to the station, mapped from the DEV_TYPE extra by
     * toChangeDeviceType; it stays 0 for an unmapped type.
     */
    private int mDevType;
    /**
     * Station password, taken from column 5 of the UID's database row in onCreate; it stays "" if
     * that lookup fails.
     */
    private String mPassword = "";
    private Thread mConnectThread;
    private TextView mTxConnectState;
    private Button mBtnFinish;
    private Toolbar mToolbar;
    private DevListDatabaseHelper mDBHelper;
    private StationPeerConnector mStationPeerConnector;
    /**
     * Whole seconds elapsed in the countdown; the success animation starts from this value.
     */
    private int mProgress;
    private CircleProgressView mCircleProgreeView;
    /**
     * Created during activity construction on the main thread, so messages from the timer thread
     * and from command callbacks are handled on the main thread.
     */
    private MyHandler mHandler = new MyHandler(this);

    /**
     * Outcome codes passed to ECTerminateTask to choose the follow-up after logout. FAIL and
     * SUCCESSED only reset the line id.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;
    private static final int TERMINATE_TYPE_RETRY = 3;
    private static final int TERMINATE_TYPE_SUCCESSED = 4;
    private static final int TERMINATE_TYPE_AUTH_FAIL = 5;
    /**
     * Ids of dialogs that can be deferred through DialogType.
     */
    private static final int DIALOG_ID_CONNECT_OUT = 1;
    private static final int DIALOG_ID_PASSWORD_ERROR = 2;

    /**
     * Outcome used once setup has stopped: log out, then log in again with the device MAC to read
     * the device list.
     */
    private static final int TERMINATE_TYPE_RETRY_STATION = 14;


    /**
     * Holds the activity only weakly so that queued messages do not keep it alive; every message
     * is forwarded to handleMsg.
     */
    private static class MyHandler extends Handler {
        private WeakReference<AddStationStepActivity> reference;

        public MyHandler(AddStationStepActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AddStationStepActivity activity = reference.get();
            activity.handleMsg(msg);
        }
    }

    /**
     * Runs on the main thread for countdown messages and for the confirmed-list message sent by
     * GetDevListCommand.
     */
    private void handleMsg(Message msg) {
        switch (msg.what) {
            case MSG_ID_UPDATE_REMAIN_TIME:
                // Example: with 25300 ms left, progress is (40000 - 25300) / 1000 = 14 and the
                // label reads "25 s".
                mProgress = (40000 - mRemainMSecs) / 1000;
                int remainSecs = mRemainMSecs / 1000;
                String strLabel = String.valueOf(remainSecs);
                strLabel += " s";
                if (mRemainMSecs / 1000 >= 0) {
                    mCircleProgreeView.setLabelText(strLabel);
                    mCircleProgreeView.setProgress(mProgress);
                }
                break;
            case MSG_ID_TIMEOUT:
                // By this point the timer thread has already left its loop after posting the
                // timeout, so the join returns at once.
                stopConnectTimer();
                isConnectSuccess = false;
                // While the activity is stopped the dialog is only recorded, and onResume shows
                // it.
                if (isStoping) {
                    DialogType = DIALOG_ID_CONNECT_OUT;
                } else {
                    showConnectOutTimeDialog();
                }
                break;
            case MSG_ID_CONFIG_NETWORK_SUCCESS:
                // Stopping the countdown first keeps late ticks from overwriting the label and
                // progress during the finish animation.
                stopConnectTimer();
                mCircleProgreeView.setShowTick(true);
                // The label shows the gap between the old and new values. A change that reports
                // equal values marks the end of the animation, and the finish button is then made
                // fully opaque and enabled.
                mCircleProgreeView.setOnChangeListener(new CircleProgressView.OnChangeListener() {
                    @Override
                    public void onProgressChanged(float oldProgressValue, float newProgressValue) {
                        float remainTimeSecs = newProgressValue - oldProgressValue;
                        int remainTimeSecsInt = (int) (remainTimeSecs);
                        mCircleProgreeView.setLabelText(remainTimeSecsInt + " s");
                        if (oldProgressValue == newProgressValue) {
                            mBtnFinish.getBackground().setAlpha(255);
                            mBtnFinish.setClickable(true);
                            mBtnFinish.setEnabled(true);
                        }
                    }
                });

                // Animates from the elapsed seconds (for example 14) up to the view's maximum over
                // 500 ms.
                mCircleProgreeView.showAnimation(mProgress, mCircleProgreeView.getMax(), 500);

                isConnectSuccess = true;
                String devListData = (String) msg.obj;
                Log.d("TAN", "DevList," + devListData);
                Cursor c = null;
                // Copies columns 1 to 12 of the existing row by position, adds pairedDevList with
                // the JSON, and rewrites the row for mUID, so the positions must match the table
                // layout. An empty cursor makes the getters throw, and that exception, like any
                // other here, is only printed.
                try {
                    c = mDBHelper.query(mUID);
                    c.moveToFirst();
                    ContentValues cv = new ContentValues();
                    cv.put("devType", c.getInt(1));
                    cv.put("devName", c.getString(2));
                    cv.put("uid", c.getString(3));
                    cv.put("userName", c.getString(4));
                    cv.put("password", c.getString(5));
                    cv.put("notification", c.getString(6));
                    cv.put("lockId", c.getString(7));
                    cv.put("reserve2", c.getString(8));
                    cv.put("msgToken", c.getString(9));
                    cv.put("reserve3", c.getInt(10));
                    cv.put("productName", c.getString(11));
                    cv.put("modelName", c.getString(12));
                    cv.put("pairedDevList", devListData);
                    mDBHelper.update(cv, mUID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The cursor is closed outside the try so it is released even when the update
                // throws.
                if (c != null) {
                    c.close();
                }
                mTxConnectState.setText(getString(R.string.Device_Connecting_finish));
                break;
            case MSG_ID_CONFIG_NETWORK_FAIL:
                break;
        }
    }

    /**
     * The timeout dialog uses the custom layout with the neutral button hidden, and it cannot be
     * dismissed without choosing cancel or retry. Nothing is shown if the activity is already
     * finishing.
     */
    private void showConnectOutTimeDialog() {
        if (isFinishing()) {
            return;
        }

        final Dialog dialog;
        AlertDialog.Builder builder;
        View view = LayoutInflater.from(this).inflate(R.layout.custom_alert_dialog, null);
        builder = new AlertDialog.Builder(this);
        builder.setView(view);
        dialog = builder.show();

        Button btnCancel = view.findViewById(R.id.cancel_btn);
        Button btnRetry = view.findViewById(R.id.confirm_btn);

        Button btn_neutral = view.findViewById(R.id.neutral_btn);
        btn_neutral.setVisibility(View.GONE);
        btnCancel.setText(getString(R.string.btn_cancel));
        // Cancel leaves the flow by opening the SDK's completion activity with CLEAR_TOP.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                //添加完成
                Class<?> cls = LinkBellSdk.getInstance().getDevAddCompleteActivityCls();
                Intent intent = new Intent(AddStationStepActivity.this, cls);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        btnRetry.setText(getString(R.string.btn_retry));
        // Retry starts a fresh first login and a new 40 second countdown, and dims and disables
        // the finish button again. toConnectStation only starts a login when the connector is idle
        // and no line is open.
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                toConnectStation();
                toConnect();
                mBtnFinish.getBackground().setAlpha(100);
                mBtnFinish.setClickable(false);
                mBtnFinish.setEnabled(false);
                mTxConnectState.setText(getString(R.string.Device_Connecting_title));
            }
        });
        TextView title = view.findViewById(R.id.title);
        TextView msg = view.findViewById(R.id.message);

        String reason = "";


        // Every timeout shows this same reason string.
        reason = getString(R.string.add_device_step2_2_wifi_setup_fail_reason_6);

        title.setText(R.string.add_device_step2_2_wifi_setup_fail_title);
        msg.setText(String.format(Locale.getDefault(),
                getString(R.string.add_device_step2_2_wifi_setup_fail_message), reason));

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    /**
     * Reads the UID, DEV_SN, DEV_NAME and DEV_TYPE extras, loads the password, sets up the
     * toolbar, and then starts the countdown and the first login.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_station);
        mDBHelper = new DevListDatabaseHelper(this);
        mToolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        // A missing DEV_TYPE defaults to 0, which toChangeDeviceType maps to 770.
        int type = getIntent().getIntExtra("DEV_TYPE", 0);
        mCircleProgreeView = findViewById(R.id.activity_add_station_Connect_CircleProgressView);
        mTxConnectState = findViewById(R.id.activity_add_station_Tx_connect_state);
        mBtnFinish = findViewById(R.id.activity_add_station_Btn_finish);
        // The finish button starts dimmed at alpha 100 of 255 and becomes fully opaque only when
        // the success animation ends.
        mBtnFinish.getBackground().setAlpha(100);
        mUID = getIntent().getStringExtra("UID");
        mDevSN = getIntent().getStringExtra("DEV_SN");
        mDevName = getIntent().getStringExtra("DEV_NAME");
        toChangeDeviceType(type);
        Cursor c = null;


        // The password lookup runs only when a UID was passed in. A missing row leaves mPassword
        // as "", and the exception is only printed.
        if (null != this.mUID) {
            try {
                c = mDBHelper.query(mUID);
                c.moveToFirst();
                mPassword = c.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (c != null) {
                c.close();
            }
        }

        mToolbar.setTitle("");
        // The toolbar title string depends on the configured OEM vendor.
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
            toolbarTitle.setText(R.string.add_device_step2_title_ylt);
        } else {
            toolbarTitle.setText(R.string.add_device_step2_title);
        }
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);
        // The countdown is started before the login so that it covers the whole process, including
        // the connect attempt.
        mStationPeerConnector = new StationPeerConnector();
        toConnect();
        toConnectStation();
        // Finish shows a success toast and returns to the completion activity. For device type 771
        // it also broadcasts the "action.show_solar_panel_installation" action.
        mBtnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(AddStationStepActivity.this, getString(R.string.add_device_step3_add_success), Toast.LENGTH_SHORT).show();
                Class<?> cls = LinkBellSdk.getInstance().getDevAddCompleteActivityCls();
                Intent intent = new Intent(AddStationStepActivity.this, cls);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                if (mDevType == 771){
                    Intent intent1 = new Intent();
                    intent1.setAction("action.show_solar_panel_installation");
                    sendBroadcast(intent1);
                }
            }
        });
    }

    // Maps the device type from the intent to the paired device type sent to the station
    private void toChangeDeviceType(int type) {
        // Example: type 11 becomes 771 and type 18 becomes 773; any other type leaves mDevType
        // unchanged.
        switch (type) {
            case 0:
                mDevType = 770;
                break;
            case 1:
                mDevType = 768;
                break;
            case 2:
                mDevType = 769;
                break;
            case 11:
                mDevType = 771;
                break;
            case 12:
                mDevType = 772;
                break;
            case 18:
                mDevType = 773;
                break;
            default:
                break;
        }
        Log.e("TAN", "转换设备类型type " + type + "mDevType" + mDevType);
    }

    /**
     * The countdown thread sleeps 100 ms per tick and posts an update each time, which gives 400
     * ticks over 40 s. When less than one tick remains, it posts a timeout and exits.
     */
    private void toConnect() {
        // This is 10 s longer than the 30 s connect timeout given to the peer connector.
        mRemainMSecs = 30 * 1000 + 10 * 1000;
        mIsTimerThreadRun = true;
        mConnectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mIsTimerThreadRun) {
                    try {
                        // An interrupt is only printed, and the tick is then processed as usual.
                        Thread.sleep(time);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Example: with 50 ms left, 50 < 100, so a timeout is posted instead of
                    // subtracting; mRemainMSecs therefore never goes below 0.
                    if (mRemainMSecs < time) {
                        mHandler.sendEmptyMessage(MSG_ID_TIMEOUT);
                        break;
                    } else {
                        mRemainMSecs -= time;
                        mHandler.sendEmptyMessage(MSG_ID_UPDATE_REMAIN_TIME);
                    }
                }
            }
        });
        mConnectThread.start();
    }


    /**
     * This is the first login. It passes an empty MAC so that the connect result starts setup, and
     * the guard prevents a second concurrent line.
     */
    private void toConnectStation() {
        if (!mStationPeerConnector.isConnecting() && mLineId < 0) {
            Log.d("LinkBell", "Start station connect to peer");
            // Clearing mMac makes a retry after a timeout begin again at the setup step.
            mMac = "";
            mLineId = mStationPeerConnector.start(mUID, mPassword, "");
        }
    }


    /**
     * Peer connector for the station. It remembers the MAC it was started with so the connect
     * result can choose between setup and reading the device list.
     */
    private class StationPeerConnector extends ESPeerConnector {
        final static int CONNECT_TIMEOUT = 1000 * 30;
        private String mUid;
        private String mPassword;
        private String mDevMac;

        public int start(String uid, String pwd, String devMac) {
            Log.d("LinkBell", "Start station connect to peer:" + uid + "---" + mDevSN + "---mac" + devMac);
            mUid = uid;
            mPassword = pwd;
            mDevMac = devMac;
            // The return value is the new line id, which callers store in mLineId. The
            // CONNECT_TIMEOUT of 30000 ms bounds the connect attempt.
            return super.start(7, uid, devMac, pwd, CONNECT_TIMEOUT, 0, 0);
        }

        @Override
        protected void onPreparedConnection(int lineId, String uid) {
        }

        /**
         * Results are ignored while the activity is finishing, or when lineId is not the current
         * mLineId because it belongs to an earlier attempt.
         */
        @Override
        protected void onConnectResult(int lineId, String uid, int notificationToken, int isCharging, int battery, int result) {
            if (isFinishing()) {
                return;
            }

            if (mLineId != lineId) {
                Log.d("LinkBell", "Ignore old connect result");
                return;
            }
            Log.d("LinkBell", "station connect success" + result);
            if (result == LOGIN_RESULT_SUCCESS) {
                mLineId = lineId;
                // A non-empty MAC means this is the second login after setup, so the device list
                // is read. Both MAC copies are cleared so any later login starts at setup again.
                if (!TextUtils.isEmpty(mDevMac)) {
                    Log.e("TAN", "连接成功 获取设备列表" + mDevMac);
                    ESDevListParam devListParam = new ESDevListParam();
                    ECCommander.getInstance().send(new GetDevListCommand(mLineId, devListParam));
                    mDevMac = "";
                    mMac = "";
                } else {
                    // An empty MAC means this is the first login, so the station is asked to start
                    // setup for mDevSN.
                    ESStartSetupDevParam setupParam = new ESStartSetupDevParam();
                    setupParam.setDevSn(mDevSN);
                    ECCommander.getInstance().send(new StationStartSteupDevCommand(mLineId, setupParam));
                }
            } else {
                Log.d("LinkBell", "station errorCode:" + result);
                onConnectFail(result, uid);
            }
        }

        /**
         * A cancel that is not a timeout finishes the activity, while a timeout is handled as a
         * LOGIN_RESULT_TIMEOUT failure.
         */
        @Override
        protected void onConnectCancelled(String uid, boolean isTimeout) {
            if (!isTimeout) {
                // not from timeout
                AddStationStepActivity.this.finish();
            } else {
                onConnectFail(LOGIN_RESULT_TIMEOUT, uid);
            }
        }
    }

    /**
     * The message is chosen only for the log. Auth failure logs out with AUTH_FAIL, which leads to
     * the password dialog; every other code logs out with FAIL, which only resets mLineId and
     * leaves the countdown running to its timeout.
     */
    private void onConnectFail(int errorCode, String uid) {
        String errMsg;

        switch (errorCode) {
            case ESPeerConnector.LOGIN_RESULT_TIMEOUT:
                errMsg = getString(R.string.Timeout);
                break;
            case ESPeerConnector.LOGIN_RESULT_FAIL_UNKNOWN:
                errMsg = getString(R.string.Unknown_Reason);
                break;
            case ESPeerConnector.LOGIN_RESULT_RESULT_FORMAT_ERROR:
                errMsg = getString(R.string.Unknown_Reason);
                break;
            case ESPeerConnector.LOGIN_RESULT_EXCEED_MAX_CONNECTION:
                errMsg = "";
                break;
            case ESPeerConnector.LOGIN_RESULT_AUTH_FAIL:
                errMsg = getString(R.string.Unauthorized);
                break;
            case ESPeerConnector.LOGIN_RESULT_CONNECT_FAIL:
                errMsg = getString(R.string.Camera_Offline);
                break;
            default:
                errMsg = getString(R.string.Unknown_Reason);
                break;
        }
        Log.d("LinkBell", "Connect fail:" + errMsg);
        // -2: unauthorized
        if (errorCode == ESPeerConnector.LOGIN_RESULT_AUTH_FAIL) {
            terminateConnection(mLineId, TERMINATE_TYPE_AUTH_FAIL);
        } else {
            terminateConnection(mLineId, TERMINATE_TYPE_FAIL);
        }
    }

    /**
     * Each call runs an ECTerminateTask on a new cached thread pool, so logouts do not queue
     * behind one another or behind other AsyncTasks.
     */
    private synchronized void terminateConnection(int lineId, int type) {
        Log.d("LinkBell", "Terminate connection, lineId:" + lineId);
        new ECTerminateTask(lineId).executeOnExecutor(Executors.newCachedThreadPool(), type);
    }


    /**
     * The password error dialog cannot be cancelled, and OK closes the activity.
     */
    private void showPasswordErrorDialog() {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(AddStationStepActivity.this);
        builder.setTitle(R.string.add_device_step2_2_auth_fail_title);
        builder.setMessage(R.string.add_device_step2_2_auth_fail_msg);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                AddStationStepActivity.this.finish();
            }
        });
        CustomAlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Logs the line out on a worker thread, then resets mLineId and runs the follow-up for its
     * outcome on the main thread.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mType = TERMINATE_TYPE_FINISH;
        private int mHandle;

        public ECTerminateTask(int handle) {
            mHandle = handle;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // The outcome code arrives as the first argument to executeOnExecutor.
            mType = params[0];
            Log.d("LinkBell", "start logout, handle:" + mHandle);
            // This blocking logout runs here, in the background, instead of on the main thread.
            int ret = EasyCamApi.getInstance().logoutStation(mHandle);
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = "
                    + mHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The line id is cleared before any follow-up so that toRetryStationConnect sees no
            // open line and reuses the connector.
            mLineId = -1;
            if (mType == TERMINATE_TYPE_FINISH) {
                Class<?> cls = LinkBellSdk.getInstance().getDevAddCompleteActivityCls();
                Intent intent = new Intent(AddStationStepActivity.this, cls);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            } else if (mType == TERMINATE_TYPE_FAIL) {


            } else if (mType == TERMINATE_TYPE_RETRY) {
                toRetryStationConnect();

            } else if (mType == TERMINATE_TYPE_SUCCESSED) {


            } else if (mType == TERMINATE_TYPE_AUTH_FAIL) {
                // Stopping the countdown keeps a timeout dialog from appearing over the password
                // dialog; if the activity is stopped, the dialog is deferred.
                stopConnectTimer();
                if (!isFinishing()) {
                    if (isStoping) {
                        DialogType = DIALOG_ID_PASSWORD_ERROR;
                    } else {
                        showPasswordErrorDialog();
                    }
                }
            } else if (mType == TERMINATE_TYPE_RETRY_STATION) {
                Log.e("TAN", "开始连接配套设备" + mMac);
                toRetryStationConnect();
            }
        }
    }

    /**
     * Second login, carrying the device MAC from setup. The existing connector is reused when no
     * line is open; otherwise a new connector replaces it.
     */
    private void toRetryStationConnect() {
        if (mStationPeerConnector != null && mLineId < 0) {
            mLineId = mStationPeerConnector.start(mUID, mPassword, mMac);
        } else {
            mStationPeerConnector = new StationPeerConnector();
            mLineId = mStationPeerConnector.start(mUID, mPassword, mMac);
        }
    }

    /**
     * Logs out any open line, stops the timer, closes the database, and removes queued handler
     * messages so they are not handled after destroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLineId != -1) {
            terminateConnection(mLineId, TERMINATE_TYPE_FAIL);
        }
        stopConnectTimer();
        if (mDBHelper != null) {
            mDBHelper.close();
        }
        mHandler.removeMessages(MSG_ID_TIMEOUT);
        mHandler.removeMessages(MSG_ID_UPDATE_REMAIN_TIME);
        mHandler.removeMessages(MSG_ID_CONFIG_NETWORK_SUCCESS);
        isConnectSuccess = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is intercepted like back: after success it shows the hint, otherwise it asks for
        // confirmation.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (isConnectSuccess) {
                    ActivtyUtil.openToast(AddStationStepActivity.this, getString(R.string.station_dev_connect_success_next_tips));
                } else {
                    showCancelDialog();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so the activity never closes without the cancel dialog or, after
        // success, the hint.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (isConnectSuccess) {
                ActivtyUtil.openToast(AddStationStepActivity.this, getString(R.string.station_dev_connect_success_next_tips));
            } else {
                showCancelDialog();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clears the loop flag and waits on the calling thread for the timer thread to end, which
     * takes up to one 100 ms sleep.
     */
    private void stopConnectTimer() {
        mIsTimerThreadRun = false;
        Log.d("LinkBell", "Start station wait connect timer stop");
        if (mConnectThread != null) {
            try {
                mConnectThread.join();
                Log.d("LinkBell", "Wait station connect timer stop success");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * OK stops the countdown, stops setup if the station is inside it, logs out any open line and
     * returns to the completion activity. The negative button only dismisses.
     */
    private void showCancelDialog() {

        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(AddStationStepActivity.this);
        builder.setTitle(R.string.add_device_step2_2_cancel_title);
        builder.setMessage(R.string.add_device_step2_2_cancel_message);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                stopConnectTimer();

                if (isStopSetup && mLineId != -1) {
                    ECCommander.getInstance().send(new StationStopSetupDevCommand(mLineId, new ESStopSetupDevParam()));
                }
                if (mLineId != -1) {
                    terminateConnection(mLineId, TERMINATE_TYPE_FAIL);
                }
                Class<?> cls = LinkBellSdk.getInstance().getDevAddCompleteActivityCls();
                Intent intent = new Intent(AddStationStepActivity.this, cls);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Step after the first login. On success it records the MAC and sends the name, type and MAC;
     * on failure it logs out with FAIL.
     */
    class StationStartSteupDevCommand extends ESStartSetupDevCommand {

        public StationStartSteupDevCommand(int lineId, ESStartSetupDevParam param) {
            super(lineId, param);
        }

        @Override
        protected void onCommandSuccess(ESStartSetupDevCommand command, ESStartSetupDevParam result) {
            super.onCommandSuccess(command, result);
            // The flag is set before the finishing check so that a cancel knows the station is in
            // setup mode.
            isStopSetup = true;
            if (isFinishing()) {
                return;
            }
            Log.d("TAN", "发送配网命令成功" + "mDevSN," + result.getDevSn() + "DevMac," + result.getDevMac() + "mDevType," + mDevType);
            mMac = result.getDevMac();
            ESsetPairedDevNameParam param = new ESsetPairedDevNameParam();
            param.setDevName(mDevName);
            param.setDevType(mDevType);
            param.setDevMac(result.getDevMac());
            ECCommander.getInstance().send(new StationEsSetPairedDevNameCommand(mLineId, param));
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            Log.d("TAN", "发送配网命令失败" + errorCode);
            terminateConnection(mLineId, TERMINATE_TYPE_FAIL);
        }
    }

    /**
     * Final check, run on the second login: the station's device list must contain the serial.
     */
    private class GetDevListCommand extends ESGetDevListCommand {
        public GetDevListCommand(int lineId, ESDevListParam result) {
            super(lineId, result);
        }

        @Override
        protected void onCommandSuccess(ESGetDevListCommand command, ESDevListParam result) {
            Log.d("LinkBell", (result.getDevList() == null ? 0 : result.getDevList().size()) + "---ESDevListParam");
            if (isFinishing()) {
                return;
            }
            boolean isContainsDevSN = false;
            List<ESDevListParam.ESDevListInfo> list = result.getDevList();
            String strDevListJson = "";
            if (list != null) {
                if (result.getDevList().size() > 0) {
                    Gson gson = new Gson();
                    try {
                        strDevListJson = gson.toJson(list);
                        Log.d("TAN", "json" + strDevListJson);
                    } catch (Exception e) {
                        Log.d("LinkBell", e.getMessage());
                    }


                }
            }
            // This is a substring match on the serialized list. An empty or null list yields ""
            // and never matches. When the serial is absent the line is logged out and nothing is
            // posted, so the countdown runs on to timeout and its retry connects again.
            isContainsDevSN = strDevListJson.contains(mDevSN);
            if (isContainsDevSN) {
                // Confirmed: the line is logged out and the list JSON is posted to the handler for
                // the finish animation and the database update.
                terminateConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
                Message mes = mHandler.obtainMessage();
                mes.obj = strDevListJson;
                mes.what = MSG_ID_CONFIG_NETWORK_SUCCESS;
                mHandler.sendMessage(mes);
            } else {
                terminateConnection(mLineId, TERMINATE_TYPE_FAIL);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("TAN", "获取基站设备失败 " + errorCode);
            terminateConnection(mLineId, TERMINATE_TYPE_FAIL);
        }
    }

    /**
     * On success the step sends the command to stop setup; on failure it logs out with FAIL.
     */
    class StationEsSetPairedDevNameCommand extends ESSetPairedDevNameCommand {

        public StationEsSetPairedDevNameCommand(int lineId, ESsetPairedDevNameParam param) {
            super(lineId, param);
        }

        @Override
        protected void onCommandSuccess(ESSetPairedDevNameCommand command, ESsetPairedDevNameParam result) {
            super.onCommandSuccess(command, result);
            if (isFinishing()) {
                return;
            }
            ECCommander.getInstance().send(new StationStopSetupDevCommand(mLineId, new ESStopSetupDevParam()));
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            Log.d("TAN", "设置设备名称失败" + errorCode);
            terminateConnection(mLineId, TERMINATE_TYPE_FAIL);
        }


    }

    /**
     * Both outcomes log out with RETRY_STATION, so the second login reads the list even when the
     * stop reports a failure. A successful stop also clears isStopSetup.
     */
    class StationStopSetupDevCommand extends ESStopSetupDevCommand {

        public StationStopSetupDevCommand(int lineId, ESStopSetupDevParam param) {
            super(lineId, param);
        }

        @Override
        protected void onCommandSuccess(ESStopSetupDevCommand command, ESStopSetupDevParam result) {
            super.onCommandSuccess(command, result);
            isStopSetup = false;
            Log.d("TAN", "停止配网成功");
            if (isFinishing()) {
                return;
            }
            terminateConnection(mLineId, TERMINATE_TYPE_RETRY_STATION);
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            Log.d("TAN", "停止配网失败");
            if (isFinishing()) {
                return;
            }
            terminateConnection(mLineId, TERMINATE_TYPE_RETRY_STATION);
        }
    }


    @Override
    protected void onStop() {
        // Marks the activity as stopped so that dialogs raised from now on are deferred.
        isStoping = true;
        super.onStop();
    }

    @Override
    protected void onResume() {
        // Shows a dialog recorded while the activity was stopped, then clears the record so it
        // appears only once.
        isStoping = false;
        switch (DialogType) {
            case -1:
                break;
            case DIALOG_ID_CONNECT_OUT:
                showConnectOutTimeDialog();
                break;
            case DIALOG_ID_PASSWORD_ERROR:
                showPasswordErrorDialog();
                break;
        }
        DialogType = -1;
        super.onResume();
    }
}
