/*
 * Shows the settings screen for one doorbell device, builds its list of setting entries from the
 * device type, and keeps a peer connection used to read and toggle motion detection and the
 * indicator lamp. onCreate reads the caller's extras, fills the list and wires the clicks;
 * onResume reads the password from the local device database and, when no handle is held, opens a
 * connection whose success chains a PIR info read and then a device info read, each reply setting
 * one switch. mHandle is the connection handle shared by every command, child screen and logout,
 * and is -1 when none is open. Deleting either unsubscribes and removes the database row on a
 * worker thread, or logs in through a second connector and sends a delete command. Most SDK
 * callbacks and worker results check isFinishing before touching views.
 */
package com.rallaria.linkbell.sdk.philips;

import android.animation.ArgbEvaluator;
import android.app.AlertDialog;
import android.app.SharedElementCallback;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoGetCommand;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECDevInfoSetCommand;
import com.rallaria.easycamsdk.ECGetPIRInfoCommand;
import com.rallaria.easycamsdk.ECPIRInfoParam;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECRestoreToFactoryCommand;
import com.rallaria.easycamsdk.ECRestoreToFactoryParam;
import com.rallaria.easycamsdk.ECSetPIRInfoCommand;
import com.rallaria.easycamsdk.ESDevListParam;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.ESRestoreToFactoryCommand;
import com.rallaria.easycamsdk.ESdeleteDevCommand;
import com.rallaria.easycamsdk.ESdeleteDevParam;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.activity.BatSelectActivity;
import com.rallaria.linkbell.sdk.activity.ChangePasswordActivity;
import com.rallaria.linkbell.sdk.activity.DebugActivity;
import com.rallaria.linkbell.sdk.activity.DeviceShareActivity;
import com.rallaria.linkbell.sdk.activity.DoorBellInfoActivity;
import com.rallaria.linkbell.sdk.activity.DoorBellVolumeSettingActivity;
import com.rallaria.linkbell.sdk.activity.LightSettingActivity;
import com.rallaria.linkbell.sdk.activity.MirrorFlipActivity;
import com.rallaria.linkbell.sdk.activity.PIRDataActivity;
import com.rallaria.linkbell.sdk.activity.PIRSettingActivity;
import com.rallaria.linkbell.sdk.activity.PwrFreqActivity;
import com.rallaria.linkbell.sdk.activity.RemoveAlarmSettingActivity;
import com.rallaria.linkbell.sdk.activity.RestoreToFactoryActivity;
import com.rallaria.linkbell.sdk.activity.StationAndVthreeFormatSdCardActivity;
import com.rallaria.linkbell.sdk.activity.SwipeBackBaseActivity;
import com.rallaria.linkbell.sdk.activity.TimeSettingActivity;
import com.rallaria.linkbell.sdk.adapter.SettingListAdapter;
import com.rallaria.linkbell.sdk.model.SettingItemInfo;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.AppBarStateChangeListener;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;
import com.rallaria.linkbell.sdk.widget.SwitchView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Each instance serves one device, identified by the UID extra. Its connector callbacks and
 * command classes are inner classes, so they read and write the activity's fields, above all
 * mHandle and the two parameter objects, directly.
 */
public class DoorPhilipSettingActivity extends SwipeBackBaseActivity {
    /**
     * Passed to terminateConnection as the type. Only TERMINATE_TYPE_FINISH makes the logout task
     * call finish once logout returns; TERMINATE_TYPE_FAIL only logs out and leaves the screen to
     * its caller.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;

    private DevListDatabaseHelper mDBHelper;
    /**
     * Supplies the header image from thumbnails cached under a key built from the UID or serial
     * number; see initDeviceView.
     */
    private FileCache mThumbnailCache;
    AppBarLayout mAppBarLayout;
    private CollapsingToolbarLayout mCollapsingToolbar;
    private Toolbar mToolbar;
    private ListView mDoorBellSettingListView;
    private ImageView mDeviceThumbnail;
    private TextView mToolBarText;
    private TextView mTextViewDevName;
    private View mLayoutToolbarDivider1;
    private View mLayoutToolbarDivider2;
    private RelativeLayout mRlRestoreToFactory;
    private RelativeLayout mRlDeleteDevice;

    private LinearLayout mDevInfoLayout;
    private LinearLayout mTimeLayout;
    private LinearLayout mChangePasswordLayout;
    private ImageView mIvSettingTip;
    private CustomAlertDialog mCustomAlertDialog;

    private String mUid;
    private String mDevName;
    /**
     * Taken from the DEV_TYPE extra, 0 when absent. It picks the header image, which fixed rows
     * are visible, which list entries exist, and whether mStationPeerConnector is created.
     */
    private int mDevType;
    /**
     * A value of 1 shows the setting tip icon; any other value, including the default 0, hides it.
     */
    private int mNewFWCheckStatus;
    /**
     * Filled from column 5 of the device's database row in onResume and used by both connectors'
     * logins, including the retries.
     */
    private String mPassword;
    private String mMacDev;
    private String mDevSn;
    private String mMsgToken;
    /**
     * Both default to -1 when the extras are absent. Only a mHasNotificationSubscribed of exactly
     * 1 makes a delete call unSubscribe before removing the row; mNotToken and mMsgToken are only
     * passed to that call and logged.
     */
    private int mNotToken;
    private int mHasNotificationSubscribed;
    private SwitchView pirSwitchView;
    private SwitchView lampSwitchView;
    private LoadingDialog mLoadingDialog;

    /**
     * mStationPeerConnector stays null unless onCreate's device type and MAC test passes, so every
     * use of it checks for null first.
     */
    private EasyCamPeerConnector mECPeerConnector;
    private StationPeerConnector mStationPeerConnector;
    /**
     * Created empty in onCreate and replaced by the objects the get commands return. The switch
     * clicks edit and send these same objects, so fields not touched by a click go back as last
     * read.
     */
    private ECPIRInfoParam mPIRInfoParam;
    private ECDevInfoParam mECDevInfoParam;

    /**
     * Message ids the delete worker thread posts to myHandler; handleMsg switches on them on the
     * main thread.
     */
    private final int MSG_ID_DELETE_DEVICE_SUCCESS = 3;
    private final int MSG_ID_DELETE_DEVICE_FAILED = 4;
    /**
     * Filled once by getSettingList during onCreate, before mSettingListAdapter is built on it.
     */
    private List<SettingItemInfo> mSettingList = new ArrayList<>();
    private SettingListAdapter mSettingListAdapter;
    /**
     * Handle returned by a connector's start, -1 when none. onConnectResult ignores results whose
     * handle differs from it, and terminateConnection resets it to -1 as soon as logout is
     * scheduled.
     */
    private int mHandle = -1;
    /**
     * Used to read and write the paired device list JSON held in the database row.
     */
    private Gson mGson = new Gson();

    /**
     * From the isVthreeDevice extra; its only effect is adding the SD card entry to the list.
     */
    private boolean isVthreeDevice = false;

    private MyHandler myHandler = new MyHandler(this);

    /**
     * Holds the activity through a WeakReference, so a message still queued does not keep a
     * destroyed activity reachable; a message that arrives after the activity has been collected
     * is dropped.
     */
    private static class MyHandler extends Handler {
        private WeakReference<DoorPhilipSettingActivity> reference;

        private MyHandler(DoorPhilipSettingActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DoorPhilipSettingActivity activity = reference.get();
            if (activity != null) {
                activity.handleMsg(msg);
            }
        }
    }

    /**
     * Receives the outcome of unsubscribleMsgForDelete on the main thread. Success dismisses the
     * loading dialog, shows a toast and closes the screen; failure dismisses the dialog and offers
     * a retry for the same device. Messages that arrive once the activity is finishing do nothing.
     */
    private void handleMsg(Message message) {
        if (isFinishing()) {
            return;
        }

        switch (message.what) {
            case MSG_ID_DELETE_DEVICE_SUCCESS:
                if (mLoadingDialog != null) {
                    mLoadingDialog.toDismiss();
                }
                ActivtyUtil.openToast(this, getString(R.string.device_delete_success));
                finish();
                break;

            case MSG_ID_DELETE_DEVICE_FAILED:
                if (isFinishing()) {
                    return;
                }
                if (mLoadingDialog != null) {
                    mLoadingDialog.toDismiss();
                }
                // The worker puts the UID of the device it tried to delete in obj, so the retry
                // dialog deletes that device and not whatever mUid holds later.
                String failuid = (String) message.obj;
                showDeleteDeviceFailDialog(failuid);
                break;

            default:
                break;
        }
    }


    /**
     * Order matters here: the views are found before setOnclickListener and the listeners use
     * them, mThumbnailCache is created before initDeviceView reads from it, the extras are read
     * before initDeviceView and getSettingList test the device type, and the list is filled before
     * the adapter wraps it. No connection is opened here; onResume does that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_bell_philip_setting);
        ImmersionBarUtil.setTopBar(this, R.id.bell_setting_top_view);

        mDBHelper = new DevListDatabaseHelper(this);
        mAppBarLayout = findViewById(R.id.doorbell_setting_appbar_layout);
        mCollapsingToolbar = findViewById(R.id.doorbell_setting_collapsing_toolbar_layout);
        mToolbar = findViewById(R.id.toolbar);
        mDoorBellSettingListView = findViewById(R.id.lv_doorbell_setting);
        mDeviceThumbnail = findViewById(R.id.iv_doorbell_setting_device_thumbnail);
        mToolBarText = findViewById(R.id.tv_doorbell_setting_toolbar_title);
        mTextViewDevName = findViewById(R.id.tv_doorbell_setting_dev_name);
        mLayoutToolbarDivider1 = findViewById(R.id.layout_doorbell_setting_toolbar_divider1);
        mLayoutToolbarDivider2 = findViewById(R.id.layout_doorbell_setting_toolbar_divider2);

        mCollapsingToolbar.setTitleEnabled(false);
        mRlRestoreToFactory = findViewById(R.id.rl_device_Restore_to_factory);
        mRlDeleteDevice = findViewById(R.id.rl_delete_device);

        mDevInfoLayout = findViewById(R.id.ll_dev_setting_dev_info);
        mTimeLayout = findViewById(R.id.ll_dev_setting_time);
        mChangePasswordLayout = findViewById(R.id.ll_dec_change_password);
        mIvSettingTip = findViewById(R.id.iv_doorbell_setting_tip);

        pirSwitchView = findViewById(R.id.sw_pir_setting_enable);
        lampSwitchView = findViewById(R.id.sw_lamp_setting_enable);

        // Built non-cancelable, so it can only be dismissed by code until a connector's
        // onPreparedConnection makes it cancelable.
        mLoadingDialog = new LoadingDialog.Builder(this)
                .setCancelable(false).create();

        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_KODAK)) {
            mToolbar.setNavigationIcon(R.drawable.ic_toolbar_return_kodak);
            mLayoutToolbarDivider1.setVisibility(View.VISIBLE);
            mLayoutToolbarDivider2.setVisibility(View.VISIBLE);
        }

        mToolBarText.setText(R.string.doorbell_setting);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back_white);

        mThumbnailCache = new FileCache(this);

        // Extras supplied by the caller; a missing string stays null and a missing int takes the
        // default given here.
        mUid = getIntent().getStringExtra("UID");
        mDevName = getIntent().getStringExtra("DEV_NAME");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mNewFWCheckStatus = getIntent().getIntExtra("NEW_FW", 0);
        mMacDev = getIntent().getStringExtra("macDev");
        mDevSn = getIntent().getStringExtra("DEV_SN");
        mMsgToken = getIntent().getStringExtra("MsgToken");
        mNotToken = getIntent().getIntExtra("NotToken", -1);
        mHasNotificationSubscribed = getIntent().getIntExtra("HasNotificationSubscribed", -1);
        isVthreeDevice = getIntent().getBooleanExtra("isVthreeDevice", false);

        initDeviceView();

        // The EasyCam connector exists for every device type and is the one onResume starts; the
        // station connector below is only used once a delete begins.
        mECPeerConnector = new EasyCamPeerConnector();
        // Station, device types 768..773 or devices with a MAC go through the station connector
        if (mDevType == 14 || (mDevType >= 768 && mDevType <= 773)
                || !TextUtils.isEmpty(mMacDev)) {
            mStationPeerConnector = new StationPeerConnector();
        }
        mTextViewDevName.setText(mDevName);

        // getSettingList must fill mSettingList before the adapter is created on it, since the
        // adapter is given that list.
        getSettingList();
        setOnclickListener();
        mSettingListAdapter = new SettingListAdapter(this, mSettingList, true);
        mDoorBellSettingListView.setAdapter(mSettingListAdapter);

        mDoorBellSettingListView.setOnItemClickListener(mOnItemClickListener);

        // Fades the large header into the toolbar. At the collapsed and expanded end states the
        // alphas and scrim jump straight to their final values; onOffsetChanged blends them while
        // the bar is between the two.
        mAppBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                if (null != mToolBarText) {
                    if (state == State.COLLAPSED) {
                        mTextViewDevName.setAlpha(0);
                        mDeviceThumbnail.setAlpha(0);
                        mLayoutToolbarDivider1.setAlpha(1);
                        mLayoutToolbarDivider2.setAlpha(1);
                        mCollapsingToolbar.setContentScrimColor(ContextCompat.getColor(DoorPhilipSettingActivity.this, R.color.colorPrimary));
                    } else if (state == State.EXPANDED) {
                        mTextViewDevName.setAlpha(1);
                        mDeviceThumbnail.setAlpha(1);
                        mLayoutToolbarDivider1.setAlpha(0);
                        mLayoutToolbarDivider2.setAlpha(0);
                        mCollapsingToolbar.setContentScrimColor(ContextCompat.getColor(DoorPhilipSettingActivity.this, android.R.color.transparent));
                    }
                }
            }

            @Override
            public void onOffsetChanged(State state, float absValue) {
                if (null != mToolBarText && state == State.IDLE) {
                    // For an absValue of 0.25 the thumbnail and name get alpha 0.75, both dividers
                    // 0.25, and the scrim a colour a quarter of the way from transparent to
                    // colorPrimary through ArgbEvaluator.
                    mDeviceThumbnail.setAlpha(1 - absValue);
                    mTextViewDevName.setAlpha(1 - absValue);
                    mLayoutToolbarDivider1.setAlpha(absValue);
                    mLayoutToolbarDivider2.setAlpha(absValue);
                    mCollapsingToolbar.setContentScrimColor((Integer) new ArgbEvaluator().evaluate(absValue,
                            ContextCompat.getColor(DoorPhilipSettingActivity.this, android.R.color.transparent),
                            ContextCompat.getColor(DoorPhilipSettingActivity.this, R.color.colorPrimary)));
                }
            }
        });

        // Both overrides only call super, so the shared element transition into this screen keeps
        // its default behaviour.
        setEnterSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onSharedElementStart(List<String> sharedElementNames, List<View> sharedElements, List<View> sharedElementSnapshots) {
                super.onSharedElementStart(sharedElementNames, sharedElements, sharedElementSnapshots);
            }

            @Override
            public void onSharedElementEnd(List<String> sharedElementNames, List<View> sharedElements, List<View> sharedElementSnapshots) {
                super.onSharedElementEnd(sharedElementNames, sharedElements, sharedElementSnapshots);
            }
        });

        mPIRInfoParam = new ECPIRInfoParam();
        mECDevInfoParam = new ECDevInfoParam();
        // Reads the switch position at click time and sends the whole mPIRInfoParam, so the other
        // PIR fields go back as the last read returned them. The loading dialog stays up until the
        // set command's callbacks, or the device info read its success starts, dismiss it.
        pirSwitchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pirSwitchView.isOpened()) {
                    mPIRInfoParam.setEnable(true);
                } else {
                    mPIRInfoParam.setEnable(false);
                }
                mLoadingDialog.toShow();
                EasyCamSetPIRInfoCommand command = new EasyCamSetPIRInfoCommand(mHandle, mPIRInfoParam);
                ECCommander.getInstance().send(command);
            }
        });

        lampSwitchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The indicator flag is sent as 1 for on and 0 for off, the same encoding
                // EasyCamDevInfoGetCommand reads back to set this switch.
                if (lampSwitchView.isOpened()) {
                    mECDevInfoParam.setIndicatorEnable(1);
                } else {
                    mECDevInfoParam.setIndicatorEnable(0);
                }
                mLoadingDialog.toShow();
                EasyCamDevInfoSetCommand command = new EasyCamDevInfoSetCommand(mHandle, mECDevInfoParam);
                ECCommander.getInstance().send(command);
            }
        });

    }

    /**
     * Picks the header image. Type 14 gets a fixed drawable; every other type first tries the
     * cached large thumbnail and falls back to a default drawable chosen by OEM_VENDOR. For
     * example, a UID of ABC123 looks up the cache key Thumbnail_ABC123_large.
     */
    private void initDeviceView() {
        if (mDevType == 14) {
            mDeviceThumbnail.setImageResource(R.drawable.station_setting);
        } else {

            Bitmap cacheBitmap = null;
            // Device types 768..773 cache their thumbnail by serial number instead of UID
            if (mDevType >= 768 && mDevType <= 773) {
                cacheBitmap = mThumbnailCache.getBitmap("Thumbnail_" + mDevSn + "_large");
                // Types 768 to 773 also hide the restore row here; getSettingList leaves out their
                // restore entry by the same range test.
                mRlRestoreToFactory.setVisibility(View.GONE);
            } else {
                cacheBitmap = mThumbnailCache.getBitmap("Thumbnail_" + mUid + "_large");
            }
            // The vendor checks run in order and the first match wins; a vendor matching none of
            // them gets the generic default_thumbnail.
            if (cacheBitmap != null) {
                mDeviceThumbnail.setImageBitmap(cacheBitmap);
            } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
                mDeviceThumbnail.setImageResource(R.drawable.default_thumbnail_ylt);
            } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ANGOO)) {
                mDeviceThumbnail.setImageResource(R.drawable.default_thumbnail_angoo);
            } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NVDP)) {
                mDeviceThumbnail.setImageResource(R.drawable.default_thumbnail_nvdp);
            } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_KODAK)) {
                mDeviceThumbnail.setImageResource(R.drawable.default_thumbnail_kodak);
            } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_BESTHOME)) {
                mDeviceThumbnail.setImageResource(R.drawable.default_thumbnail_besthome);
            } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ASTA_EYE)) {
                mDeviceThumbnail.setImageResource(R.drawable.asta_eye_thumbnail);
            } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_PHILIPS_BELL)) {
                mDeviceThumbnail.setImageResource(R.drawable.philips_bell_thumbnail);
            } else {
                mDeviceThumbnail.setImageResource(R.drawable.default_thumbnail);
            }
        }
    }

    /**
     * Runs on every return to the screen. It rereads the row for mUid so a changed password or
     * name is shown and used, and starts a connection only when none is in progress and mHandle is
     * below 0, so an open connection is kept rather than opened twice.
     */
    @Override
    protected void onResume() {
        if (mUid != null) {
            Cursor cursor = null;
            try {
                cursor = mDBHelper.query(mUid);
                // If the row is missing, the cursor has no row and getString throws; the catch
                // then skips the connect, and the cursor is still closed below.
                cursor.moveToFirst();
                mPassword = cursor.getString(5);
                mDevName = cursor.getString(2);
                mTextViewDevName.setText(mDevName);
                if (!mECPeerConnector.isConnecting() && mHandle < 0) {
                    // The handle is stored as soon as start returns, before the connection
                    // completes, so onConnectResult can match its result against mHandle.
                    mHandle = mECPeerConnector.start(mUid, mPassword);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        super.onResume();

    }

    /**
     * Wires the fixed rows below the list and sets their visibility from mDevType and
     * mNewFWCheckStatus. The info, time and password rows pass the current mHandle as
     * Link_Handler, which is -1 when no connection is open.
     */
    private void setOnclickListener() {
        mRlRestoreToFactory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRestoreAlertDialog();
            }
        });

        mRlDeleteDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDeviceAlertDialog(mUid);
            }
        });

        if (mNewFWCheckStatus == 1) {
            mIvSettingTip.setVisibility(View.VISIBLE);
        } else {
            mIvSettingTip.setVisibility(View.GONE);
        }

        mDevInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DoorPhilipSettingActivity.this, DoorBellInfoActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("DEV_TYPE", mDevType);
                intent.putExtra("NEW_FW", mNewFWCheckStatus);
                intent.putExtra("DEV_NAME", mDevName);
                intent.putExtra("DEV_MAC", mMacDev);
                intent.putExtra("Link_Handler", mHandle);
                startActivity(intent);
            }
        });

        // Types 768 to 773 hide the time and password rows; every other type shows them.
        if (mDevType >= 768 && mDevType <= 773) {
            mTimeLayout.setVisibility(View.GONE);
            mChangePasswordLayout.setVisibility(View.GONE);
        } else {
            mTimeLayout.setVisibility(View.VISIBLE);
            mChangePasswordLayout.setVisibility(View.VISIBLE);
        }

        mTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DoorPhilipSettingActivity.this, TimeSettingActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("DEV_TYPE", mDevType);
                intent.putExtra("DEV_MAC", mMacDev);
                intent.putExtra("Link_Handler", mHandle);
                startActivity(intent);

            }
        });

        mChangePasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DoorPhilipSettingActivity.this, ChangePasswordActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("DEV_TYPE", mDevType);
                intent.putExtra("Link_Handler", mHandle);
                startActivity(intent);
            }
        });
    }


    /**
     * Confirms the delete and then takes one of two paths. Cancel only closes the dialog; the
     * screen and the device stay as they are.
     */
    private void showDeleteDeviceAlertDialog(final String uid) {
        Log.d("LinkBell", "showDeleteDeviceAlertDialog");
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(R.string.device_list_delete_title);
        builder.setMessage(R.string.device_list_delete_message);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The station path needs both a created station connector and a non-empty MAC. Any
                // other device, type 14 without a MAC included, is deleted by unsubscribing and
                // removing its row.
                if (mStationPeerConnector != null && !TextUtils.isEmpty(mMacDev)) {
                    // A device paired to a station is unpaired on the station (action 2).
                    terminateConnection(mHandle, TERMINATE_TYPE_FAIL);
                    // The old EasyCam handle has just been scheduled for logout and mHandle reset
                    // to -1; the station handle now replaces it so the station connector's
                    // onConnectResult accepts its own result.
                    mHandle = mStationPeerConnector.start(uid, mPassword, mMacDev, 2);
                } else {
                    unsubscribleMsgForDelete(uid);
                }
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        CustomAlertDialog dialog = builder.create();
        dialog.show();
    }

    /*
    * 删除设备的时候自动提交取消订阅信息， 并删除数据库内容
    */
    private void unsubscribleMsgForDelete(final String uid) {
        // A null uid does nothing, and no loading dialog is shown.
        if (uid != null) {
            try {
                // Resets cancelability, which onPreparedConnection may have turned on with a
                // listener that finishes the screen, so the dialog stays up until the worker
                // reports back.
                mLoadingDialog.setCancelable(false);
                mLoadingDialog.toShow();
                // Unsubscribing and deleting run on a worker thread. Results return to the UI
                // thread through myHandler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        Log.d("LinkBell", "Unsubcribe message of mMsgToken:" + mMsgToken + "---" + mNotToken);

                        // Only a device recorded as subscribed is unsubscribed first. A nonzero
                        // result from unSubscribe keeps the row and posts a failure, so the user
                        // can retry; a result of 0 deletes the row and posts success.
                        if (mHasNotificationSubscribed == 1) {
                            int result = EasyCamApi.getInstance().unSubscribe(uid, AppConstants.getAppName(uid), AppConstants.getPushArg(uid), mMsgToken, mNotToken);
                            if (result == 0) {
                                try {
                                    // An exception while deleting the row is only logged; the
                                    // screen still reports success and closes.
                                    mDBHelper.delete(DoorPhilipSettingActivity.this, uid);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e("LinkBell", "Delete device exception:" + e.getMessage());
                                }
                                // Posted from the worker thread; myHandler was created on the main
                                // thread with the activity, so handleMsg runs there.
                                myHandler.sendEmptyMessage(MSG_ID_DELETE_DEVICE_SUCCESS);
                            } else {
                                Message resultMsg = new Message();
                                resultMsg.what = MSG_ID_DELETE_DEVICE_FAILED;
                                resultMsg.obj = uid;
                                myHandler.sendMessage(resultMsg);
                            }
                        } else {
                            try {
                                mDBHelper.delete(DoorPhilipSettingActivity.this, uid);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("LinkBell", "Delete device exception:" + e.getMessage());
                            }
                            myHandler.sendEmptyMessage(MSG_ID_DELETE_DEVICE_SUCCESS);

                        }
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("LinkBell", "Delete device exception:" + e.getMessage());
            }
        }

    }

    /**
     * Retry reruns only the unsubscribe path for the UID that failed, never the station path;
     * cancel leaves the screen open with the device kept.
     */
    private void showDeleteDeviceFailDialog(final String uid) {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(R.string.device_delete_false);
        builder.setMessage(R.string.device_delete_failed_msg);
        builder.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                unsubscribleMsgForDelete(uid);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        CustomAlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 恢复出厂
     */
    private void showRestoreAlertDialog() {
        // Offers a factory reset sent over the EasyCam connection; the station reset command is
        // only sent when the station connector's action is 1.
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(R.string.doorbell_setting_restore_title);
        builder.setMessage(R.string.doorbell_setting_restore_message);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // A reset is sent when a connection is in progress or a handle is held; otherwise
                // the failure result shows at once without sending anything.
                if (mECPeerConnector.isConnecting() || mHandle >= 0) {

                    EasyCamRestoreToFactoryCommand command = new EasyCamRestoreToFactoryCommand(mHandle, new ECRestoreToFactoryParam());
                    int result = ECCommander.getInstance().send(command);
                    // The result shown reflects only send's return value: a non-negative return
                    // shows success without waiting for the device's reply, and a later
                    // onCommandFail goes on to toConnectTimeOut.
                    if (result < 0) {
                        showRestoreToFactoryFailOrSuccessDialog(getString(R.string.doorbell_setting_restore_result),
                                getString(R.string.doorbell_setting_restore_result_fail));
                    } else {
                        showRestoreToFactoryFailOrSuccessDialog(getString(R.string.doorbell_setting_restore_result),
                                getString(R.string.doorbell_setting_restore_result_success));
                    }

                } else {
                    showRestoreToFactoryFailOrSuccessDialog(getString(R.string.doorbell_setting_restore_result),
                            getString(R.string.doorbell_setting_restore_result_fail));
                }
            }
        });

        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });

        CustomAlertDialog dialog = builder.create();
        dialog.show();
        // Set after show, so the back key does not close it and only the two buttons do.
        dialog.setCancelable(false);
    }

    // Item ids are the SettingItemInfo ids set in getSettingList()
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        // Opens the child screen for the entry's id, passing the UID and, depending on the screen,
        // the type and MAC; an id with no branch does nothing. Only the volume branch passes
        // Link_Handler, so the other child screens get no handle.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (id == 0) {
                Intent intent = new Intent(DoorPhilipSettingActivity.this, DoorBellInfoActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("DEV_TYPE", mDevType);
                intent.putExtra("NEW_FW", mNewFWCheckStatus);
                intent.putExtra("DEV_NAME", mDevName);
                intent.putExtra("DEV_MAC", mMacDev);

                startActivity(intent);
            } else if (id == 1) {
                Intent intent = new Intent(DoorPhilipSettingActivity.this, BatSelectActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("DEV_TYPE", mDevType);
                intent.putExtra("DEV_MAC", mMacDev);
                startActivity(intent);

            } else if (id == 2) {
                Intent intent = new Intent(DoorPhilipSettingActivity.this, TimeSettingActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("DEV_TYPE", mDevType);
                intent.putExtra("DEV_MAC", mMacDev);
                startActivity(intent);

            } else if (id == 3) {
                Intent intent = new Intent(DoorPhilipSettingActivity.this, ChangePasswordActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("DEV_TYPE", mDevType);
                startActivity(intent);

            } else if (id == 16) {
                Intent intent = new Intent(DoorPhilipSettingActivity.this, PIRSettingActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("DEV_TYPE", mDevType);
                intent.putExtra("DEV_MAC", mMacDev);
                Log.d("LinkBell", "DevType:" + mDevType);
                startActivity(intent);
            } else if (id == 5) {
                Intent intent = new Intent(DoorPhilipSettingActivity.this, MirrorFlipActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("DEV_TYPE", mDevType);
                intent.putExtra("DEV_MAC", mMacDev);
                startActivity(intent);
            } else if (id == 6) {
                Intent intent = new Intent(DoorPhilipSettingActivity.this, PwrFreqActivity.class);
                intent.putExtra("UID", mUid);
                startActivity(intent);

            } else if (id == 7) {
                Intent intent = new Intent(DoorPhilipSettingActivity.this, DoorBellVolumeSettingActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("DEV_TYPE", mDevType);
                intent.putExtra("DEV_MAC", mMacDev);
                intent.putExtra("Link_Handler", mHandle);
                startActivity(intent);
            } else if (id == 13) {
                Intent intent = new Intent(DoorPhilipSettingActivity.this, RemoveAlarmSettingActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("DEV_TYPE", mDevType);
                intent.putExtra("DEV_MAC", mMacDev);
                startActivity(intent);
            } else if (id == 8) {
                Intent intent = new Intent(DoorPhilipSettingActivity.this, LightSettingActivity.class);
                intent.putExtra("UID", mUid);
                startActivity(intent);

            } else if (id == 9) {
                Intent intent = new Intent(DoorPhilipSettingActivity.this, RestoreToFactoryActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("DEV_TYPE", mDevType);
                startActivity(intent);

            }
            else if (id == 10) {

                Intent intent = new Intent(DoorPhilipSettingActivity.this, DeviceShareActivity.class);
                intent.putExtra("UID", mUid);
                startActivity(intent);

            }
            else if (id == 11) {
                Intent intent = new Intent(DoorPhilipSettingActivity.this, DebugActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("DEV_TYPE", mDevType);
                startActivity(intent);
            }
            else if (id == 12) {
                Intent intent = new Intent(DoorPhilipSettingActivity.this, PIRDataActivity.class);
                intent.putExtra("UID", mUid);
                startActivity(intent);
            }
            else if (id == 15) {
                Intent intent = new Intent(DoorPhilipSettingActivity.this, StationAndVthreeFormatSdCardActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("DEV_TYPE", mDevType);
                startActivity(intent);
            }
        }
    };

    /**
     * 获取列表
     */
    private void getSettingList() {
        // Appends entries in display order, and each id is the key onItemClick dispatches on. For
        // type 0 with isVthreeDevice false the ids come out as 1, 7, 10, 16, 5, 6, 13, 9, 11, 12;
        // for type 14 as 15, 10, 9, 11; for type 770 as 1, 7, 16, 5, 6, 13, 11, 12.
        SettingItemInfo settingItemInfo;

        // The battery type entry only exists for types 0 and 770, and then comes first.
        if (mDevType == 0 || mDevType == 770) {
            settingItemInfo = new SettingItemInfo();
            settingItemInfo.settingName = getString(R.string.battery_type_setting);
            settingItemInfo.type = 0;
            settingItemInfo.id = 1;
            mSettingList.add(settingItemInfo);

        }

        // Every type except 14 gets the volume entry; the YLT vendor gets a volume-only label,
        // others a label that also names the LED switch.
        if (mDevType != 14) {
            settingItemInfo = new SettingItemInfo();
            if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
                settingItemInfo.settingName = getString(R.string.doorbell_setting_volume);
            } else {
                settingItemInfo.settingName = getString(R.string.doorbell_setting_volume_and_led_switch);
            }
            settingItemInfo.type = 0;
            settingItemInfo.id = 7;
            settingItemInfo.showTip = false;
            mSettingList.add(settingItemInfo);

        }

        // The SD card entry appears for type 14 or when isVthreeDevice is set, and sits right
        // after the volume entry when both exist.
        if (14 == mDevType || isVthreeDevice) {
            settingItemInfo = new SettingItemInfo();
            settingItemInfo.settingName = getString(R.string.station_sd_card_title);
            settingItemInfo.type = 0;
            settingItemInfo.id = 15;
            mSettingList.add(settingItemInfo);
        }

        // Sharing is left out for types 768 to 773, the same range that hides the time and
        // password rows.
        if (mDevType < 768 || mDevType > 773) {
            settingItemInfo = new SettingItemInfo();
            settingItemInfo.settingName = getString(R.string.dev_share_page_title);
            settingItemInfo.type = 0;
            settingItemInfo.id = 10;
            mSettingList.add(settingItemInfo);
        }

        // The other entries the click listener handles.
        boolean camera = mDevType != 14;
        // camera is true for every type except 14, so type 14 gets only the restore and debug
        // entries from this group.
        addSettingItem(camera, R.string.dev_setting_pir_setting, 16);
        addSettingItem(camera, R.string.dev_setting_mirror_flip, 5);
        addSettingItem(camera, R.string.dev_setting_power_frequency, 6);
        addSettingItem(camera, R.string.dev_setting_remove_alarm_setting, 13);
        // Restore follows the same range test as sharing, so types 768 to 773 get no restore
        // entry.
        addSettingItem(mDevType < 768 || mDevType > 773, R.string.doorbell_setting_restore, 9);
        addSettingItem(true, R.string.dev_setting_debug, 11);
        addSettingItem(camera, R.string.dev_setting_pir_data, 12);
    }

    /**
     * Appends one entry of type 0 when show is true and does nothing otherwise, so the list order
     * is the order of the calls.
     */
    private void addSettingItem(boolean show, int nameRes, int id) {
        if (show) {
            SettingItemInfo settingItemInfo = new SettingItemInfo();
            settingItemInfo.settingName = getString(nameRes);
            settingItemInfo.type = 0;
            settingItemInfo.id = id;
            mSettingList.add(settingItemInfo);
        }
    }

    /**
     * The home arrow finishes with the reverse transition instead of a plain finish; super still
     * runs and its result is returned for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            ActivityCompat.finishAfterTransition(this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected boolean isShowWhiteBar() {
        return false;
    }


    /**
     * Opens the EasyCam connection used for reading and setting parameters and for the reset.
     * start remembers the UID and password so retry repeats the same login, and the caller stores
     * the returned handle in mHandle. Its own mUid and mPassword hide the activity's fields of the
     * same names.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
        static final int CONNECT_TIMEOUT = 15000;

        private String mUid;
        private String mPassword;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mUid = uid;
            mPassword = password;
            // Sends the local broadcast address from BroastAddr with the login; the remaining
            // numeric arguments are fixed values.
            return super.start(7, uid, password,
                    BroastAddr.getAddr(getApplicationContext()),
                    CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return start(mUid, mPassword);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            mLoadingDialog.toShow();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int battery, int errorCode) {
            if (isFinishing()) {
                return;
            }

            // Drops results for any handle other than the current one, such as a handle that
            // terminateConnection has already logged out by resetting mHandle to -1.
            if (mHandle != handle) {
                Log.d("LinkBell", "Ignore old connect result");
                return;
            }

            // On success the read chain starts with PIR info; its callback sends the device info
            // read. If the first read cannot be sent, the dialog closes and only the failure
            // dialog is offered.
            if (errorCode == 0) {
                mHandle = handle;
                EasyCamGetPIRInfoCommand command = new EasyCamGetPIRInfoCommand(mHandle, mPIRInfoParam);
                int ret = ECCommander.getInstance().send(command);
                if (ret < 0) {
                    mLoadingDialog.toDismiss();
                    showGetParamFailDialog();
                }
            } else {

                // Any nonzero error ends the loading dialog and goes through onConnectFail, which
                // logs out the handle and offers a retry.
                mLoadingDialog.toDismiss();
                onConnectFail(errorCode, uid);
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }


    //输入设备的密码，登陆到设备
    private class StationPeerConnector extends ESPeerConnector {
        /**
         * The station login is given twice the EasyCam connector's timeout value.
         */
        static final int CONNECT_TIMEOUT = 30000;

        /**
         * Kept for retry. mMac and mAction are not sent by start but decide what onConnectResult
         * does after login: action 1 sends a factory reset and action 2 sends the delete command
         * for mMac. The activity's retry choices test mUid to tell whether start has run.
         */
        String mUid;
        String mPassword;
        String mMac;
        int mAction = 0;

        public int start(String uid, String password, String mac, int action) {
            Log.d("LinkBell", "Start station connect to peer:" + uid);
            mUid = uid;
            mPassword = password;
            mMac = mac;
            mAction = action;
            // The third argument is passed empty and the password goes fourth, unlike the EasyCam
            // login.
            return super.start(7, uid, "", password,
                    CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return start(mUid, mPassword, mMac, mAction);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            mLoadingDialog.toShow();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int battery, int errorCode) {
            if (isFinishing()) {
                return;
            }

            // A stale result still ends the loading dialog and reports the pending action as
            // failed: action 1 shows the restore failure dialog, whose OK closes the screen, and
            // action 2 shows a toast.
            if (mHandle != handle) {
                Log.d("LinkBell", "Ignore old connect result" + errorCode);
                mLoadingDialog.toDismiss();
                if (mAction == 1) {
                    showRestoreToFactoryFailOrSuccessDialog(getString(R.string.doorbell_setting_restore_result),
                            getString(R.string.doorbell_setting_restore_result_fail));
                } else if (mAction == 2) {
                    ActivtyUtil.openToast(DoorPhilipSettingActivity.this, getString(R.string.device_delete_false));
                }
                return;
            }

            Log.d("LinkBell", "station connect success" + errorCode);
            // On success the command for mAction is sent with the new handle; its reply arrives in
            // that command's callbacks. A send that fails at once ends the dialog and shows a
            // failure result.
            if (errorCode == 0) {
                mHandle = handle;
                if (mAction == 1) {
                    StationRestoreToFactoryCommand command = new StationRestoreToFactoryCommand(mHandle, new ECRestoreToFactoryParam());
                    int result = ECCommander.getInstance().send(command);
                    if (result < 0) {
                        mLoadingDialog.toDismiss();
                        showRestoreToFactoryFailOrSuccessDialog(getString(R.string.doorbell_setting_restore_result),
                                getString(R.string.doorbell_setting_restore_result_fail));
                    }
                } else if (mAction == 2) {
                    // The delete parameters carry the MAC kept by start and the UID the connection
                    // logged in with.
                    ESdeleteDevParam param = new ESdeleteDevParam();
                    param.setDevMac(mMac);
                    param.setmUid(mUid);
                    stationDeleteDevCommand command = new stationDeleteDevCommand(mHandle, param);
                    int result = ECCommander.getInstance().send(command);
                    if (result < 0) {
                        mLoadingDialog.toDismiss();
                        // Reuses the restore result dialog with the delete failure texts, so OK
                        // closes the screen.
                        showRestoreToFactoryFailOrSuccessDialog(getString(R.string.device_delete_false), getString(R.string.device_delete_failed_msg));
                    }

                }


            } else {
                Log.d("LinkBell", "station errorCode:" + errorCode);

                mLoadingDialog.toDismiss();
                onConnectFail(errorCode, uid);
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }

    /**
     * Maps the login error to a reason, logs out the current handle, and unless finishing shows a
     * non-cancelable dialog whose retry restarts the same connector. Exceeding the connection
     * limit gives an empty reason; a format error or any unlisted code gives the unknown reason
     * text.
     */
    private void onConnectFail(int errorCode, String uid) {
        String reason;
        switch (errorCode) {
            case ECPeerConnector.LOGIN_RESULT_EXCEED_MAX_CONNECTION:
                reason = "";
                break;

            case ECPeerConnector.LOGIN_RESULT_TIMEOUT:
                reason = getString(R.string.Timeout);
                break;

            case ECPeerConnector.LOGIN_RESULT_AUTH_FAIL:
                reason = getString(R.string.Unauthorized);
                break;


            case ECPeerConnector.LOGIN_RESULT_CONNECT_FAIL:

                reason = getString(R.string.Camera_Offline);
                break;

            case ECPeerConnector.LOGIN_RESULT_RESULT_FORMAT_ERROR:
                reason = getString(R.string.Unknown_Reason);
                break;

            default:
                reason = getString(R.string.Unknown_Reason);
                break;
        }

        Log.d("LinkBell", "Connect fail:" + reason);

        // Logout runs before the finishing check so a screen that is closing still releases its
        // handle.
        terminateConnection(mHandle, TERMINATE_TYPE_FAIL);

        if (isFinishing()) {
            return;
        }

        // The message is Connect_Fail, the code in parentheses, then the reason on the next line;
        // for a timeout code the reason is the Timeout string.
        new AlertDialog.Builder(DoorPhilipSettingActivity.this, R.style.CustomAlertDialogStyle).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")\n" + reason).setCancelable(false)
                .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry uses the station connector only once a delete has started it;
                        // onResume connects every device type through the EasyCam connector.
                        if (mStationPeerConnector != null && mStationPeerConnector.mUid != null) {
                            // The new handle is stored so the next onConnectResult passes its
                            // handle check.
                            mHandle = mStationPeerConnector.retry();
                        } else {
                            mHandle = mECPeerConnector.retry();
                        }
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Shared by restore and delete outcomes; its OK always closes the screen, and nothing is shown
     * once the activity is finishing.
     */
    private void showRestoreToFactoryFailOrSuccessDialog(String title, String msg) {
        if (isFinishing()) {
            return;
        }
        CustomAlertDialog customAlertDialog = new CustomAlertDialog.Builder(DoorPhilipSettingActivity.this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                }).create();
        customAlertDialog.setCancelable(false);
        customAlertDialog.show();
    }

    /**
     * Called from both reset commands' failure callbacks. It always logs out the current handle,
     * but only error code 10 shows the retry dialog; any other code leaves the screen as it is
     * with the connection closed.
     */
    private void toConnectTimeOut(int errorCode) {
        terminateConnection(mHandle, TERMINATE_TYPE_FAIL);
        if (isFinishing()) {
            return;
        }
        if (errorCode == 10) {
            new AlertDialog.Builder(DoorPhilipSettingActivity.this, R.style.CustomAlertDialogStyle).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail)).setCancelable(false)
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (mStationPeerConnector != null && mStationPeerConnector.mUid != null) {
                                mHandle = mStationPeerConnector.retry();
                            } else {
                                mHandle = mECPeerConnector.retry();
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }


    /**
     * Starts logout of the given handle in the background and clears mHandle right away, so late
     * results for that handle fail the handle check and onResume may connect again. Each call runs
     * its task on a new cached thread pool.
     */
    private synchronized void terminateConnection(int handle, int type) {
        new ECTerminateTask(handle).executeOnExecutor(Executors.newCachedThreadPool(), type);
        mHandle = -1;
    }

    /**
     * Logs out one handle off the main thread; the type passed to execute decides whether
     * onPostExecute finishes the activity.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mLocalHandle;
        private int mType = TERMINATE_TYPE_FINISH;
        // Taken with the handle, before a delete can start the station connector for a new one.
        private boolean mStationHandle = mStationPeerConnector != null && mStationPeerConnector.mUid != null;

        private ECTerminateTask(int handle) {
            mLocalHandle = handle;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // Stored here and read in onPostExecute, which runs on the main thread after this
            // method returns.
            mType = params[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            // Uses the same test as the retry dialogs. A handle of the station connector logs out
            // through logoutStation and one of the EasyCam connector through logOut.
            int ret = mStationHandle ?
                    EasyCamApi.getInstance().logoutStation(mLocalHandle) : EasyCamApi.getInstance().logOut(mLocalHandle);
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only TERMINATE_TYPE_FINISH closes the screen; TERMINATE_TYPE_FAIL, used by onDestroy
            // and the failure paths, leaves it open.
            if (mType == TERMINATE_TYPE_FINISH) {
                finish();
            }
        }
    }

    /**
     * Non-cancelable, so the only way out is OK, which closes the screen; the dialog is kept in
     * mCustomAlertDialog.
     */
    private void showGetParamFailDialog() {
        if (isFinishing()) {
            return;
        }
        mCustomAlertDialog = new CustomAlertDialog.Builder(DoorPhilipSettingActivity.this)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.doorbell_setting_get_param_fail))
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                }).create();
        mCustomAlertDialog.setCancelable(false);
        mCustomAlertDialog.show();
    }

    /**
     * Dismisses the loading dialog so no window outlives the activity, closes the database helper,
     * and logs out with TERMINATE_TYPE_FAIL so the task does not call finish on a screen already
     * being destroyed.
     */
    @Override
    protected void onDestroy() {
        if (mLoadingDialog != null) {
            mLoadingDialog.toDismiss();
        }

        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }

        terminateConnection(mHandle, TERMINATE_TYPE_FAIL);
        super.onDestroy();
    }

    /**
     * First read after login. On success it stores the device's PIR settings and sets the PIR
     * switch; the loading dialog is dismissed before the device info read is sent.
     */
    private class EasyCamGetPIRInfoCommand extends ECGetPIRInfoCommand {
        EasyCamGetPIRInfoCommand(int handle, ECPIRInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECGetPIRInfoCommand cmd, ECPIRInfoParam param) {
            if (isFinishing()) {
                return;
            }

            mLoadingDialog.toDismiss();
            mPIRInfoParam = param;
            pirSwitchView.setOpened(param.isEnable());
            // The lamp switch shows, and its set sends back, the device info read here.
            EasyCamDevInfoGetCommand command = new EasyCamDevInfoGetCommand(mHandle, mECDevInfoParam);
            // If the device info read cannot be sent, only the failure dialog is offered, and its
            // OK closes the screen.
            if (ECCommander.getInstance().send(command) < 0) {
                showGetParamFailDialog();
            }
        }

        @Override
        protected void onCommandFail(int error) {
            // A failed PIR read ends the loading dialog and offers only the OK that closes the
            // screen.
            Log.e("LinkBell", "ECDevInfoSet onCommandFail, errorCode:" + error);
            if (isFinishing()) {
                return;
            }

            mLoadingDialog.toDismiss();
            showGetParamFailDialog();
        }
    }

    /**
     * Reply to the PIR switch. Success shows the enable state the device returned and rereads
     * device info, whose callback dismisses the loading dialog; failure only dismisses it.
     */
    private class EasyCamSetPIRInfoCommand extends ECSetPIRInfoCommand {
        EasyCamSetPIRInfoCommand(int handle, ECPIRInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECSetPIRInfoCommand cmd, ECPIRInfoParam param) {
            if (isFinishing()) {
                return;
            }
            pirSwitchView.setOpened(param.isEnable());

            EasyCamDevInfoGetCommand command = new EasyCamDevInfoGetCommand(mHandle, mECDevInfoParam);
            int ret = ECCommander.getInstance().send(command);
            if (ret < 0) {
                mLoadingDialog.toDismiss();
                showGetParamFailDialog();
            }
        }

        @Override
        protected void onCommandFail(int error) {
            if (isFinishing()) {
                return;
            }

            mLoadingDialog.toDismiss();
        }
    }

    /**
     * Sets the lamp switch from the indicator flag: 1 opens it and any other value closes it. A
     * null param keeps the previous mECDevInfoParam and leaves the switch unchanged.
     */
    private class EasyCamDevInfoGetCommand extends ECDevInfoGetCommand {
        EasyCamDevInfoGetCommand(int handle, ECDevInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoGetCommand cmd, ECDevInfoParam param) {

            Log.d("LinkBell", "ECDevInfoGetCommand onCommandSuccess");
            if (isFinishing()) {
                return;
            }

            mLoadingDialog.toDismiss();
            if (param != null) {
                mECDevInfoParam = param;
                if (param.getIndicatorEnable() == 1) {
                    lampSwitchView.setOpened(true);
                } else {
                    lampSwitchView.setOpened(false);
                }
            }
        }

        @Override
        protected void onCommandFail(int error) {
            Log.e("LinkBell", "ECDevInfoGetCommand onCommandFail, errorCode:" + error);
            if (isFinishing()) {
                return;
            }

            mLoadingDialog.toDismiss();
            showGetParamFailDialog();
        }
    }

    /**
     * Reply to the lamp switch; both outcomes only dismiss the loading dialog, and the switch
     * keeps the position the click gave it.
     */
    private class EasyCamDevInfoSetCommand extends ECDevInfoSetCommand {
        EasyCamDevInfoSetCommand(int handle, ECDevInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoSetCommand cmd, ECDevInfoParam param) {
            Log.d("LinkBell", "ECDevInfoGetCommand onCommandSuccess");
            if (isFinishing()) {
                return;
            }
            mLoadingDialog.toDismiss();
        }

        @Override
        protected void onCommandFail(int error) {
            Log.e("LinkBell", "ECDevInfoGetCommand onCommandFail, errorCode:" + error);
            if (isFinishing()) {
                return;
            }

            mLoadingDialog.toDismiss();
        }
    }

    /**
     * Reset sent over the station connection when mAction is 1. Success shows the result dialog if
     * the screen is still open, then rewrites the row for mUid even when it is not.
     */
    private class StationRestoreToFactoryCommand extends ESRestoreToFactoryCommand {

        public StationRestoreToFactoryCommand(int handle, ECRestoreToFactoryParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ESRestoreToFactoryCommand cmd, ECRestoreToFactoryParam param) {
            super.onCommandSuccess(cmd, param);

            if (!isFinishing()) {
                mLoadingDialog.toDismiss();

                showRestoreToFactoryFailOrSuccessDialog(getString(R.string.doorbell_setting_restore_result),
                        getString(R.string.doorbell_setting_restore_result_success));

            }
            // Clear the paired device list stored for this device
            if (mUid != null) {
                Cursor cursor = null;
                try {
                    // Columns 1 to 12 are copied back under their names so only pairedDevList
                    // changes; a missing row throws into the catch and nothing is written.
                    cursor = mDBHelper.query(mUid);
                    cursor.moveToFirst();
                    ContentValues values = new ContentValues();
                    values.put("devType", cursor.getInt(1));
                    values.put("devName", cursor.getString(2));
                    values.put("uid", cursor.getString(3));
                    values.put("userName", cursor.getString(4));
                    values.put("password", cursor.getString(5));
                    values.put("notification", cursor.getString(6));
                    values.put("lockId", cursor.getString(7));
                    values.put("reserve2", cursor.getInt(8));
                    values.put("msgToken", cursor.getString(9));
                    values.put("reserve3", cursor.getInt(10));
                    values.put("productName", cursor.getString(11));
                    values.put("modelName", cursor.getString(12));
                    values.put("pairedDevList", "");
                    mDBHelper.update(values, mUid);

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
            super.onCommandFail(errorCode);
            // Failures go through toConnectTimeOut, which logs out the handle and shows a retry
            // dialog only for code 10.
            toConnectTimeOut(errorCode);
        }
    }

    /**
     * Reset reply on the EasyCam connection. Success does nothing here because
     * showRestoreAlertDialog already showed the result when send returned.
     */
    private class EasyCamRestoreToFactoryCommand extends ECRestoreToFactoryCommand {

        private EasyCamRestoreToFactoryCommand(int handle, ECRestoreToFactoryParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECRestoreToFactoryCommand cmd, ECRestoreToFactoryParam param) {
        }

        @Override
        protected void onCommandFail(int errorCode) {
            toConnectTimeOut(errorCode);
        }
    }

    /**
     * Reply to the delete sent when mAction is 2. Success logs out with TERMINATE_TYPE_FINISH and,
     * if the screen is open, removes the deleted MAC from the paired list held in column 13 of the
     * row for mUid, then closes the screen. Failure logs out without finishing and shows a toast,
     * leaving the screen open.
     */
    class stationDeleteDevCommand extends ESdeleteDevCommand {


        public stationDeleteDevCommand(int handle, ESdeleteDevParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ESdeleteDevCommand cmd, ESdeleteDevParam param) {
            super.onCommandSuccess(cmd, param);

            terminateConnection(mHandle, TERMINATE_TYPE_FINISH);

            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                // onDestroy closes and nulls the helper, so a new one is opened when it is
                // missing.
                if (mDBHelper == null) {
                    mDBHelper = new DevListDatabaseHelper(DoorPhilipSettingActivity.this);
                }
                Cursor cursor = null;
                ArrayList<ESDevListParam.ESDevListInfo> infos = new ArrayList<>();
                try {
                    cursor = mDBHelper.query(mUid);
                    cursor.moveToFirst();
                    String deviceJson = cursor.getString(13);
                    Log.e("DevDelete", "deviceJson " + deviceJson);
                    if (!TextUtils.isEmpty(deviceJson)) {
                        // Gson needs the TypeToken to rebuild a generic ArrayList. Unparsable JSON
                        // is logged and leaves infos empty, so no update is written.
                        Type tmpType = new TypeToken<ArrayList<ESDevListParam.ESDevListInfo>>() {
                        }.getType();
                        try {
                            infos = mGson.fromJson(deviceJson, tmpType);

                        } catch (Exception e) {
                            Log.d("LinkBell", "DoorBellSettingActivity:" + e.getMessage());
                        }

                    }
                    if (infos.size() > 0) {
                        Iterator<ESDevListParam.ESDevListInfo> it = infos.iterator();
                        while (it.hasNext()) {
                            ESDevListParam.ESDevListInfo info = it.next();
                            // Only the first entry with the matching MAC is removed. With entries
                            // for MACs A and B, deleting B stores a JSON array holding only A;
                            // deleting the last entry stores an empty string rather than an empty
                            // array.
                            if (info.mDevMac.equals(param.getDevMac())) {
                                it.remove();
                                break;
                            }
                        }

                        String devListJson = "";
                        if (infos.size() > 0) {
                            devListJson = mGson.toJson(infos);
                        }
                        ContentValues contentValues = new ContentValues();

                        // Every other column is copied back unchanged, subscriptionTime from
                        // column 14 included.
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
                        contentValues.put("pairedDevList", devListJson);

                        contentValues.put("subscriptionTime", cursor.getString(14));
                        mDBHelper.update(contentValues, mUid);

                    }

                } catch (Exception e) {
                }

                if (cursor != null) {
                    cursor.close();
                }
                // The toast and finish run even when the row could not be read or updated, because
                // the catch above swallows those exceptions.
                ActivtyUtil.openToast(DoorPhilipSettingActivity.this, getString(R.string.device_delete_success));
                finish();

            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            // The handle is logged out with TERMINATE_TYPE_FAIL, so the screen stays open after
            // the failure toast and the user can try again.
            terminateConnection(mHandle, TERMINATE_TYPE_FAIL);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                ActivtyUtil.openToast(DoorPhilipSettingActivity.this, getString(R.string.device_delete_false));
            }
        }
    }

}
