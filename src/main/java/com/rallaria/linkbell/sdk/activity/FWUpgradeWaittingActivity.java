/*
 * Waits up to 150 seconds for a device to come back after a firmware upgrade, then shows whether
 * it now runs the expected version. onCreate picks a station or EasyCam connector by device type,
 * resets the shared AppConstants.fwUpgradeWaitingInfo and starts a countdown thread that posts a
 * tick to the main-thread handler every 100 ms. About 5 seconds in, a tick opens a connection. A
 * successful login sends a device-info command, and the firmware version code it reads is compared
 * with the one passed in the intent. Connection or command failures log the handle out and
 * reconnect, until a matching version or the end of the countdown shows the result screen.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoGetCommand;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ESDevInfoGetCommand;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.CircleTextProgressbar;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.Executors;

public class FWUpgradeWaittingActivity extends SwipeBackBaseActivity
{
    /**
     * Handler message codes: a countdown tick that carries the remaining milliseconds in arg1, a
     * version match, and a version mismatch.
     */
    private static final int MSG_ID_UPDATE_REMAIN_TIME = 0;
    private static final int MSG_ID_REMOTE_CONNECTED = 2;
    private static final int MSG_ID_VER_CHECK_FAILED = 3;

    /**
     * Posted once by the countdown thread, when the remaining time has reached zero.
     */
    private static final int MSG_ID_TIMEOUT = 1;

    /**
     * Passed to ECTerminateTask. TERMINATE only logs the handle out; RETRY also reconnects on the
     * main thread once the logout has finished.
     */
    private static final int TERMINATE_TYPE_TERMINATE = 0;
    private static final int TERMINATE_TYPE_RETRY = 1;

    // 150秒固件升级超时
    private final static int FW_UPGRADE_TIMEOUT_MSECS = 150 * 1000;

    private int mDevType;
    private String mUid;
    private String mPassword;
    /**
     * Read from the NEW_VER_CODE extra. A device counts as upgraded only when the code it reports
     * equals this exactly.
     */
    private int mDesiredFWVerCode;

    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private CircleTextProgressbar mTimeCounterProgressBar;
    /**
     * The countdown thread lowers this by 100 per tick, and the main thread reads it and may cut
     * it down to 15000.
     */
    private int  mRemainMSecs = FW_UPGRADE_TIMEOUT_MSECS; //ms

    /**
     * onCreate creates only one of mECPeerConnector and mStationPeerConnector, chosen by device
     * type; the other stays null.
     */
    private EasyCamPeerConnector mECPeerConnector;

    private Thread mTimerThread;
    /**
     * Volatile, so the countdown loop sees the false that stopConnectTimer writes on the main
     * thread.
     */
    private volatile boolean mIsTimerThreadRun = true;
    /**
     * Handle of the current login, or -1 when none is open. Connector start and retry results are
     * stored here, and connect results for any other handle are ignored.
     */
    private int mHandle = -1;

    /**
     * Filled by the device-info commands. Its version name appears only in the success message.
     */
    private ECDevInfoParam mECDevInfoParam;

    private ImageView mIvFWUpgradeResultIcon;
    private TextView mTvFWUpgradeAlert;

    /**
     * Set by showFWUpgradeResult. Until then, Back and Up only show a wait dialog, and a version
     * mismatch still schedules another check.
     */
    private boolean mHasUpgradeComplete = false;

    /**
     * Holds the activity only through a weak reference, so queued countdown messages do not keep
     * it alive.
     */
    private static class MyHandler extends Handler
    {
        private WeakReference<FWUpgradeWaittingActivity> reference;

        public MyHandler(FWUpgradeWaittingActivity activity)
        {
            this.reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            FWUpgradeWaittingActivity activity = reference.get();
            activity.handleMsg(msg);
        }
    }

    private MyHandler mHandler = new MyHandler(this);

    /**
     * Runs on the main thread for each tick, for the version match and mismatch posted by the
     * device-info commands, and for the final timeout.
     */
    public void handleMsg(Message msg)
    {
        switch (msg.what) {
            case MSG_ID_UPDATE_REMAIN_TIME:
                int remainMSecs = mRemainMSecs;
                // Integer percentage of the time used. For example, 120000 ms left gives 100 -
                // 12000000 / 150000 = 100 - 80 = 20.
                int usedPercent = 100 - remainMSecs * 100 / FW_UPGRADE_TIMEOUT_MSECS;
                mTimeCounterProgressBar.setProgress(100 - remainMSecs * 100 / FW_UPGRADE_TIMEOUT_MSECS);
                mTimeCounterProgressBar.setText(String.format(Locale.getDefault(), "%d%%", usedPercent));

                // 500 * 290 is 145000 ms left, which is the 50th tick, so the first connection
                // opens about 5 seconds after the screen starts. Once a mismatch has cut the time
                // to 15000, this value is never reached again.
                if (msg.arg1 == 500 * 290 ) {
                    // Types 768 to 773 and type 14 use the station connector, which also needs the
                    // MAC. The same test chooses the connector in onCreate and the logout call in
                    // ECTerminateTask.
                    if ((mDevType >= 768 && mDevType <= 773)
                            || mDevType == 14) {
                        if (!mStationPeerConnector.isConnecting() && mHandle < 0)
                            mHandle = mStationPeerConnector.start(mUid, mPassword, mDevMac);
                    } else {
                        if (mHandle < 0)
                            mHandle = mECPeerConnector.start(mUid, mPassword);
                    }
                }
                break;

            case MSG_ID_TIMEOUT:
                // The timer thread leaves its loop right after posting this message, so the join
                // does not wait through another tick.
                stopConnectTimer();
                if (!isFinishing()) {
                    int errCode;
                    // Unless the shared waiting info reports status 1, the end of the countdown is
                    // shown as a timeout (-200). With status 1, the errCode stored there decides
                    // the message.
                    if (AppConstants.fwUpgradeWaitingInfo.status != 1) {
                        errCode = -200;
                        showFWUpgradeResult(errCode, mECDevInfoParam.getFWVerName());
                    } else {
                        errCode = AppConstants.fwUpgradeWaitingInfo.errCode;
                        showFWUpgradeResult(errCode, "");
                    }
                }
                break;

            case MSG_ID_REMOTE_CONNECTED:
                stopConnectTimer();
                // The version matched: the countdown stops and success is shown with the version
                // name the command read.
                showFWUpgradeResult(0, mECDevInfoParam.getFWVerName());
                break;

            case MSG_ID_VER_CHECK_FAILED:
                if (AppConstants.fwUpgradeWaitingInfo.status != 1) {
                    // A mismatch cuts the remaining wait to at most 15 seconds. Reconnects and
                    // checks keep running in that time, and if none matches, the countdown ends in
                    // the timeout result.
                    if (mRemainMSecs > 15000)
                        mRemainMSecs = 15000;
                    // The device may not run the new version yet: its handle is logged out and
                    // it is connected and checked again.
                    if (!mHasUpgradeComplete)
                        terminateConnection(true, TERMINATE_TYPE_RETRY);
                } else {
                    int errCode = AppConstants.fwUpgradeWaitingInfo.errCode;
                    showFWUpgradeResult(errCode, "");
                }
                break;

            default:
                break;
        }
    }

    /**
     * Taken from the DEV_MAC extra. Station connections need it, and failure messages for types
     * 768 to 773 name the device by it instead of the UID.
     */
    private String mDevMac = "";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fwupgrade_waitting);
        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mTimeCounterProgressBar = findViewById(R.id.circleTextProgressbar);
        mIvFWUpgradeResultIcon = findViewById(R.id.iv_fw_upgrade_result_icon);
        mTvFWUpgradeAlert = findViewById(R.id.tv_fw_upgrade_alert);
        mToolbar.setTitle("");
        mToolbarTitle.setText(R.string.doorbell_setting_dev_info_fw_upgrade_alert_title);
        setSupportActionBar(mToolbar);
        if (null != getSupportActionBar())
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        mTimeCounterProgressBar.setProgressType(CircleTextProgressbar.ProgressType.COUNT);

        // A missing extra leaves the type and the version code at 0 and the strings null.
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mUid = getIntent().getStringExtra("UID");
        mPassword = getIntent().getStringExtra("PASSWORD");
        mDesiredFWVerCode = getIntent().getIntExtra("NEW_VER_CODE", 0);
        mDevMac = getIntent().getStringExtra("DEV_MAC");
        if ((mDevType >= 768 && mDevType <= 773)
                || mDevType == 14)
            mStationPeerConnector = new StationPeerConnector();
        else
            mECPeerConnector = new EasyCamPeerConnector();
        mECDevInfoParam = new ECDevInfoParam();

        // Resets the shared waiting info for this UID before the countdown starts, so a status of
        // 1 left over from an earlier wait does not decide this result.
        AppConstants.fwUpgradeWaitingInfo.uid = mUid;
        AppConstants.fwUpgradeWaitingInfo.status = 0;
        AppConstants.fwUpgradeWaitingInfo.errCode = 255;
        startConnectTimer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // 返回
                if (!mHasUpgradeComplete)
                    showWaitCompleteAlertDialog();
                else {
                    Intent intent = new Intent(FWUpgradeWaittingActivity.this, DoorBellMainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Follows the same rule as the Up button. The default Back handling is never called, so
        // Back alone never closes the screen.
        if (!mHasUpgradeComplete)
            showWaitCompleteAlertDialog();
        else {
            Intent intent = new Intent(FWUpgradeWaittingActivity.this, DoorBellMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Logs out any open handle without scheduling a retry, and ends the countdown.
        terminateConnection(true, TERMINATE_TYPE_TERMINATE);
        stopConnectTimer();
        super.onDestroy();
    }

    /**
     * Shown while the upgrade is still pending. Its OK button only dismisses it.
     */
    private void showWaitCompleteAlertDialog()
    {
        if (!isFinishing()) {
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
            builder.setTitle(R.string.doorbell_setting_dev_info_fw_upgrade_alert_title);
            builder.setMessage(R.string.fw_update_wait_need_wait);
            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Marks the wait complete before the finishing check, so Back behaves as completed even if
     * nothing is drawn. Error 0 means success; -1 to -6 and -200 each have their own message, and
     * any other code gets a generic failure text.
     */
    private void showFWUpgradeResult(int errCode, String newVerName)
    {
        mHasUpgradeComplete = true;
        if (!isFinishing()) {
            mTimeCounterProgressBar.setVisibility(View.GONE);
            mIvFWUpgradeResultIcon.setVisibility(View.VISIBLE);

            String strTips;
            if (0 == errCode) {
                mIvFWUpgradeResultIcon.setImageResource(R.drawable.update_result_success_icon);
                strTips = String.format(Locale.getDefault(), getString(R.string.fw_update_wait_update_success), newVerName);
                mTvFWUpgradeAlert.setText(strTips);
                mTvFWUpgradeAlert.setTextColor(Color.rgb(42, 165, 21));

            } else {
                String str;
                // Types 768 to 773 are named by MAC; type 14 and all other types are named by UID.
                if (mDevType >= 768 && mDevType <= 773)
                    str = mDevMac;
                else
                    str = mUid;
                if (errCode == -1)
                    strTips = String.format(Locale.getDefault(), getString(R.string.UPGRADE_CREATE_TASK_FAIL_LOC), str);
                else if (errCode == -2)
                    strTips = String.format(Locale.getDefault(), getString(R.string.UPGRADE_DOWNLOAD_FAIL_LOC), str);
                else if (errCode == -3)
                    strTips = String.format(Locale.getDefault(), getString(R.string.UPGRADE_READ_FIRMWARE_FAIL_LOC), str);
                else if (errCode == -4)
                    strTips = String.format(Locale.getDefault(), getString(R.string.UPGRADE_NO_NEED_UPGRADE_LOC), str);
                else if (errCode == -5)
                    strTips = String.format(Locale.getDefault(), getString(R.string.UPGRADE_MD5_CHECK_FAIL_LOC), str);
                else if (errCode == -6)
                    strTips = String.format(Locale.getDefault(), getString(R.string.UPGRADE_BATTERY_IS_LOW_LOC), str);
                else if (errCode == -200)
                    strTips = getString(R.string.fw_update_wait_timeout);
                else
                    strTips = getString(R.string.fw_update_wait_update_failed);

                mIvFWUpgradeResultIcon.setImageResource(R.drawable.update_result_failed_icon);
                mTvFWUpgradeAlert.setText(strTips);
                mTvFWUpgradeAlert.setTextColor(Color.rgb(112, 112, 112));
            }
        }
    }

	 /**
	  * Restarts the countdown at the full 150 seconds and launches a new thread that lowers it
	  * every 100 ms. It touches the progress view, so it must be called on the main thread.
	  */
	 private void startConnectTimer()
	 {
     mRemainMSecs = FW_UPGRADE_TIMEOUT_MSECS;
     mIsTimerThreadRun = true;
     mTimeCounterProgressBar.reStart();
     mTimerThread = new Thread(new Runnable()
     {
         @Override
         public void run()
         {
             while (mIsTimerThreadRun) {
                 try {
                     Thread.sleep(100);
                 } catch (InterruptedException e) {
                     e.printStackTrace();
                 }

                 // The zero check comes before the decrement, so after the tick that reports 0,
                 // one more sleep passes before the timeout message is sent.
                 if (mRemainMSecs <= 0) {
                     mHandler.sendEmptyMessage(MSG_ID_TIMEOUT);
                     break;
                 } else {
                     mRemainMSecs -= 100;
                     // The tick's value travels with the message: the field runs on meanwhile.
                     mHandler.obtainMessage(MSG_ID_UPDATE_REMAIN_TIME, mRemainMSecs, 0).sendToTarget();
                 }
             }
         }
     });
     mTimerThread.start();
 }
    /**
     * Clears the run flag and waits for the countdown thread to end. The join can block the caller
     * for up to one 100 ms sleep.
     */
    private void stopConnectTimer()
    {
        mIsTimerThreadRun = false;
        Log.d("LinkBell", "Start wait connect timer stop");
        if (null != mTimerThread) {
            try {
                mTimerThread.join();
                Log.d("LinkBell", "Wait connect timer stop success");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The error code only becomes a log text. Every failure, whatever its code, logs out and
     * reconnects, so connecting keeps being retried until a result is shown or the screen closes.
     */
    private void onConnectFail(int errCode, String uid)
    {
        String strErr;
        switch (errCode) {
            case ECPeerConnector.LOGIN_RESULT_TIMEOUT:
                strErr = getString(R.string.Timeout);
                break;

            case ECPeerConnector.LOGIN_RESULT_EXCEED_MAX_CONNECTION:
                strErr = "";
                break;

            case ECPeerConnector.LOGIN_RESULT_CONNECT_FAIL:
                strErr = getString(R.string.Camera_Offline);
                break;

            case ECPeerConnector.LOGIN_RESULT_AUTH_FAIL:
                strErr = getString(R.string.Unauthorized);
                break;

            case ECPeerConnector.LOGIN_RESULT_FAIL_UNKOWN:
            case ECPeerConnector.LOGIN_RESULT_RESULT_FORMAT_ERROR:
            default:
                strErr = getString(R.string.Unknown_Reason);
                break;
        }
        Log.d("LinkBell", "Connect fail:" + strErr);

        terminateConnection(true, TERMINATE_TYPE_RETRY);
    }

    /**
     * Non-station connection. It remembers the UID and password so retry can start again with the
     * same values.
     */
    private class EasyCamPeerConnector extends ECPeerConnector
    {
        private String mUid;
        private String mPassword;

        public int start(String uid, String password)
        {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mUid = uid;
            mPassword = password;
            // Passes the broadcast address from BroastAddr and 15000 as the timeout argument. The
            // returned handle is stored in mHandle by the caller and checked in onConnectResult.
            return start(7, uid, password, BroastAddr.getAddr(getApplicationContext()), 15000, 0, 0);
        }

        public int retry()
        {
            return start(mUid, mPassword);
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int battery, int errCode)
        {
            // Results that arrive after finish() are dropped.
            if (!isFinishing()) {
                //判断当前的handle和收到回调结果的handle是否匹配,不匹配则不回调结果
                if (mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result, handle:" + handle
                            + ",needHandle:" + mHandle);
                    return;
                }
                // On success, a device-info command reads the firmware version, and its callbacks
                // lead to a match, a mismatch or a retry.
                if (0 == errCode) {
                    mHandle = handle;
                    EasyCamDevInfoGetCommand devInfoGetCmd = new EasyCamDevInfoGetCommand(mHandle, mECDevInfoParam);
                    ECCommander.getInstance().send(devInfoGetCmd);
                } else {
                    onConnectFail(errCode, uid);
                }
            }
        }

        @Override
        protected void onPreparedConnection(int handle, String uid)
        {

        }

        @Override
        protected void onConnectCancelled(String uid, boolean isTimeout)
        {
            // A user cancel closes the screen. A timeout is treated as offline (-1) and retried.
            if (!isTimeout)
                finish();
            else
                onConnectFail(-1, uid);
        }
    }

    private StationPeerConnector mStationPeerConnector;
    /**
     * Station connection for types 768 to 773 and 14. It connects with the MAC and a 30-second
     * timeout, and keeps all three values for retry.
     */
    private class StationPeerConnector extends ESPeerConnector
    {
        String mUid, mPassword, mMac;
        static final int CONNECT_TIMEOUT = 30 * 1000;
        public int start(String uid, String password, String mac)
        {
            Log.d("LinkBell", "Start station connect to peer:" + uid + "---" + mac);
            this.mUid = uid;
            this.mPassword = password;
            this.mMac = mac;
            return start(7, uid, mac, password, CONNECT_TIMEOUT, 0, 0);
        }

        public int retry()
        {
            // Returns 0 without starting again while a connection is still in progress.
            if (!mStationPeerConnector.isConnecting())
                return start(mUid, mPassword, mMac);
            else
                return 0;
        }
        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int battery, int errCode)
        {
            if (!isFinishing()) {
                //判断当前的handle和收到回调结果的handle是否匹配,不匹配则不回调结果
                if (mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }
                Log.d("LinkBell", "station connect success" + errCode);
                if (0 == errCode) {
                    mHandle = handle;
                    // Type 14 reads its info through the station command; types 768 to 773 use the
                    // EasyCam command on the same handle.
                    if (mDevType == 14) {
                        StationDevInfoGetCommand stationDevInfoGetCommand = new StationDevInfoGetCommand(mHandle, mECDevInfoParam);
                        ECCommander.getInstance().send(stationDevInfoGetCommand);
                    } else {
                        EasyCamDevInfoGetCommand devInfoGetCmd = new EasyCamDevInfoGetCommand(mHandle, mECDevInfoParam);
                        ECCommander.getInstance().send(devInfoGetCmd);
                    }
                } else {
                    Log.d("LinkBell", "station errorCode:" + errCode);
                    onConnectFail(errCode, uid);
                }
            }
        }

        @Override
        protected void onPreparedConnection(int handle, String uid)
        {

        }

        @Override
        protected void onConnectCancelled(String uid, boolean isTimeout)
        {
            if (!isTimeout)
                finish();
            else
                onConnectFail(-1, uid);
        }
    }

    /**
     * Logs the current handle out on a background thread and clears mHandle at once, so a late
     * connect result for the old handle is ignored. With RETRY, the handle returned by the
     * reconnect is stored when the logout finishes.
     */
    private synchronized void terminateConnection(boolean forceClose, int terminateType)
    {
        ECTerminateTask terminateTask = new ECTerminateTask(mHandle);
        terminateTask.executeOnExecutor(Executors.newCachedThreadPool(), terminateType);
        mHandle = -1;
    }

    private class ECTerminateTask extends AsyncTask<Integer, Void, Void>
    {
        /**
         * Captured at creation, because mHandle is reset right after the task is queued.
         */
        private int mLocalHandle;
        private int mType = TERMINATE_TYPE_TERMINATE;
        private ECTerminateTask(int handle)
        {
            mLocalHandle = handle;
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Void doInBackground(Integer ...type)
        {
            mType = type[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            int ret;
            // Station-type handles need logoutStation; all other types use logOut.
            if ((mDevType >= 768 && mDevType <= 773)
                    || mDevType == 14)
                ret = EasyCamApi.getInstance().logoutStation(mLocalHandle);
            else
                ret = EasyCamApi.getInstance().logOut(mLocalHandle);
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // onPostExecute runs on the main thread, so both the reconnect and the write to
            // mHandle happen there.
            if (mType == TERMINATE_TYPE_RETRY) {
                if ((mDevType >= 768 && mDevType <= 773)
                        || mDevType == 14)
                    mHandle = mStationPeerConnector.retry();
                else
                    mHandle = mECPeerConnector.retry();
            }
        }
    }

    /**
     * Version check used for every type except 14.
     */
    private class EasyCamDevInfoGetCommand extends ECDevInfoGetCommand
    {
        EasyCamDevInfoGetCommand(int handle, ECDevInfoParam devInfoParam)
        {
            super(handle, devInfoParam);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoGetCommand cmd, ECDevInfoParam param)
        {
            Log.d("LinkBell", "ECDevInfoGetCommand onCommandSuccess");
            // The handle is logged out before the result is posted. After a mismatch, the message
            // handler then schedules the reconnect for the next check.
            terminateConnection(true, TERMINATE_TYPE_TERMINATE);

            if (!isFinishing()) {
                if (param.getFWVerCode() == mDesiredFWVerCode)
                    mHandler.sendEmptyMessage(MSG_ID_REMOTE_CONNECTED);
                else {
                    Log.e("LinkBell", "FW upgrade failed, need version:"
                            + mDesiredFWVerCode + ",actually:" + param.getFWVerCode());
                    mHandler.sendEmptyMessage(MSG_ID_VER_CHECK_FAILED);
                }
            }
        }

        @Override
        protected void onCommandFail(int errCode)
        {
            Log.e("LinkBell", "ECDevInfoGetCommand onCommandFail, errorCode:" + errCode);
            // A failed read logs out and reconnects, so the check repeats until the countdown
            // ends.
            terminateConnection(true, TERMINATE_TYPE_RETRY);
        }
    }

    /**
     * Version check for type 14. It calls the base callbacks and, unlike the EasyCam command, does
     * not log the handle out after a successful read.
     */
    private class StationDevInfoGetCommand extends ESDevInfoGetCommand {

        public StationDevInfoGetCommand(int handle, ECDevInfoParam param)
        {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ESDevInfoGetCommand cmd, ECDevInfoParam param)
        {
            super.onCommandSuccess(cmd, param);

            if (!isFinishing()) {
                Log.e("TAN", "获取基站自身信息成功");
                if (param.getFWVerCode() == mDesiredFWVerCode)
                    mHandler.sendEmptyMessage(MSG_ID_REMOTE_CONNECTED);
                else {
                    Log.e("LinkBell", "FW upgrade failed, need version:"
                            + mDesiredFWVerCode + ",actually:" + param.getFWVerCode());
                    mHandler.sendEmptyMessage(MSG_ID_VER_CHECK_FAILED);
                }
            }
        }

        @Override
        protected void onCommandFail(int errorCode)
        {
            super.onCommandFail(errorCode);
            Log.e("LinkBell", "StationDevInfoGetCommand onCommandFail, errorCode:" + errorCode);
            terminateConnection(true, TERMINATE_TYPE_RETRY);
        }
    }
}
