/*
 * Shows a device-info screen for one paired device: its name, firmware version and, for types
 * 0x300–0x305, a serial number, drawn from the local device database and from a peer connection.
 * onCreate builds the rows and creates either a station connector or an EasyCam connector, chosen
 * by device type. onResume rereads the database, then either starts a connection or, when a handle
 * is already held, sends a device-info command whose callback fills the model and version. Tapping
 * the version row runs a background firmware check that can send an upgrade command and open the
 * upgrade-waiting screen. mHandle is the shared connection handle: connect callbacks drop results
 * for other handles, and terminateConnection logs it out on a background task and resets it to -1.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoGetCommand;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECFWUpgradeCommand;
import com.rallaria.easycamsdk.ECFWUpgradeParam;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ESDevInfoGetCommand;
import com.rallaria.easycamsdk.ESDevListParam;
import com.rallaria.easycamsdk.ESFWUpgradeCommand;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.SettingListAdapter;
import com.rallaria.linkbell.sdk.model.SettingItemInfo;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;
import com.rallaria.linkbell.sdk.util.QRCodeCreater;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class DoorBellInfoActivity extends SwipeBackBaseActivity {

    private Toolbar mToolbar;
    private TextView mToolTitle;
    /**
     * Rows are read by position elsewhere: index 0 is the name, 1 the firmware version and 2 the
     * serial number. Onresume, both info-command callbacks and the click listener rely on this
     * order.
     */
    private List<SettingItemInfo> mSettingList = new ArrayList<>();
    private ListView mDoorBellInfoListView;
    private SettingListAdapter mSettingListAdapter;

    private TextView mDeviceNumber;
    /**
     * Only one of the two connectors is created, chosen by device type in onCreate, and the other
     * stays null. Every later use therefore repeats the same type test before touching either one.
     */
    private EasyCamPeerConnector mECPeerConnector;
    private StationPeerConnector mStationPeerConnector;
    /**
     * -1 means no connection. It starts from the "Link_Handler" extra, so a caller's live
     * connection can be reused instead of opening a new one.
     */
    private int mHandle = -1;
    /**
     * Filled by the device-info command. The firmware check later reads its product name, model
     * name and version code from it, so the check assumes the info has already arrived.
     */
    private ECDevInfoParam mECDevInfoParam;
    private LoadingDialog mLoadingDialog;
    private String mFWVer;
    private DevListDatabaseHelper mDBHelper;
    private String mUid;
    private int mDevType;
    private String mPassword;
    /**
     * A value of 1, taken from the NEW_FW extra, makes the version row show its tip marker.
     */
    private int mNewFWCheckStatus;
    private CustomAlertDialog mGetParamFailDialogDialog;
    private AlertDialog mErrorDialog;
    /**
     * FINISH closes the activity once logout completes, while FAIL only logs out and leaves the
     * screen open.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;
    private String mDevMac = "";
    private String mDevName = "";
    private String mDevSn = "";
    /**
     * Parsed from the JSON in column 13 of the device row; getDevName searches it for the entry
     * whose MAC matches mDevMac.
     */
    private List<ESDevListParam.ESDevListInfo> mStationList = new ArrayList<>();

    // 此标记用于标识是UI用于标识打开设备名称设置的UI，而不是挂了
    private boolean mIsFowardToDevNameSetting = false;
    private boolean mIsForwardToManualUpgrade = false;
    /**
     * True when mHandle is the caller's own handle. In that case onStop and onDestroy leave the
     * connection open for the caller.
     */
    private boolean isKeepConnect = false;
    private Bitmap mQRCodeBmp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_bell_info);
        ImmersionBarUtil.setTopBar(this, R.id.doorbell_bell_info_top_view);

        mToolbar = findViewById(R.id.toolbar);
        mToolTitle = findViewById(R.id.toolbar_title);
        mDoorBellInfoListView = findViewById(R.id.lv_doorbell_info);
        mDeviceNumber = findViewById(R.id.tx_device_number);
        mDBHelper = new DevListDatabaseHelper(this);

        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mDevName = getIntent().getStringExtra("DEV_NAME");
        mDevMac = getIntent().getStringExtra("DEV_MAC");
        // The default of -1 makes onResume open its own connection instead of reusing one.
        mHandle = getIntent().getIntExtra("Link_Handler", -1);

        mToolbar.setTitle("");
        mToolTitle.setText(getString(R.string.doorbell_setting_dev_info));
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);
        mLoadingDialog = new LoadingDialog.Builder(this)
                .setCancelable(false)
                .create();

        mUid = getIntent().getStringExtra("UID");
        mNewFWCheckStatus = getIntent().getIntExtra("NEW_FW", 0);
        // Must run after mUid and mNewFWCheckStatus are read, since it queries the database by
        // mUid and sets the tip flag. It must also run before the adapter is built over
        // mSettingList.
        getSettingList();

        mSettingListAdapter = new SettingListAdapter(this, mSettingList, false);
        mDoorBellInfoListView.setAdapter(mSettingListAdapter);
        mDoorBellInfoListView.setOnItemClickListener(mOnItemClickListener);

        // Device types 0x300–0x305 and 14 connect through StationPeerConnector, and every other
        // type through EasyCamPeerConnector. The same range test recurs in onResume, the retry
        // dialog and ECTerminateTask.
        if ((mDevType >= 0x300 && mDevType <= 0x305) || mDevType == 14) {
            mStationPeerConnector = new StationPeerConnector(); //基站
        } else {
            mECPeerConnector = new EasyCamPeerConnector(); //猫眼
        }
        mECDevInfoParam = new ECDevInfoParam();

        // Must be built here because onResume calls mErrorDialog.isShowing() on every resume
        // without a null check.
        initErrorConnectDialog();
    }

    /**
     * Builds the name row first, via getDevName, which also sets mDevSn as a side effect. The
     * serial row added afterwards therefore already carries the serial number. The version row's
     * value stays empty until a device-info command succeeds.
     */
    private void getSettingList() {

        SettingItemInfo settingItemInfo = new SettingItemInfo();
        // Type 0 gets its own label for the name row; every other type gets the generic label.
        if (mDevType == 0) {
            settingItemInfo.settingName = getString(R.string.doorbell_setting_dev_info_name_cam);
        } else {
            settingItemInfo.settingName = getString(R.string.doorbell_setting_dev_info_name);
        }
        settingItemInfo.value = getDevName(mUid);
        settingItemInfo.type = 0;
        settingItemInfo.showTip = false;
        mSettingList.add(settingItemInfo);

        settingItemInfo = new SettingItemInfo();
        settingItemInfo.settingName = getString(R.string.doorbell_setting_dev_info_version);
        settingItemInfo.type = 0;
        settingItemInfo.showTip = mNewFWCheckStatus == 1;
        mSettingList.add(settingItemInfo);

        // The serial row exists only for 0x300–0x305, not for type 14. This is why click position
        // 2 can only occur for that range.
        if (mDevType >= 0x300 && mDevType <= 0x305) {
            settingItemInfo = new SettingItemInfo();
            settingItemInfo.value = mDevSn;
            settingItemInfo.settingName = getString(R.string.serial_no);
            settingItemInfo.type = 0;
            settingItemInfo.showTip = false;
            mSettingList.add(settingItemInfo);
        }
    }

    /**
     * Queries the row for the field mUid; the parameter is only checked for null. Station types
     * 0x300–0x305 take the name and serial from the paired list in column 13, where the last entry
     * whose MAC matches mDevMac wins. Other types read column 2. Any exception, such as an empty
     * cursor, is caught and leaves the result null.
     */
    private String getDevName(String uid) {
        String devName = null;
        if (uid != null) {
            Cursor cursor = null;
            try {
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();
                if (mDevType >= 0x300 && mDevType <= 0x305) {
                    Gson gson = new Gson();
                    String PairedDevList = cursor.getString(13);
                    Log.e("TAN", "PairedDevList " + PairedDevList);
                    Type type = new TypeToken<ArrayList<ESDevListParam.ESDevListInfo>>() {
                    }.getType();
                    try {
                        // If parsing throws, mStationList keeps its previous contents, which is
                        // the empty list on first use.
                        mStationList = gson.fromJson(PairedDevList, type);
                    } catch (Exception e) {
                        Log.d("LinkBell", "onCreate DoorBellInfoActivity: Gson" + e.getMessage());
                    }
                    if (mStationList.size() != 0) {
                        for (ESDevListParam.ESDevListInfo esDevListInfo : mStationList) {
                            if (esDevListInfo.mDevMac.equals(mDevMac)) {
                                devName = esDevListInfo.mDevName;
                                mDevName = devName;
                                mDevSn = esDevListInfo.mDevSn;
                            }
                        }
                    }

                } else {
                    devName = cursor.getString(2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Closed outside the try so the cursor is released even when reading it threw.
            if (cursor != null) {
                cursor.close();
            }
            Log.e("TAN", "devName " + devName);
        }
        return devName;
    }

    /**
     * Renders mDevSn as text and as a QR code. A 512-pixel bitmap built from the same string is
     * the logo, embedded in a 1080-pixel QR code, and is recycled once composed. If no logo can be
     * made, the dialog shows the text without any image.
     */
    private void showDeviceSnDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.station_sn_qr_code_layout, null);
        ImageView ivStationSN = view.findViewById(R.id.iv_station_sn);
        TextView tvStationSN = view.findViewById(R.id.tv_station_sn_title);
        Button btnCloseDialog = view.findViewById(R.id.btn_alert_dialog_close);
        tvStationSN.setText(mDevSn);
        Bitmap logoBitmap = QRCodeCreater.createBmpFromUid(mDevSn,512);
        if (logoBitmap != null) {
            mQRCodeBmp = QRCodeCreater.createQRCodeWithLogo(mDevSn, 1080, logoBitmap);
            if (mQRCodeBmp != null) {
                ivStationSN.setImageBitmap(mQRCodeBmp);
            }
            logoBitmap.recycle();
        }
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.CustomAlertDialogStyle);
        builder.setView(view);
        androidx.appcompat.app.AlertDialog dialog = builder.show();
        // Attached after show() so the lambda can capture the dialog it dismisses.
        btnCloseDialog.setOnClickListener(v -> {
            if (v == btnCloseDialog) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Copies the stream through a 1024-byte buffer until read returns -1, closes both streams and
     * decodes the bytes with the platform default charset. Any exception makes it return null.
     */
    public String streamToString(InputStream inputStream) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }

            outputStream.close();
            inputStream.close();
            byte[] byteArray = outputStream.toByteArray();
            return new String(byteArray);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected boolean isShowWhiteBar() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        String devName = null;
        if (mUid != null) {
            Cursor cursor = null;
            try {
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();
                mPassword = cursor.getString(5);
                if (mDevType >= 0x300 && mDevType <= 0x305) {
                    Gson gson = new Gson();
                    String PairedDevList = cursor.getString(13);
                    Log.e("TAN", "PairedDevList " + PairedDevList);
                    Type type = new TypeToken<ArrayList<ESDevListParam.ESDevListInfo>>() {
                    }.getType();
                    try {
                        mStationList = gson.fromJson(PairedDevList, type);
                    } catch (Exception e) {
                        Log.d("LinkBell", "onCreate DoorBellInfoActivity: Gson" + e.getMessage());
                    }
                    if (mStationList.size() != 0) {
                        for (ESDevListParam.ESDevListInfo esDevListInfo : mStationList) {
                            if (esDevListInfo.mDevMac.equals(mDevMac)) {
                                devName = esDevListInfo.mDevName;
                                mDevName = esDevListInfo.mDevName;
                            }
                        }
                    }

                } else {
                    devName = cursor.getString(2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        // Row 0 is only overwritten when a name was found, so a failed lookup keeps the previous
        // value.
        if (devName != null) {
            mSettingList.get(0).value = devName;
            mSettingListAdapter.notifyDataSetChanged();
        }
        // Stale failure dialogs are dismissed so the reconnect or refetch below is not hidden
        // behind them.
        if (mGetParamFailDialogDialog != null && mGetParamFailDialogDialog.isShowing()) {
            mGetParamFailDialogDialog.dismiss();
        }
        if (mErrorDialog.isShowing()) {
            mErrorDialog.dismiss();
        }
        Log.e("TAN", "mHandle " + mHandle);
        // There are three outcomes for station types. With no handle and no connect in progress, a
        // connection starts and its callback sends the info command. With a handle held, the
        // command is sent directly. If a connect is already in progress, nothing is done and its
        // callback is awaited.
        if ((mDevType >= 0x300 && mDevType <= 0x305) || mDevType == 14) {
            if (!mStationPeerConnector.isConnecting() && mHandle < 0) {
                if (mDevType == 14){
                    // Type 14 connects with an empty MAC, while types 0x300–0x305 pass the DEV_MAC
                    // extra.
                    mDevMac = "";
                }
                // The handle returned here is stored before the connect callback arrives, and
                // onConnectResult compares against it.
                mHandle = mStationPeerConnector.start(mUid, mPassword, mDevMac);
            } else if (mHandle >= 0) {
                // The settings screen's live handle: read over it, as for the other devices below.
                // Only the caller's handle is kept open; one this screen opened is logged out.
                isKeepConnect = mHandle == getIntent().getIntExtra("Link_Handler", -1);
                mLoadingDialog.toShow();
                // Type 14 uses the station info command. Types 0x300–0x305 send the EasyCam info
                // command over the station handle.
                ECCommander.ECCommand command = mDevType == 14 ? new StationDevInfoGetCommand(mHandle, mECDevInfoParam)
                        : new EasyCamDevInfoGetCommand(mHandle, mECDevInfoParam);
                // A negative send result means the command was not queued. The loading dialog is
                // closed, and the failure dialog's OK button finishes the screen.
                if (ECCommander.getInstance().send(command) < 0) {
                    mLoadingDialog.toDismiss();
                    initGetParamFailDialog();
                }
            }
        } else {
            // The else branch below runs whenever a connect is in progress or a handle is already
            // held.
            if (!mECPeerConnector.isConnecting() && mHandle < 0) {
                mHandle = mECPeerConnector.start(mUid, mPassword);
            } else {
                isKeepConnect = mHandle == getIntent().getIntExtra("Link_Handler", -1);
                mLoadingDialog.toShow();
                EasyCamDevInfoGetCommand easyCamDevInfoGetCommand = new EasyCamDevInfoGetCommand(mHandle, mECDevInfoParam);
                if (ECCommander.getInstance().send(easyCamDevInfoGetCommand) < 0) {
                    mLoadingDialog.toDismiss();
                    initGetParamFailDialog();
                }
            }
        }

        // Cleared because this screen is visible again. The next onStop will log out unless a
        // child screen is opened first.
        mIsFowardToDevNameSetting = false;
        mIsForwardToManualUpgrade = false;
    }

    @Override
    protected void onStop() {
        // Leaving for another app logs out with the FAIL type, which does not finish the screen.
        // mHandle becomes -1, so the next onResume reconnects.
        if (!mIsFowardToDevNameSetting && !mIsForwardToManualUpgrade && !isKeepConnect) {
            terminateConnection(true, TERMINATE_TYPE_FAIL);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The FINISH type calls finish() again after logout, once the background task completes.
        if (!isKeepConnect) {
            terminateConnection(true, TERMINATE_TYPE_FINISH);
        }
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

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions match the row order built in getSettingList.
            if (position == 0) {
                // The flag is set before startActivity so the onStop that follows keeps the
                // connection. The live handle is passed to the name screen.
                mIsFowardToDevNameSetting = true;
                Intent intent = new Intent(DoorBellInfoActivity.this, DevNameSettingActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("DEV_TYPE", mDevType);
                intent.putExtra("DEV_MAC", mDevMac);
                intent.putExtra("DEV_NAME", mDevName);
                intent.putExtra("Link_Handler", mHandle);
                startActivity(intent);
            } else if (position == 1) {
                // Each tap starts a new task on a freshly created cached thread pool.
                new ECCheckFWUpgradeInfoTask().executeOnExecutor(Executors.newCachedThreadPool());
            } else if (position == 2) {
                // Reachable only for types 0x300–0x305, the only ones with a third row.
                showDeviceSnDialog();
            }
        }
    };

    /**
     * The dialog cannot be cancelled and its OK button finishes the screen. The isFinishing check
     * avoids showing a dialog on a closing activity.
     */
    private void initGetParamFailDialog() {
        if (!isFinishing()) {
            mGetParamFailDialogDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.doorbell_setting_get_param_fail))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .create();
            mGetParamFailDialogDialog.setCancelable(false);
            mGetParamFailDialogDialog.setCanceledOnTouchOutside(false);
            mGetParamFailDialogDialog.show();
        }
    }

    /**
     * Same as the failure dialog, but with the timeout message. It is used when an info command
     * fails with error code 10.
     */
    private void showGetParamConnectTimeOut() {
        if (!isFinishing()) {
            mGetParamFailDialogDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Timeout))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .create();
            mGetParamFailDialogDialog.setCancelable(false);
            mGetParamFailDialogDialog.setCanceledOnTouchOutside(false);
            mGetParamFailDialogDialog.show();
        }
    }

    /**
     * Handles the info reply for EasyCam devices and for station types 0x300–0x305. Results are
     * ignored once the activity is finishing.
     */
    private class EasyCamDevInfoGetCommand extends ECDevInfoGetCommand {

        EasyCamDevInfoGetCommand(int handle, ECDevInfoParam devInfoParam) {
            super(handle, devInfoParam);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoGetCommand devInfoGetCommand, ECDevInfoParam devInfoParam) {
            Log.d("LinkBell", "ECDevInfoGetCommand onCommandSuccess");
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                mFWVer = devInfoParam.getFWVerName();
                // Maps the reported model name per OEM_VENDOR. One vendor renames only A6Pro. A
                // second maps the A6 group (A6Pro, A6, A6S, A6P) to one product constant and M6Pro
                // or M6 to another. A third maps only the A6 group, a fourth always shows a fixed
                // string, and any other vendor shows the raw name.
                String modelName = LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_KODAK)
                        ? (devInfoParam.getModelName().equals("A6Pro") ? LinkBellSdkConfig.PRODUCT_NAME_KODAK_W101 : devInfoParam.getModelName())
                        : LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_THINK_PROTECTION)
                        ? (!devInfoParam.getModelName().equals("A6Pro") && !devInfoParam.getModelName().equals("A6") && !devInfoParam.getModelName().equals("A6S") && !devInfoParam.getModelName().equals("A6P") ? !devInfoParam.getModelName().equals("M6Pro") && !devInfoParam.getModelName().equals("M6") ? devInfoParam.getModelName() : LinkBellSdkConfig.PRODUCT_NAME_THINK_PROTECTION_D1 : LinkBellSdkConfig.PRODUCT_NAME_THINK_PROTECTION_C1)
                        : LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_IPLINK)
                        ? (!devInfoParam.getModelName().equals("A6Pro") && !devInfoParam.getModelName().equals("A6") && !devInfoParam.getModelName().equals("A6S") && !devInfoParam.getModelName().equals("A6P") ? devInfoParam.getModelName() : LinkBellSdkConfig.PRODUCT_NAME_IPLINK_123985)
                        : LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ASTA_EYE) ? "CTAE"
                        : devInfoParam.getModelName();
                mDeviceNumber.setText(modelName);
                // The version name is prefixed with "V", so a reported "1.2.3" shows as "V1.2.3".
                mSettingList.get(1).value = "V" + mFWVer;
                mSettingListAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "ECDevInfoGetCommand onCommandFail, errorCode:" + errorCode);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                // Error code 10 gets the timeout dialog; every other code gets the generic failure
                // dialog.
                if (errorCode == 10) {
                    showGetParamConnectTimeOut();
                } else {
                    initGetParamFailDialog();
                }
            }
        }
    }

    /**
     * Remembers the uid and password given to start, so retry can reconnect without the caller
     * supplying them again.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {

        private static final int CONNECT_TIMEOUT = 30000;
        private String mUid;
        private String mPassword;

        public int start(String uid, String pwd) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mUid = uid;
            mPassword = pwd;
            // The broadcast address comes from BroastAddr, with a CONNECT_TIMEOUT of 30000. The
            // returned handle is what callers store in mHandle.
            return super.start(7, uid, pwd, BroastAddr.getAddr(getApplicationContext()),
                    CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return start(mUid, mPassword);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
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
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int battery, int errorCode) {
            if (!isFinishing()) {
                // A retry starts a new handle, so results for any earlier attempt are dropped
                // here.
                if (mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }

                if (errorCode == 0) {
                    mHandle = handle;
                    EasyCamDevInfoGetCommand easyCamDevInfoGetCommand = new EasyCamDevInfoGetCommand(mHandle, mECDevInfoParam);
                    if (ECCommander.getInstance().send(easyCamDevInfoGetCommand) < 0) {
                        mLoadingDialog.toDismiss();
                        initGetParamFailDialog();
                    }
                } else {
                    mLoadingDialog.toDismiss();
                    onConnectFail(errorCode, uid);
                }
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean isConnTimeOut) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }

            if (!isConnTimeOut) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }

    /**
     * Same connect flow as EasyCamPeerConnector, but also keyed by MAC. Retry only starts a new
     * connect when none is in progress; otherwise it returns 0, which the retry button then stores
     * as mHandle.
     */
    private class StationPeerConnector extends ESPeerConnector {
        private static final int CONNECT_TIMEOUT = 30000;
        String mUid, mPassword, mMac;

        public int start(String uid, String pwd, String mac) {
            Log.d("LinkBell", "Start station connect to peer:" + uid + "---" + mac);
            mUid = uid;
            mPassword = pwd;
            mMac = mac;
            // The base start takes the MAC before the password, the reverse of this method's
            // parameter order.
            return super.start(7, uid, mac, pwd, CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            if (!mStationPeerConnector.isConnecting()) {
                return start(mUid, mPassword, mMac);
            }
            return 0;
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int battery, int errorCode) {
            if (!isFinishing()) {
                // Unlike the EasyCam connector, a stale result here also closes the loading
                // dialog.
                if (mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    mLoadingDialog.toDismiss();
                    return;
                }
                Log.d("LinkBell", "station connect success" + errorCode);

                if (errorCode == 0) {
                    mHandle = handle;
                    int sendResult;
                    // Type 14 queries the station itself. Types 0x300–0x305 use the EasyCam info
                    // command over the station handle.
                    if (mDevType == 14) {
                        StationDevInfoGetCommand stationDevInfoGetCommand = new StationDevInfoGetCommand(mHandle, mECDevInfoParam);
                        sendResult = ECCommander.getInstance().send(stationDevInfoGetCommand);
                    } else {
                        EasyCamDevInfoGetCommand easyCamDevInfoGetCommand = new EasyCamDevInfoGetCommand(mHandle, mECDevInfoParam);
                        sendResult = ECCommander.getInstance().send(easyCamDevInfoGetCommand);
                    }
                    if (sendResult < 0) {
                        mLoadingDialog.toDismiss();
                        initGetParamFailDialog();
                    }
                } else {
                    Log.d("LinkBell", "station errorCode:" + errorCode);
                    mLoadingDialog.toDismiss();
                    onConnectFail(errorCode, uid);
                }

            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean isConnTimeOut) {

            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }

            if (!isConnTimeOut) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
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
    }

    /**
     * Info reply for type 14. It calls the base handlers first, then shows the raw model name
     * without the vendor mapping.
     */
    private class StationDevInfoGetCommand extends ESDevInfoGetCommand {

        public StationDevInfoGetCommand(int handle, ECDevInfoParam devInfoParam) {
            super(handle, devInfoParam);
        }

        @Override
        protected void onCommandSuccess(ESDevInfoGetCommand devListGetCommand, final ECDevInfoParam devInfoParam) {
            super.onCommandSuccess(devListGetCommand, devInfoParam);
            if (!isFinishing()) {
                Log.e("TAN", "获取基站自身信息成功");
                mLoadingDialog.toDismiss();
                mFWVer = devInfoParam.getFWVerName();
                mDeviceNumber.setText(devInfoParam.getModelName());
                mSettingList.get(1).value = "V" + mFWVer;
                mSettingListAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                // Error code 10 is treated as a timeout, as in the EasyCam info command.
                if (errorCode == 10) {
                    showGetParamConnectTimeOut();
                } else {
                    initGetParamFailDialog();
                }
            }
        }
    }

    /**
     * Maps the login result to a reason string; exceeding the connection limit gives an empty
     * reason, so only the code shows. It logs out first with the FAIL type, which sets mHandle to
     * -1, so the retry button starts a fresh connection.
     */
    private void onConnectFail(int errorCode, String uid) {
        String reason;
        switch (errorCode) {
            case ECPeerConnector.LOGIN_RESULT_AUTH_FAIL:
                reason = getString(R.string.Unauthorized);
                break;

            case ECPeerConnector.LOGIN_RESULT_EXCEED_MAX_CONNECTION:
                reason = "";
                break;

            case ECPeerConnector.LOGIN_RESULT_CONNECT_FAIL:
                reason = getString(R.string.Camera_Offline);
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
        // The single dialog from initErrorConnectDialog is reused and is not shown again while
        // already visible.
        if (!isFinishing() && !mErrorDialog.isShowing()) {
            mErrorDialog.setTitle(R.string.Unfortunately);
            mErrorDialog.setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")\n" + reason);
            mErrorDialog.show();
        }
    }

    /**
     * Built once and cannot be cancelled. Retry replaces mHandle with whatever the matching
     * connector's retry returns, and Cancel finishes the activity.
     */
    private void initErrorConnectDialog() {

        mErrorDialog = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if ((mDevType >= 0x300 && mDevType <= 0x305) || mDevType == 14) {
                            mHandle = mStationPeerConnector.retry();
                        } else {
                            mHandle = mECPeerConnector.retry();
                        }
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create();
    }

    /**
     * The device answers the upgrade command once it has fetched the image: an UPGRADE_* code
     * (-1..-6) ends the upgrade, and the waiting screen shows it.
     */
    private void onFWUpgradeFail(int errorCode) {
        // Any other code, or a waiting record for another uid, is ignored. The result goes into
        // the static AppConstants.fwUpgradeWaitingInfo instead of the UI, so it does not depend on
        // this screen staying open.
        if (errorCode >= -6 && errorCode <= -1 && mUid.equals(AppConstants.fwUpgradeWaitingInfo.uid)) {
            AppConstants.fwUpgradeWaitingInfo.errCode = errorCode;
            AppConstants.fwUpgradeWaitingInfo.status = 1;
        }
    }

    /**
     * Runs the firmware check off the main thread. Results travel through publishProgress as an
     * Object array whose first element is one of the CASE codes. onProgressUpdate shows the
     * matching dialog and then closes the progress dialog.
     */
    private class ECCheckFWUpgradeInfoTask extends AsyncTask<Void, Object, Void> {

        private static final int CASE_CHECK_FW_INFO_FAIL = 1;
        private static final int CASE_NO_NEED_UPGRADE = 2;
        private static final int CASE_NEED_UPGRADE = 4;
        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(DoorBellInfoActivity.this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMessage(getString(R.string.doorbell_setting_dev_info_checking_latest_fw));
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // The query is built from mECDevInfoParam, so it carries the values of the last
                // successful info command. The lg parameter is "cn" when the locale language ends
                // in "zh" (for example "zh"), otherwise "en".
                String path = AppConstants.FW_SERVER_ADDR + "/fw/check.php?product_name=" + mECDevInfoParam.getProductName();
                path += "&model_name=";
                path += mECDevInfoParam.getModelName();
                path += "&version_code=";
                path += mECDevInfoParam.getFWVerCode();
                path += "&uid=";
                path += mUid;
                path += "&lg=";
                if (getResources().getConfiguration().locale.getLanguage().endsWith("zh")) {
                    path += "cn";   //中文
                } else {
                    path += "en";   //英文
                }
                URL resURL = new URL(path);
                HttpURLConnection conn = (HttpURLConnection) resURL.openConnection();
                conn.setRequestMethod("GET");
                // Sets a 10-second connect timeout.
                conn.setConnectTimeout(10000);

                // Any status other than 200, and any exception below, including JSON parsing
                // errors, publishes the fail case.
                if (conn.getResponseCode() == 200) {
                    InputStream inStream = conn.getInputStream();
                    String response = streamToString(inStream);
                    JSONObject jsonObject = new JSONObject(response);
                    int hasNewVersion = jsonObject.getInt("has_new_version");
                    if (hasNewVersion == 1) {
                        int newVersionCode = jsonObject.getInt("version_code");
                        String newVersionName = jsonObject.getString("version_name");
                        String downloadUrl = jsonObject.getString("download_url");
                        String releaseNote = jsonObject.getString("release_note");
                        // The element order here (name, URL, note, code) is what onProgressUpdate
                        // reads back by index 1 to 4.
                        publishProgress(CASE_NEED_UPGRADE, newVersionName, downloadUrl, releaseNote, newVersionCode);
                    } else {
                        publishProgress(CASE_NO_NEED_UPGRADE);
                    }

                } else {
                    publishProgress(CASE_CHECK_FW_INFO_FAIL);
                }

            } catch (Exception e) {
                publishProgress(CASE_CHECK_FW_INFO_FAIL);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // Each run of doInBackground publishes exactly once, so this switch runs once per
            // check.
            switch ((Integer) values[0]) {
                case CASE_CHECK_FW_INFO_FAIL:
                    showErrorDialog(getString(R.string.doorbell_setting_dev_info_get_ota_info_fail));
                    break;

                case CASE_NO_NEED_UPGRADE:
                    if (!isFinishing()) {
                        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(DoorBellInfoActivity.this);
                        builder.setTitle(R.string.doorbell_setting_dev_info_upgrade_info_title);
                        builder.setMessage(R.string.doorbell_setting_dev_info_no_need_upgrade_msg);
                        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        CustomAlertDialog dlg = builder.create();
                        dlg.show();
                    }
                    break;

                case CASE_NEED_UPGRADE:
                    if (!isFinishing()) {
                        String newVersionName = (String) values[1];
                        final String downloadUrl = (String) values[2];
                        String releaseNote = (String) values[3];
                        final int newVersionCode = (Integer) values[4];

                        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(DoorBellInfoActivity.this);
                        String msg = getString(R.string.doorbell_setting_dev_info_need_upgrade_msg1) + "V" + newVersionName + "\n\n" + releaseNote
                                + "\n\n" + getString(R.string.doorbell_setting_dev_info_need_upgrade_msg2);
                        builder.setTitle(R.string.doorbell_setting_dev_info_upgrade_info_title);
                        builder.setMessage(msg);
                        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // OK sends the download URL in an upgrade command. Type 14 uses
                                // the station command; every other type, including 0x300–0x305,
                                // uses the EasyCam command. Both send their failure codes to
                                // onFWUpgradeFail.
                                ECFWUpgradeParam paramCmd = new ECFWUpgradeParam();
                                paramCmd.setFWDownloadUrl(downloadUrl);
                                int result;
                                if (mDevType == 14) { //基站
                                    ESFWUpgradeCommand stationFWUpgradeCommand = new ESFWUpgradeCommand(mHandle, paramCmd) {
                                        @Override
                                        protected void onCommandFail(int errorCode) {
                                            onFWUpgradeFail(errorCode);
                                        }
                                    };
                                    result = ECCommander.getInstance().send(stationFWUpgradeCommand);
                                } else {
                                    ECFWUpgradeCommand easyCamFWUpgradeCommand = new ECFWUpgradeCommand(mHandle, paramCmd) {
                                        @Override
                                        protected void onCommandFail(int errorCode) {
                                            onFWUpgradeFail(errorCode);
                                        }
                                    };
                                    result = ECCommander.getInstance().send(easyCamFWUpgradeCommand);
                                }
                                // Once the command is queued, the device row is rewritten by
                                // copying its columns and opening the waiting screen. The paired
                                // list is only rewritten for station types.
                                if (result >= 0) {
                                    Cursor cursor = null;
                                    try {
                                        cursor = mDBHelper.query(mUid);
                                        cursor.moveToFirst();
                                        ContentValues value = new ContentValues();
                                        value.put("devType", cursor.getInt(1));
                                        value.put("devName", cursor.getString(2));
                                        value.put("uid", cursor.getString(3));
                                        value.put("userName", cursor.getString(4));
                                        value.put("password", cursor.getString(5));
                                        value.put("notification", cursor.getInt(6));
                                        value.put("lockId", cursor.getString(7));
                                        value.put("reserve2", cursor.getInt(8));
                                        value.put("msgToken", cursor.getString(9));
                                        // Column 10 is not copied; reserve3 is written as -1
                                        // instead.
                                        value.put("reserve3", -1);
                                        value.put("productName", cursor.getString(11));
                                        value.put("modelName", cursor.getString(12));
                                        if (mDevType >= 0x300 && mDevType <= 0x305 || mDevType == 14) {
                                            value.put("pairedDevList", cursor.getString(13));
                                        }
                                        mDBHelper.update(value, mUid);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    if (cursor != null) {
                                        cursor.close();
                                    }

                                    // The waiting screen opens even if the row update threw,
                                    // because that exception is caught above.
                                    Intent intent = new Intent(DoorBellInfoActivity.this, FWUpgradeWaittingActivity.class);
                                    intent.putExtra("UID", mUid);
                                    intent.putExtra("PASSWORD", mPassword);
                                    intent.putExtra("DEV_TYPE", mDevType);
                                    intent.putExtra("NEW_VER_CODE", newVersionCode);
                                    intent.putExtra("DEV_MAC", mDevMac);
                                    startActivity(intent);
                                } else {
                                    // The error dialog's retry reruns the whole firmware check,
                                    // not just the send.
                                    showErrorDialog(getString(R.string.Unknown_Reason));
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        CustomAlertDialog dlg = builder.create();
                        dlg.show();
                    }
                    break;
            }
            // Runs after every case, so the progress dialog closes whether the check succeeded or
            // failed.
            mProgressDialog.dismiss();
        }

        /**
         * Retry starts a new check task; Cancel only closes the dialog.
         */
        private void showErrorDialog(String msg) {
            if (!isFinishing()) {
                new AlertDialog.Builder(DoorBellInfoActivity.this, R.style.CustomAlertDialogStyle).
                        setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.Unfortunately)
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new ECCheckFWUpgradeInfoTask().executeOnExecutor(Executors.newCachedThreadPool());
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, null)
                        .show();
            }
        }
    }

    /**
     * Captures the handle when created, so terminateConnection can reset mHandle at once without
     * affecting the logout. Station types log out through logoutStation and others through logOut.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {

        private int mLocalHandle;
        private int mType = TERMINATE_TYPE_FINISH; // 0:finish return. 2: fail return

        private ECTerminateTask(int handle) {
            mLocalHandle = handle;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // The terminate type comes from the executeOnExecutor argument, and onPostExecute uses
            // it to decide whether to finish the activity.
            mType = params[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            int ret = -1;
            if ((mDevType >= 0x300 && mDevType <= 0x305) || mDevType == 14) {
                ret = EasyCamApi.getInstance().logoutStation(mLocalHandle);
            } else {
                ret = EasyCamApi.getInstance().logOut(mLocalHandle);
            }
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Only the FINISH type closes the screen. With FAIL the activity stays open for the
            // error dialog or a later resume.
            if (mType == TERMINATE_TYPE_FINISH) {
                finish();
            }
        }
    }

    /**
     * Hands the current handle to a new logout task, then clears mHandle to -1. This makes late
     * connect results for the old handle get ignored and lets onResume reconnect.
     */
    private synchronized void terminateConnection(boolean isAsync, int type) {
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), type);
        mHandle = -1;
    }
}
