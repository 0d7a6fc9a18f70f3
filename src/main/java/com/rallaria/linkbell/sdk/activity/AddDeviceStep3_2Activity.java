/*
 * Final naming step of adding a device. The user picks a preset name or types one, and the screen
 * then either hands off to the station setup screen or subscribes the device for push messages and
 * records it in the local device list. In the non-station path a worker thread gets a push token
 * from shared preferences and calls subscribeMessage, then reports back through MyHandler so that
 * handleMsg runs on the main thread. On success, or on Skip after a failure in some builds, a row
 * is inserted through DevListDatabaseHelper and its SortId is reset from a query. The bound
 * LinkBellService is then told the list changed, and the completion activity opens. The intent
 * extras read in onCreate are the shared state every later step depends on.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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

import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.LinkBellSdk;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.service.LinkBellService;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.OnClickUtils;
import com.rallaria.linkbell.sdk.util.StringUtil;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class AddDeviceStep3_2Activity extends SwipeBackBaseActivity {
    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private TextView mBtnNameFrontDoor;
    private TextView mBtnNameBackDoor;
    private EditText mEditDevName;
    private Button mBtnSave;
    private TextView tv_philip_tip;

    /**
     * Non-cancelable progress dialog shown while subscribing; each handleMsg branch dismisses it,
     * as does onDestroy.
     */
    private LoadingDialog mLoadindDialog;
    private String mUid;
    private String mUserName;
    private String mPassword;
    private String mLockId;
    /**
     * Integer extra NOTIFICATION_TOKEN; stored in the reserve2 column and passed as the last
     * argument of subscribeMessage.
     */
    private int mNotificationToken;
    /**
     * Stored in the reserve3 column of the device row.
     */
    private int mDeviceVerCode;
    /**
     * Defaults to -1 when the VthreeDevice extra is missing; written to the isVThreeDevice column.
     */
    private int mIsVthreeDevice;
    private int mSupportPtz;
    private int mDevType = 0;
    /**
     * Stays empty unless the PairedDevList extra is present, so the pairedDevList column gets an
     * empty string rather than null from here.
     */
    private String mPairedDevList = "";
    /**
     * Assigned by whichever naming button was pressed, before the subscribe or station hand-off
     * starts. It is read later on the worker thread and in handleMsg, so it must be set before
     * startSubscribeMessage runs.
     */
    private String mNewDevName;
    /**
     * Starts true, so an untouched field passes the length check; only DevNameTextWatcher changes
     * it.
     */
    private boolean isDevNameValid = true;

    /**
     * Read from IS_STATION. When true no service is bound, and every naming button forwards to
     * AddStationStepActivity instead of subscribing.
     */
    private boolean isStation = false;//站设备模式
    private String mStationDevSn = "";

    /**
     * What-codes sent from the subscribe thread to mHandler. FAIL_TOKEN_EMPTY means no push token
     * was found, and FAIL_NETWORK_ERR means subscribeMessage returned nonzero.
     */
    private static final int MSG_ID_SUBSCRIBE_MSG_SUCCESS = 0;
    private static final int MSG_ID_SUBSCRIBE_MSG_FAIL_TOKEN_EMPTY = 1;
    private static final int MSG_ID_SUBSCRIBE_MSG_FAIL_NETWORK_ERR = 2;

    private DevListDatabaseHelper mDBHelper;

    private LinkBellServiceConnection mServiceConn;
    /**
     * Set and cleared by LinkBellServiceConnection on the main thread; it is null until the bind
     * completes, and always null in station mode.
     */
    private LinkBellService.LinkBellServiceBinder mServiceBinder;

    /**
     * Built during construction with the no-argument Handler constructor, so it uses the looper of
     * the thread creating the activity, which is the main thread.
     */
    private MyHandler mHandler = new MyHandler(this);

    /**
     * Holds the activity weakly so queued messages do not keep a destroyed activity alive; a
     * message that arrives after collection is dropped.
     */
    private static class MyHandler extends Handler{
        private WeakReference<AddDeviceStep3_2Activity> reference;
        private MyHandler(AddDeviceStep3_2Activity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AddDeviceStep3_2Activity activity = reference.get();
            if(activity != null)
                activity.handleMsg(msg);
        }
    }

    /**
     * Runs on the main thread once for each result posted by startSubscribeMessage. A finishing
     * activity ignores the result, so no database write or navigation happens while the screen is
     * closing.
     */
    public void handleMsg(Message msg) {
        if (isFinishing()) {
            return;
        }

        if (msg.what == MSG_ID_SUBSCRIBE_MSG_SUCCESS) {
            mLoadindDialog.dismiss();
            // Row for a subscribed device: notification is 1, and msgToken is the token carried in
            // msg.obj. SortId starts at -1 and is replaced by updateSortId below.
            ContentValues values = new ContentValues();
            values.put("devType", mDevType);
            values.put("devName", mNewDevName);
            values.put("uid", mUid);
            values.put("userName", mUserName);
            values.put("password", mPassword);
            values.put("notification", 1);
            values.put("lockId", mLockId);
            values.put("reserve2", mNotificationToken);
            values.put("msgToken", (String) msg.obj);
            values.put("reserve3", mDeviceVerCode);
            values.put("productName", "");
            values.put("modelName", "");
            values.put("pairedDevList", mPairedDevList);
            values.put("subscriptionTime", String.valueOf(System.currentTimeMillis()));
            values.put("isVThreeDevice", mIsVthreeDevice);
            values.put("SortId", -1);
            values.put("SupportPtz", mSupportPtz);
            try {
                // A uid already in the table is left untouched, but the steps below still run, so
                // the user still sees success and reaches the completion screen.
                if (!mDBHelper.hasDeviceExisted(mUid)) {
                    mDBHelper.insert(values);
                } else {
                    Log.e("LinkBell", "The device has already exists");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Must follow the insert, because it reads back the row stored for mUid.
            updateSortId();
            if (mServiceBinder != null) {
                mServiceBinder.notifyDeviceListChanged();
            }
            Toast.makeText(AddDeviceStep3_2Activity.this, getString(R.string.add_device_step3_add_success), Toast.LENGTH_SHORT).show();
            // CLEAR_TOP brings an existing instance of the completion activity forward and removes
            // the activities above it in the task.
            Intent intent = new Intent(AddDeviceStep3_2Activity.this, LinkBellSdk.getInstance().getDevAddCompleteActivityCls());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // The add-success broadcast goes out only when no OEM vendor is configured.
            if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NONE)) {
                Intent i = new Intent();
                i.setAction("action_add_device_success");
                sendBroadcast(i);
            }
            // Solar-powered device type
            if (mDevType == 11) {
                // Sent in addition to any add-success broadcast, after the completion screen has
                // already been started.
                Intent i = new Intent();
                i.setAction("action.show_solar_panel_installation");
                sendBroadcast(i);
            }

        } else if (msg.what == MSG_ID_SUBSCRIBE_MSG_FAIL_TOKEN_EMPTY) {
            if (!isFinishing()) {
                mLoadindDialog.dismiss();
                // Only the failure dialog is shown and nothing is stored, so the user can choose a
                // name again and retry.
                showSubscribeFailedDialog(R.string.add_device_step3_subscribe_notification_fail_token_empty_prompt);
            }
        } else if (msg.what == MSG_ID_SUBSCRIBE_MSG_FAIL_NETWORK_ERR) {
            if (!isFinishing()) {
                mLoadindDialog.dismiss();
                showSubscribeFailedDialog(R.string.add_device_step3_subscribe_notification_fail_network_err_prompt);
            }
        }
    }

    /**
     * The binder arrives asynchronously after bindService in onCreate, so every user of
     * mServiceBinder must handle null.
     */
    public class LinkBellServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mServiceBinder = (LinkBellService.LinkBellServiceBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBinder = null;
        }
    }

    /**
     * Queries by mUid and copies the first column of the first returned row into SortId for that
     * uid, replacing the -1 written at insert. A null or empty cursor leaves the row as it is; any
     * exception is only logged, and the cursor is closed in finally.
     */
    private void updateSortId() {
        Cursor cursor = null;
        try {
            cursor = mDBHelper.query(mUid);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int sortId = cursor.getInt(0);
                ContentValues values = new ContentValues();
                values.put("SortId", sortId);
                mDBHelper.update(values, mUid);
            }
        } catch (Exception e) {
            Log.e("DevSort", "update sort id exception");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_step3_2);
        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mBtnNameFrontDoor = findViewById(R.id.btn_add_device_step3_2_name_front_door);
        mBtnNameBackDoor = findViewById(R.id.btn_add_device_step3_2_name_back_door);
        mEditDevName = findViewById(R.id.et_devname);
        mBtnSave = findViewById(R.id.btn_dev_name_save);
        tv_philip_tip = findViewById(R.id.tv_philip_tip);
        // The tip text is made visible only for one vendor configuration; otherwise the layout's
        // own visibility applies.
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_PHILIPS_BELL)) {
            tv_philip_tip.setVisibility(View.VISIBLE);
        }
        // Not cancelable, so the user cannot dismiss it while the subscribe thread is still
        // running; only a handler result or onDestroy closes it.
        mLoadindDialog = new LoadingDialog.Builder(this).setCancelable(false).create();
        final Locale configLocale = Locale.getDefault();
        final int direction = TextUtils.getLayoutDirectionFromLocale(configLocale);
        // For right-to-left default locales the name field aligns its text to the end edge.
        if (direction == View.LAYOUT_DIRECTION_RTL) {
            mEditDevName.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        }
        mToolbar.setTitle("");
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
            mToolbarTitle.setText(R.string.add_device_step3_title_ylt);
        } else {
            mToolbarTitle.setText(R.string.add_device_step3_title);
        }
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);
        // Relabels the two preset buttons; the label text is what becomes the device name when one
        // of them is pressed.
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
            mBtnNameFrontDoor.setText(R.string.add_device_step3_name_living_room);
            mBtnNameBackDoor.setText(R.string.add_device_step3_name_back_yard);
        }

        // Keeps isDevNameValid current on every edit of the typed name.
        mEditDevName.addTextChangedListener(new DevNameTextWatcher(mEditDevName));
        // UID is used by every path: its prefix picks the push-token source, it keys the database
        // row, and it is forwarded to the station screen.
        mUid = getIntent().getStringExtra("UID");
        mUserName = getIntent().getStringExtra("USERNAME");
        mPassword = getIntent().getStringExtra("PASSWORD");
        mLockId = getIntent().getStringExtra("LOCK_ID");
        mNotificationToken = getIntent().getIntExtra("NOTIFICATION_TOKEN", 0);
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        isStation = getIntent().getBooleanExtra("IS_STATION", false);
        mStationDevSn = getIntent().getStringExtra("DEV_SN");
        mIsVthreeDevice = getIntent().getIntExtra("VthreeDevice", -1);
        mDeviceVerCode = getIntent().getIntExtra("DeviceVerCode", 0);
        mSupportPtz = getIntent().getIntExtra("supportPtz", 0);
        if (getIntent().getStringExtra("PairedDevList") != null) {
            mPairedDevList = getIntent().getStringExtra("PairedDevList");
            Log.d("LinkBell", "mPairedDevList: " + mPairedDevList);
        }
        mBtnNameFrontDoor.setOnClickListener(mOnClickListener);
        mBtnNameBackDoor.setOnClickListener(mOnClickListener);
        mBtnSave.setOnClickListener(mOnClickListener);
        // Created before any click can reach the insert or updateSortId; closed and set to null in
        // onDestroy.
        mDBHelper = new DevListDatabaseHelper(this);
        // Station mode never binds, so mServiceBinder stays null there and no device-list
        // notification is sent from this screen.
        if (!isStation) {
            mServiceConn = new LinkBellServiceConnection();
            bindService(new Intent(this, LinkBellService.class), mServiceConn, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected boolean supportSlideBack() {
        return false;
    }

    /* UI Callback */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Typed-name path: first rejects an exactly empty string, then a name the watcher
            // marked too long, and only after both checks forwards or subscribes.
            if (v == mBtnSave) {
                // The action runs only when isFastClick returns true.
                if(OnClickUtils.isFastClick()) {
                    mNewDevName = mEditDevName.getText().toString();
                    if ("".equals(mNewDevName)) {
                        Toast.makeText(AddDeviceStep3_2Activity.this, getString(R.string.add_device_step3_dev_name_empty), Toast.LENGTH_SHORT)
                                .show();
                    } else if (!isDevNameValid){
                        Toast.makeText(AddDeviceStep3_2Activity.this, getString(R.string.dev_name_lenth_error), Toast.LENGTH_SHORT)
                                .show();
                    }else {
                        if(isStation){
                            IntentConnectStation(mNewDevName);
                        }else {
                            startSubscribeMessage();
                        }
                    }
                }
            } else if (v == mBtnNameFrontDoor) {
                if(OnClickUtils.isFastClick()) {
                    // Preset buttons skip the empty and length checks and use their own label text
                    // as the name.
                    mNewDevName = ((TextView) v).getText().toString();
                    if(isStation){
                        IntentConnectStation(mNewDevName);
                    }else {
                        startSubscribeMessage();
                    }
                }
            } else if (v == mBtnNameBackDoor) {
                if(OnClickUtils.isFastClick()) {
                    mNewDevName = ((TextView) v).getText().toString();
                    if(isStation){
                        IntentConnectStation(mNewDevName);
                    }else {
                        startSubscribeMessage();
                    }
                }
            }
        }
    };

    /**
     * Hands off to AddStationStepActivity with type, uid, serial and chosen name; this activity
     * stays on the stack and stores nothing itself.
     */
    private void IntentConnectStation(String devName){
        Intent intent=new Intent(AddDeviceStep3_2Activity.this,AddStationStepActivity.class);
        intent.putExtra("DEV_TYPE", mDevType);
        intent.putExtra("UID",mUid);
        intent.putExtra("DEV_SN",mStationDevSn);
        intent.putExtra("DEV_NAME",devName);
        startActivity(intent);
    }
    /* Start subscribe message */
    private void startSubscribeMessage() {
        if (!isFinishing()) {
            mLoadindDialog.toShow();
        }

        // The token wait and the subscribe call run off the main thread. Results come back only
        // through mHandler, because handleMsg touches views and the database.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The prefix is the text before the first '-' in the uid. For example, a uid
                // starting "LBCS-" gives prefix LBCS, while a uid with no '-' gets an empty prefix
                // and takes the FCM_INFO branch.
                int cidLen = mUid.indexOf('-');
                String cidPrefix = "";
                if (cidLen != -1)
                    cidPrefix = mUid.substring(0, cidLen);
                if (cidPrefix.equals("LBCS")) {
                    //请求最新得 DPS TOKEN
                    // Without a bound service (not yet delivered, or disconnected) the stored
                    // token is polled as it is.
                    LinkBellService.LinkBellServiceBinder binder = mServiceBinder;
                    if (binder != null) {
                        // Asks the service to start getting a fresh token; the loop below waits
                        // for it to appear in the DPS_INFO preferences.
                        binder.notifyStartDps();
                    }
                    String msgToken = "";

                    SharedPreferences preferences= getSharedPreferences("DPS_INFO",MODE_PRIVATE);
                    msgToken = preferences.getString("DPS_TOKEN", "");

                    // Polls up to 20 times with a 500 ms sleep after each empty read, so the wait
                    // is about 10 seconds at most. A non-empty token ends the loop early; an
                    // interrupt also ends it, keeping the last value read.
                    for (int i = 0; i < 20; i++) {
                        msgToken = preferences.getString("DPS_TOKEN", "");
                        if (msgToken != null && msgToken.equals("")) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                        } else {
                            Log.d("LinkBell", "DPS token acquired:" + msgToken);
                            break;
                        }

                    }

                    // An empty token after polling reports FAIL_TOKEN_EMPTY without calling the
                    // API.
                    if (!TextUtils.isEmpty(msgToken)) {
                        Log.d("LinkBell", "Start Subscribe message for:" + mUid);
                        String pushApp = AppConstants.getPushArg(mUid);
                        // Blocking call on this worker thread; 0 means success, and any other
                        // value is reported as a network error.
                        int retVal = EasyCamApi.getInstance().subscribeMessage(mUid, AppConstants.getAppName(mUid), pushApp, msgToken, mNewDevName, mNotificationToken);
                        if (retVal != 0) {
                            Log.e("LinkBell", "Subscribe message failed");
                            mHandler.sendEmptyMessage(MSG_ID_SUBSCRIBE_MSG_FAIL_NETWORK_ERR);
                        } else {
                            // The token travels in msg.obj so that handleMsg can store it in the
                            // msgToken column.
                            Message msg = new Message();
                            msg.what = MSG_ID_SUBSCRIBE_MSG_SUCCESS;
                            msg.obj = msgToken;
                            mHandler.sendMessage(msg);
                        }
                    } else
                        mHandler.sendEmptyMessage(MSG_ID_SUBSCRIBE_MSG_FAIL_TOKEN_EMPTY);

                } else {
                    // Non-LBCS uids read the stored token once, with no polling and no request to
                    // the service.
                    SharedPreferences preferences = getSharedPreferences("FCM_INFO", MODE_PRIVATE);
                    String msgToken = preferences.getString("FCM_TOKEN_LACS", "");
                    if (!TextUtils.isEmpty(msgToken)) {
                        Log.d("LinkBell", "Start Subscribe message for:" + mUid);
                        String pushApp = AppConstants.getAppName(mUid);
                        String pushArg = AppConstants.getPushArg(mUid);
                        int retVal = EasyCamApi.getInstance().subscribeMessage(mUid, pushApp, pushArg, msgToken, mNewDevName, mNotificationToken);
                        if (retVal != 0) {
                            Log.e("LinkBell", "Subscribe message failed");
                            mHandler.sendEmptyMessage(MSG_ID_SUBSCRIBE_MSG_FAIL_NETWORK_ERR);
                        } else {
                            Message msg = new Message();
                            msg.what = MSG_ID_SUBSCRIBE_MSG_SUCCESS;
                            msg.obj = msgToken;
                            mHandler.sendMessage(msg);
                        }
                    } else {
                        mHandler.sendEmptyMessage(MSG_ID_SUBSCRIBE_MSG_FAIL_TOKEN_EMPTY);
                    }

                }
            }
        }).start();

    }

    /**
     * Confirms leaving the add flow. OK jumps to DoorBellMainActivity with CLEAR_TOP, dropping the
     * add screens above it, while Cancel keeps the user here.
     */
    private void showCancelDialog() {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(AddDeviceStep3_2Activity.this);
        builder.setTitle(R.string.add_device_step2_2_cancel_title);
        builder.setMessage(R.string.add_device_step2_2_cancel_message);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(AddDeviceStep3_2Activity.this, DoorBellMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Shows the failure reason with an OK button. A Skip button is added only for some vendor
     * configurations or when AppConstants.isLanTestMode is set, and Skip stores the device without
     * a subscription.
     */
    private void showSubscribeFailedDialog(int msgResId) {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(AddDeviceStep3_2Activity.this);
        builder.setTitle(R.string.add_device_step3_subscribe_notification_fail_title);
        builder.setMessage(msgResId);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_TEST_TOOL) || LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)
        || LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_THINK_PROTECTION) || AppConstants.isLanTestMode) {
            builder.setNegativeButton(R.string.btn_skip, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if(OnClickUtils.isFastClick()) {
                        unSubscribeSuccess();
                    }
                }
            });
        }
        builder.create().show();
    }

    /**
     * Builds the same row as the success path in handleMsg, but with notification 0 and an empty
     * msgToken, and sends no broadcasts. Both row builders must be kept in step when columns
     * change.
     */
    private void unSubscribeSuccess(){
        ContentValues values = new ContentValues();
        values.put("devType", mDevType);
        values.put("devName", mNewDevName);
        values.put("uid", mUid);
        values.put("userName", mUserName);
        values.put("password", mPassword);
        values.put("notification", 0);
        values.put("lockId", mLockId);
        values.put("reserve2", mNotificationToken);
        values.put("msgToken", "");
        values.put("reserve3", mDeviceVerCode);
        values.put("productName", "");
        values.put("modelName", "");
        values.put("pairedDevList", mPairedDevList);
        values.put("subscriptionTime", String.valueOf(System.currentTimeMillis()));
        values.put("isVThreeDevice", mIsVthreeDevice);
        values.put("SortId", -1);
        values.put("SupportPtz", mSupportPtz);
        try {
            if (!mDBHelper.hasDeviceExisted(mUid)) {
                mDBHelper.insert(values);
            } else {
                Log.e("LinkBell", "The device has already exists");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateSortId();
        if (mServiceBinder != null) {
            mServiceBinder.notifyDeviceListChanged();
        }
        Toast.makeText(AddDeviceStep3_2Activity.this, getString(R.string.add_device_step3_add_success), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(AddDeviceStep3_2Activity.this, LinkBellSdk.getInstance().getDevAddCompleteActivityCls());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /* UI Callback */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Toolbar Up opens the cancel dialog instead of leaving; super is still called afterwards.
        if (id == android.R.id.home) {
            showCancelDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back never closes the screen directly; only the
        // dialog's OK navigates away.
        showCancelDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog window from staying attached to a destroyed activity.
        if (mLoadindDialog != null) {
            mLoadindDialog.dismiss();
        }
        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }
        // Unbinds only when a binder was delivered; in station mode nothing was bound.
        if (mServiceBinder != null) {
            unbindService(mServiceConn);
        }
    }

    /**
     * Checks the name length on each edit; afterTextChanged and beforeTextChanged do nothing.
     */
    private class DevNameTextWatcher implements TextWatcher {

        private EditText mEdittext;

        public DevNameTextWatcher(EditText editText) {
            mEdittext = editText;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String devname = s.toString().trim();
            // Length is measured by StringUtil.stringLength on the trimmed text, with 32 as the
            // limit. The save button reads isDevNameValid instead of measuring again.
            if(StringUtil.stringLength(devname) > 32){
                isDevNameValid = false;
                // For example, a trimmed name measuring 33 sets the flag false, and editing it
                // back to 32 sets it true again, so the save check always reflects the latest
                // text.
                mEdittext.setError(getString(R.string.dev_name_lenth_error));
            }else {
                isDevNameValid = true;
            }
        }
    }

}
