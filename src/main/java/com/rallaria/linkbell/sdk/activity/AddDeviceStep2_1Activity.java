/*
 * Collects the Wi-Fi network name and password that the device named by the UID extra should join,
 * then hands them on to AddDeviceStep2_2Activity. onCreate wires the views, the two text watchers
 * and (when SdkVersionUtils.checkedAndroid_Q() is true) a network-change receiver, then asks for
 * fine location. onResume fills the SSID from the current connection and restores a saved
 * password, or else prompts for Wi-Fi or GPS. The watchers set validity flags that the connect
 * click reads before saving the pair under "SAVED_WIFI_INFO", which the next onResume reads back.
 * The scan button needs location permission and GPS before it lists scan results or opens the
 * system Wi-Fi panel.
 */
package com.rallaria.linkbell.sdk.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.WifiListAdapter;
import com.rallaria.linkbell.sdk.model.MyWifiInfo;
import com.rallaria.linkbell.sdk.util.SdkVersionUtils;
import com.rallaria.linkbell.sdk.util.WifiUtils;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements the permission-result callback so that location requests from onCreate, the scan
 * button and the rationale dialog all come back to onRequestPermissionsResult.
 */
public class AddDeviceStep2_1Activity extends SwipeBackBaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Request code passed with the system Wi-Fi panel intent, both from the scan button and from
     * toSetWifi.
     */
    private static final int Android_Q_WIFI_CODE = 100;
    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private TextView mTvWiFiRequirement;
    private TextView mWifiTips;
    private TextView mTxStep5g;
    private ImageView mIvLoadMoreWifi;
    private Button mBtnSkip, mBtnConnectToWifi ;
    private EditText mEtWifiSsid, mEtWifiPassword;
    private ImageView mIvPasswordHintOpen;
    private CustomAlertDialog mGPSPermissionDialog;
    private CustomAlertDialog mWifiDialog;
    private CustomAlertDialog mRequestPermissionDialog;

    /**
     * Read from the launching intent in onCreate and forwarded unchanged to the next step; the two
     * types default to 0 when the extra is absent.
     */
    private String mUid;
    private int mBatType;
    private int mDevType;
    /**
     * Rebuilt from the latest scan results on each scan-button press. The picker adapter and its
     * item-click handler both index into this same list, so a clicked position maps straight to an
     * entry here.
     */
    private ArrayList<MyWifiInfo> mWifiList = new ArrayList<>();
    /**
     * Set by WiFiPasswordTextWatcher and read by the connect click; starts true so that a password
     * field the user never touched is not refused.
     */
    private boolean mIsPasswordValid = true;
    /**
     * Set by WifiSsidTextWatcher and read first by the connect click; starts true for the same
     * reason as the password flag.
     */
    private boolean mIsSsidValid = true;
    private WifiSwitchBroadCastReceiver wifiSwitchBroadCastReceiver;
    /**
     * True from the moment onCreate asks for location until a callback reports a full grant. While
     * it is true, onResume shows neither the Wi-Fi dialog nor the GPS dialog, so neither stacks
     * over the system permission prompt.
     */
    private boolean isPermissionsFail = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_step2_1);

        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mEtWifiSsid = findViewById(R.id.et_wifi_ssid);
        mEtWifiPassword = findViewById(R.id.et_wifi_password);
        mTvWiFiRequirement = findViewById(R.id.tv_add_device_step2_1_network_requirement);
        mBtnSkip = findViewById(R.id.btn_add_device_step2_skip);
        mBtnConnectToWifi = findViewById(R.id.btn_add_device_step2_connect_to_wifi);
        mIvLoadMoreWifi= findViewById(R.id.iv_loadMore_wifi);
        mWifiTips= findViewById(R.id.tv_wifi_unopened_tips);
        // The message and the link text are joined here so that initView can find the link text
        // inside the full string with indexOf and make only that part clickable; this must run
        // before initView.
        mWifiTips.setText(getString(R.string.wifi_not_opened_title)+getString(R.string.open_wifi_limits));

        mTxStep5g= findViewById(R.id.tv_add_device_step2_1_5g_prompt);
        // Built the same way: the "more" text is appended so initView can locate and span it.
        mTxStep5g.setText(getString(R.string.add_device_step2_no_support_5G)+getString(R.string.add_device_step2_no_support_5G_more));

        mIvPasswordHintOpen = findViewById(R.id.iv_wifi_password_hint);
        // In right-to-left locales both inputs align to the text end so typed names read from the
        // correct side.
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL){
            mEtWifiSsid.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            mEtWifiPassword.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        }
        mToolbar.setTitle("");
        // One OEM vendor gets its own title string; every other vendor uses the default title.
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
            mToolbarTitle.setText(R.string.add_device_step2_title_ylt);
        } else {
            mToolbarTitle.setText(R.string.add_device_step2_title);
        }

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        mBtnSkip.setOnClickListener(mOnBtnClickListener);
        mBtnConnectToWifi.setOnClickListener(mOnBtnClickListener);
        mTvWiFiRequirement.setOnClickListener(mOnBtnClickListener);
        mIvLoadMoreWifi.setOnClickListener(mOnBtnClickListener);

        mUid = getIntent().getStringExtra("UID");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mBatType = getIntent().getIntExtra("BAT_TYPE", 0);

        // Focus goes to the password field and then to the SSID field, so the SSID field ends up
        // focused.
        mEtWifiPassword.addTextChangedListener(new WiFiPasswordTextWatcher(mEtWifiPassword));
        mEtWifiPassword.requestFocus();
        mEtWifiSsid.addTextChangedListener(new WifiSsidTextWatcher(mEtWifiSsid));
        mEtWifiSsid.requestFocus();
        mIvPasswordHintOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check matches only the exact value 144 (visible-password variation alone).
                // Any other input type, including the hidden 129 and whatever type the layout
                // starts with, falls to the else branch and makes the text visible.
                if (mEtWifiPassword.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {//隐藏密码时有1前缀  等同于129
                    //设置EditText文本为隐藏的
                    mIvPasswordHintOpen.setImageResource(R.drawable.icon_password_close);
                    mEtWifiPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    //设置EditText文本为可见的
                    mIvPasswordHintOpen.setImageResource(R.drawable.icon_password_open);
                    mEtWifiPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
            }
        });

        //监听网络切换
        if (SdkVersionUtils.checkedAndroid_Q()) {
            // The receiver is registered only in this branch, so the field stays null otherwise;
            // onDestroy unregisters only when it is non-null.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            wifiSwitchBroadCastReceiver = new WifiSwitchBroadCastReceiver();
            registerReceiver(wifiSwitchBroadCastReceiver, intentFilter);
        }

        // Runs after both TextViews have their combined text, because initView reads that text to
        // place the clickable spans.
        initView();

        //刚进入页面请求权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult. The flag is set at once so that
            // the onResume that follows onCreate already holds back its dialogs.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            isPermissionsFail = true;
        }
    }

    private void initView() {
        // Prompt shown by onResume when the SSID field is empty and no Wi-Fi connection exists;
        // "go setting" opens the Wi-Fi picker through toSetWifi, and cancel only closes it.
        mWifiDialog = new CustomAlertDialog.Builder(this)
                .setTitle(getString(R.string.add_device_step2_title_ylt))
                .setMessage(R.string.add_device_step2_no_wifi_connected_alert)
                .setPositiveButton(getString(R.string.go_setting), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        toSetWifi();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        // Back and outside taps cannot close it, so the user must pick one of the two buttons.
        mWifiDialog.setCancelable(false);

        //打开Wification权限提示
        String wifiHintText=mWifiTips.getText().toString();
        String wifiHintLink=getString(R.string.open_wifi_limits);
        // The span starts where the link text begins in the joined string. For example, with a
        // message of "Wi-Fi off. " (11 chars) and a link of "Open", subIndex is 11 and the span
        // covers 11 to 15.
        int subIndex=wifiHintText.indexOf(getString(R.string.open_wifi_limits));
         SpannableString wifiHintSpan=new SpannableString(wifiHintText);
        wifiHintSpan.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The tip is hidden before leaving, because the user is being sent to grant the
                // permission it asks for.
                mWifiTips.setVisibility(View.GONE);
                try {
                    Intent  localIntent = new Intent();
                    localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Opens this app's details page, where location permission can still be
                    // granted after the system stops showing its own prompt; general settings is
                    // the fallback if that launch throws.
                    localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    Uri localUri = Uri.fromParts("package", getPackageName(), null);
                    localIntent.setData(localUri);
                    startActivity(localIntent);
                } catch (Exception e) {
                    Intent localIntent = new Intent("android.settings.SETTINGS");
                    localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(localIntent);
                }finally {
                    // Runs after either intent, so this screen closes whichever settings page
                    // opened.
                    finish();
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Draws the link in blue and underlined so it stands out from the message text.
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(true);
            }
        },subIndex,subIndex+wifiHintLink.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mWifiTips.setText(wifiHintSpan);
        mWifiTips.setMovementMethod(LinkMovementMethod.getInstance());

        //5G网络问题
        String support5GText=mTxStep5g.getText().toString();
        String moreInfo=getString(R.string.add_device_step2_no_support_5G_more);
        // Same placement rule as the Wi-Fi tip: the span covers the appended "more" text at the
        // end of the joined prompt.
        int support5GIndex=support5GText.indexOf(moreInfo);
        SpannableString spannableString=new SpannableString(support5GText);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                View view = LayoutInflater.from(AddDeviceStep2_1Activity.this).inflate(R.layout.wifi_network_requirement_alert_layout, null);
                TextView notUse = view.findViewById(R.id.tv_wifi_requirement_4);
                // For this vendor the fourth requirement line in the help dialog is hidden.
                if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_THINK_PROTECTION)) {
                    notUse.setVisibility(View.GONE);
                }
                Button btnClose = view.findViewById(R.id.btn_alert_dialog_close);
                AlertDialog.Builder builder = new AlertDialog.Builder(AddDeviceStep2_1Activity.this, R.style.CustomAlertDialogStyle);
                builder.setView(view);
                AlertDialog dialog = builder.show();
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is only set on btnClose, so this always dismisses the
                        // dialog captured from builder.show().
                        if (v == btnClose) {
                            dialog.dismiss();
                        }
                    }
                });
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Uses the progress-text colour and no underline, so this link looks different
                // from the blue Wi-Fi link.
                ds.setColor(getResources().getColor(R.color.CircleProgressView_text_Color));
                ds.setUnderlineText(false);
            }
        },support5GIndex,support5GIndex+moreInfo.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTxStep5g.setText(spannableString);
        mTxStep5g.setMovementMethod(LinkMovementMethod.getInstance());

        //GPS弹窗
        mGPSPermissionDialog = new CustomAlertDialog.Builder(this)
                .setTitle(getString(R.string.authority_request_title))
                .setMessage(getString(R.string.request_gps_power_message))
                .setPositiveButton(getString(R.string.go_setting), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Opens the location source settings so GPS can be switched on; general
                        // settings is the fallback if that action cannot be started.
                        try {
                            Intent localIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                            localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(localIntent);
                        } catch (Exception e) {
                            Intent localIntent = new Intent("android.settings.SETTINGS");
                            localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(localIntent);
                        }
                    }
                })

                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        // Like the Wi-Fi dialog, it can only be closed through its buttons.
        mGPSPermissionDialog.setCancelable(false);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.e("TAN", "权限回调" + requestCode);
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so OR-ing all results gives 0 only
        // when every entry is granted. For example, {0, -1} gives -1 and the request counts as
        // refused.
        int flag = 0;
        for (int i : grantResults) {
            flag = flag | i;
        }

        // Clearing the flag lets the next onResume show the Wi-Fi or GPS dialog again when they
        // are needed.
        if (flag == 0) {
            //权限请求成功
            isPermissionsFail = false;
            return;
        }
        // After a refusal, false here means the system will not show its prompt again, so the only
        // route left is the tip whose link opens app settings.
        if (!shouldShowRequestPermissionRationale(permissions[0])) {
            mWifiTips.setVisibility(View.VISIBLE);
            return;
        }

        // The system will still prompt, so this dialog explains why location is needed. "Allow"
        // asks again and lands back in this method; "Deny" shows the settings tip.
        mRequestPermissionDialog = new CustomAlertDialog.Builder(this)
                .setTitle(R.string.authority_request_title)
                .setMessage(getString(R.string.authority_access_location))
                .setPositiveButton(R.string.authority_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // requestPermissions on an Activity exists only from API 23, so the call
                        // is kept behind the same version check as in onCreate.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                        }
                    }
                })
                .setNegativeButton(R.string.authority_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mWifiTips.setVisibility(View.VISIBLE);
                        dialog.dismiss();
                    }
                }).create();
        mRequestPermissionDialog.setCancelable(false);
        mRequestPermissionDialog.show();
    }

    /**
     * 判断WIFI网络是否可用
     *
     * @param context
     * @return boolean
     */
    public boolean isWifiConnected(Context context) {
        // Returns true only when the connectivity service and its Wi-Fi NetworkInfo both exist and
        // that network reports connected; otherwise false.
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnectivityManager != null) {
            NetworkInfo mWiFiNetworkInfo = mConnectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWiFiNetworkInfo != null) {
                return mWiFiNetworkInfo.isConnected();
            }
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar back arrow closes this step, as set up by setDisplayHomeAsUpEnabled in
        // onCreate.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("TAN", "onResume");

        // The password is wiped on every resume, so it is only refilled from the saved pair below
        // when the current SSID matches.
        mEtWifiPassword.setText(""); // clear the old one

        String wifiSsid = null;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        //清空wifi信息
        if (TextUtils.isEmpty(mEtWifiSsid.getText().toString())) {
            mEtWifiSsid.setText("");
        }

        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // The SSID is read only when Wi-Fi is enabled and the Wi-Fi network is connected;
            // otherwise wifiSsid stays null and no saved password is restored.
            if (wifiInfo != null && wifiManager.isWifiEnabled() && (isWifiConnected(AddDeviceStep2_1Activity.this))) {
                wifiSsid = WifiUtils.replaceSSID(wifiInfo.getSSID());
                // Android reports "<unknown ssid>" when the name cannot be read, so that
                // placeholder is never put into the field or matched against the saved SSID.
                if (wifiSsid != null && !wifiSsid.equals("<unknown ssid>")) {
                    mEtWifiSsid.setText(wifiSsid);
                    mWifiTips.setVisibility(View.GONE);
                }
            }else {
                Log.e("TAN", "wifiManager.isWifiEnabled()" + wifiManager.isWifiEnabled());
                Log.e("TAN", "isWifiConnected(this)" + (isWifiConnected(AddDeviceStep2_1Activity.this)));
            }
        }

        String oldSSID = null;
        String oldPassWord = null;
        // This pair is written by the connect click just before it opens the next step.
        SharedPreferences preferences = getSharedPreferences("SAVED_WIFI_INFO", MODE_PRIVATE);
        oldSSID = preferences.getString("SSID", "");
        oldPassWord = preferences.getString("PASSWORD", "");
        // 如果以前连接过，则自动填充密码，否则不填充
        if (wifiSsid != null) {
            if (wifiSsid.equals(oldSSID)) {
                mEtWifiPassword.setText(oldPassWord);
            }
        }
        // Prompts appear only when no SSID could be filled in. The Wi-Fi dialog takes priority,
        // and the GPS dialog shows only if the Wi-Fi dialog is not already up.
        if (mEtWifiSsid.getText().length() == 0) {
            if (!isWifiConnected(this) && (mWifiDialog != null) && !mWifiDialog.isShowing() && !isPermissionsFail) {
                mWifiDialog.show();
            }
            if (!checkGPSIsOpen()) {
                if (mGPSPermissionDialog != null && !mGPSPermissionDialog.isShowing()) {
                    // Both dialogs stay hidden while the location request from onCreate is still
                    // unanswered or refused.
                    if ((mWifiDialog == null || !mWifiDialog.isShowing()) && !isPermissionsFail) {
                        mGPSPermissionDialog.show();
                    }
                }
            }
        }
    }

    //判断GPS是否打开
    private boolean checkGPSIsOpen() {
        boolean isOpen = false;
        // Only the GPS provider is checked; a device with network location on and GPS off counts
        // as closed.
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            isOpen = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        }
        return isOpen;
    }

    /**
     * Shared by the connect button, the requirement text and the scan icon; a click on the
     * requirement text matches its branch but does nothing.
     */
    private View.OnClickListener mOnBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mBtnConnectToWifi) {
                // mIsSsidValid is true when the SSID has no '%', and the connect button refuses
                // when it is false.
                if (!mIsSsidValid) {
                    Toast.makeText(AddDeviceStep2_1Activity.this, getString(R.string.wifi_ssid_name_error_tips), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Checks run in a fixed order: SSID with '%', then empty SSID, then invalid
                // password, and only then the hotspot and 5G checks.
                if (mEtWifiSsid.getText().length() == 0) {
                    Toast.makeText(AddDeviceStep2_1Activity.this, getString(R.string.add_device_step2_no_wifi_connected_alert), Toast.LENGTH_SHORT).show();
                } else if (!mIsPasswordValid) {
                    Toast.makeText(AddDeviceStep2_1Activity.this, getString(R.string.add_device_step2_wifi_password_check_fail_prompt), Toast.LENGTH_SHORT).show();
                } else {
                    String uidPrefix = null;
                    // The device hotspot name is built from the UID part before '@'. For example,
                    // "ABC123@x" gives "JDBell_ABC123". Without '@', uidPrefix stays null and each
                    // prefix ends in "null".
                    if (mUid.contains("@"))
                        uidPrefix = mUid.substring(0, mUid.indexOf('@'));
                    // The three names are the hotspot names the device may broadcast, built from
                    // the UID prefix, so entering one of them as the router is refused with a
                    // toast.
                    final String yltPrefix = AppConstants.DEVICE_NAME_PREFIX + "_" + uidPrefix;
                    final String ylsPrefix = "JDBell_" + uidPrefix;
                    final String ylsCameraPrefix = "JDCamera_" + uidPrefix;
                    final String ssid = mEtWifiSsid.getText().toString().trim();

                    if (yltPrefix.equals(ssid) || ylsPrefix.equals(ssid) || ylsCameraPrefix.equals(ssid)) {
                        Toast.makeText(AddDeviceStep2_1Activity.this, getString(R.string.add_device_step2_connect_to_router_alert), Toast.LENGTH_SHORT).show();
                    } else if (ssid.contains("_5G") || ssid.contains("-5G") || ssid.contains("_5g") || ssid.contains("-5g")) {
                        // A name containing "_5G", "-5G", "_5g" or "-5g" (for example "Home_5G")
                        // asks for confirmation first; "Home5G" has no separator and passes
                        // without a prompt.
                        AlertDialog.Builder builder = new AlertDialog.Builder(AddDeviceStep2_1Activity.this);
                        builder.setMessage(R.string.wifi_config_5G_alert_msg);
                        builder.setPositiveButton(R.string.wifi_config_5G_alert_msg_continue, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // "Continue" follows the same steps as the normal path below: trim
                                // the password, save the SSID and password pair, then open the
                                // next step.
                                String psw = mEtWifiPassword.getText().toString().trim();
                                SharedPreferences.Editor editor = getSharedPreferences("SAVED_WIFI_INFO", MODE_PRIVATE).edit();
                                editor.putString("SSID", ssid);
                                editor.putString("PASSWORD", psw);
                                editor.apply();

                                // FROM is 0 and USERNAME and PASSWORD are fixed to "admin"; the
                                // Wi-Fi pair, UID and both types come from this screen.
                                Intent intent = new Intent(AddDeviceStep2_1Activity.this, AddDeviceStep2_2Activity.class);
                                intent.putExtra("FROM", 0);
                                intent.putExtra("UID", mUid);
                                intent.putExtra("WIFI_SSID", ssid);
                                intent.putExtra("WIFI_PWD", psw);
                                intent.putExtra("USERNAME", "admin");
                                intent.putExtra("PASSWORD", "admin");
                                intent.putExtra("DEV_TYPE", mDevType);
                                intent.putExtra("BAT_TYPE", mBatType);
                                startActivity(intent);
                            }
                        });
                        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        // Saved before the next step starts, so returning to this screen on the
                        // same network restores the password in onResume.
                        String psw = mEtWifiPassword.getText().toString().trim();
                        SharedPreferences.Editor editor = getSharedPreferences("SAVED_WIFI_INFO", MODE_PRIVATE).edit();
                        editor.putString("SSID", ssid);
                        editor.putString("PASSWORD", psw);
                        editor.apply();

                        Intent intent = new Intent(AddDeviceStep2_1Activity.this, AddDeviceStep2_2Activity.class);
                        intent.putExtra("FROM", 0);
                        intent.putExtra("UID", mUid);
                        intent.putExtra("WIFI_SSID", ssid);
                        intent.putExtra("WIFI_PWD", psw);
                        intent.putExtra("USERNAME", "admin");
                        intent.putExtra("PASSWORD", "admin");
                        intent.putExtra("DEV_TYPE", mDevType);
                        intent.putExtra("BAT_TYPE", mBatType);
                        startActivity(intent);
                    }
                }
            } else if (v == mTvWiFiRequirement) {
            } else if (v == mIvLoadMoreWifi) {
                // Without fine location the click only asks for permission and stops; the user
                // taps again after granting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                    return;
                }
                // GPS must be on before scan results are read; otherwise the GPS dialog is offered
                // and nothing is listed.
                if (!checkGPSIsOpen()) {
                    if (mGPSPermissionDialog != null && !mGPSPermissionDialog.isShowing()) {
                        mGPSPermissionDialog.show();

                    }
                    return;
                }
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // getScanResults returns the results of the last system scan; no new scan is
                // started here.
                List<ScanResult> wifiList = wifiManager.getScanResults();
                mWifiList.clear();
                if (wifiList != null && wifiList.size() > 0) {
                    for (ScanResult item : wifiList) {
                        // Entries with an empty SSID are left out, so they never reach the picker.
                        if (!TextUtils.isEmpty(item.SSID)) {
                            MyWifiInfo myWifiInfo = new MyWifiInfo();
                            myWifiInfo.setWifiSSID(item.SSID);
                            myWifiInfo.setWifiValue(item.level);
                            mWifiList.add(myWifiInfo);
                        }

                        Log.e("TAN", "SSID " + item.SSID + "--level" + item.level);
                    }
                }
                //Android Q版
                if (mWifiList.size() > 0) {
                    // On this branch the collected list is not shown; the system Wi-Fi panel opens
                    // instead, so the list only decides whether a panel or settings is opened.
                    if (SdkVersionUtils.checkedAndroid_Q()) {
                        Intent intent = new Intent(Settings.Panel.ACTION_WIFI);
                        startActivityForResult(intent, Android_Q_WIFI_CODE);
                    } else {
                        View dialogView = LayoutInflater.from(AddDeviceStep2_1Activity.this).inflate(R.layout.dialog_add_device_step2_1_wifi_list, null);
                        ListView wifiListView = dialogView.findViewById(R.id.lv_dialog_wifi_list);
                        ImageView iv_close = dialogView.findViewById(R.id.iv_wifi_list_dialog_close);
                        wifiListView.setAdapter(new WifiListAdapter(AddDeviceStep2_1Activity.this, mWifiList));
                        AlertDialog alertDialog = new AlertDialog.Builder(AddDeviceStep2_1Activity.this).setView(dialogView).create();
                        alertDialog.show();
                        Window dialogWindow = alertDialog.getWindow();
                        if (dialogWindow != null){
                            // A transparent window background lets the inflated layout's own
                            // background show as the dialog's shape.
                            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        }
                        wifiListView.setOnItemClickListener((parent, view, position, id) -> {
                            alertDialog.dismiss();
                            // Setting the SSID also runs WifiSsidTextWatcher, so a picked name
                            // containing '%' is flagged at once.
                            mEtWifiSsid.setText(mWifiList.get(position).getWifiSSID());
                        });

                        iv_close.setOnClickListener(v1 -> alertDialog.dismiss());
                    }
                } else {
                    Log.e("TAN", "没有wifi数据");
                    // With no named networks found, the user is sent to pick a network in system
                    // settings.
                    toSetWifi();
                }
            }
        }
    };

    //Android版本在9.0以上直接跳转
    private void toSetWifi() {
        // When checkedAndroid_Q() is true the system Wi-Fi panel opens for a result; otherwise the
        // Wi-Fi picker opens, and general settings is used if that launch throws.
        if (SdkVersionUtils.checkedAndroid_Q()) {
            Intent intent = new Intent(Settings.Panel.ACTION_WIFI);
            startActivityForResult(intent, Android_Q_WIFI_CODE);
        } else {
            try {
                Intent wifiIntent = new Intent();
                wifiIntent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                wifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(wifiIntent);
            } catch (Exception localException) {
                Intent localIntent = new Intent("android.settings.SETTINGS");
                localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(localIntent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Any dialog still showing is dismissed here so no dialog window outlives the activity.
        if (mGPSPermissionDialog != null && mGPSPermissionDialog.isShowing()) {
            mGPSPermissionDialog.dismiss();
        }
        if (mWifiDialog != null && mWifiDialog.isShowing()) {
            mWifiDialog.dismiss();
        }
        if (mRequestPermissionDialog != null && mRequestPermissionDialog.isShowing()) {
            mRequestPermissionDialog.dismiss();
        }
        // The receiver exists only when onCreate registered it, and the field is cleared so it is
        // never unregistered twice.
        if (wifiSwitchBroadCastReceiver != null) {
            unregisterReceiver(wifiSwitchBroadCastReceiver);
            wifiSwitchBroadCastReceiver = null;
        }

        super.onDestroy();
    }

    private class WiFiPasswordTextWatcher implements TextWatcher {

        private EditText mEdit;
        /**
         * Allowed characters: ASCII letters, digits and the listed symbols. A space is not in the
         * set, so "pass word" is refused.
         */
        private String validPasswordChars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ@_~!#$%^&*,:;./\\[]{}<>|`+-=\"()?'";

        private WiFiPasswordTextWatcher(EditText e) {
            mEdit = e;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // 63 characters is the longest WPA passphrase. This check runs first, so an overlong
            // password shows the length error rather than the character error.
            if (s.length() > 63) {
                mIsPasswordValid = false;
                mEdit.setError(getString(R.string.add_device_step2_wifi_password_length_error_prompt));
                return;
            }
            if (s.length() > 0) {
                boolean invalid = false;
                // Each byte of the text is checked. A non-ASCII character encodes to bytes with
                // negative values, which indexOf never finds, so such a character makes the
                // password invalid.
                byte[] bytes = s.toString().getBytes();
                for (byte b : bytes) {
                    if (validPasswordChars.indexOf(b) == -1) {
                        invalid = true;
                        break;
                    }
                }
                if (invalid) {
                    // The error lists the allowed symbols after the format message.
                    mEdit.setError(getString(R.string.add_device_step2_wifi_password_format_error_prompt) + "\n@_~!#$%^&*,:;./\\[]{}<>|`+-=\"()?'");
                    mIsPasswordValid = false;
                } else {
                    mIsPasswordValid = true;
                }
            } else {
                // An empty password is accepted, for example for an open network.
                mIsPasswordValid = true;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    private class WifiSsidTextWatcher implements TextWatcher {

        private EditText mSsidEditext;

        public WifiSsidTextWatcher(EditText editext) {
            mSsidEditext = editext;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any '%' anywhere in the name marks it invalid; otherwise the error is cleared and
            // the flag reset.
            if (s.toString().contains("%")) {
                mIsSsidValid = false;
                mSsidEditext.setError(getString(R.string.wifi_ssid_name_error_tips));
            } else {
                mSsidEditext.setError(null);
                mIsSsidValid = true;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    //Wifi广播
    private class WifiSwitchBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SdkVersionUtils.checkedAndroid_Q()) {
                // Only network-state changes are handled; the other two registered actions reach
                // this method but change nothing.
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    // The field is cleared on every state change, so after a disconnect it stays
                    // empty and it is refilled only when the new state is CONNECTED.
                    mEtWifiSsid.setText("");
                    if ((info.getState().equals(NetworkInfo.State.CONNECTED))) {
                        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        if (manager != null) {
                            WifiInfo wifiInfo = manager.getConnectionInfo();
                            if (wifiInfo != null) {
                                String ssid = WifiUtils.replaceSSID(wifiInfo.getSSID());
                                // The same placeholder rule as onResume: "<unknown ssid>" is never
                                // written into the field.
                                if (ssid != null && !ssid.equals("<unknown ssid>")) {
                                    mEtWifiSsid.setText(ssid);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
