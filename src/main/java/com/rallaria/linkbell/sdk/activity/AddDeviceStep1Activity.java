/*
 * Reads the device type, the station flag and the station UID from the launching intent, shows the
 * matching guide text, and offers three ways forward. The user can type a UID and press next, scan
 * the device's QR code, or open the UID-finding help. A typed UID goes to QRCodeScan.nextStep with
 * the same type, battery type, station flag and station UID that the scan button hands QRCodeScan
 * as extras, so both paths carry the same values forward. The battery choice is read from the
 * radio button at the moment of each click.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;

/**
 * First step of the wizard: prepare the device and give its UID (typed, or read from its QR code
 * by QRCodeScan). Under a station (isStationDev) the UID is the sub-device's serial number.
 */
public class AddDeviceStep1Activity extends SwipeBackBaseActivity {

    private int mDevType;
    private boolean mIsStationDev;
    private String mStationUid;
    private EditText mEtUid;
    private RadioButton mRbBatNew;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_step1);
        // Missing extras fall back to type 0 and "not a station"; StationUID may be null and is
        // passed on as it is.
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mIsStationDev = getIntent().getBooleanExtra("isStationDev", false);
        mStationUid = getIntent().getStringExtra("StationUID");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.add_device_step1_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        ((TextView) findViewById(R.id.tv_add_device_step1_guide)).setText(guideText());
        mEtUid = findViewById(R.id.et_add_device_step1_uid);
        mRbBatNew = findViewById(R.id.rb_add_device_step1_bat_new);
        // The battery type is only handed to the Wi-Fi steps.
        findViewById(R.id.rg_add_device_step1_bat_type).setVisibility(
                mIsStationDev || mDevType == 14 ? View.GONE : View.VISIBLE);

        Button next = findViewById(R.id.btn_add_device_step1_next);
        next.setOnClickListener(v -> {
            // Input made only of whitespace counts as empty after trimming; e.g. "  " shows the
            // empty-UID toast and goes nowhere.
            String uid = mEtUid.getText().toString().trim();
            if (TextUtils.isEmpty(uid)) {
                ActivtyUtil.openToast(this, getString(R.string.add_device_step1_uid_empty));
                return;
            }
            startActivity(QRCodeScan.nextStep(this, mDevType, batType(), mIsStationDev, mStationUid, uid));
        });
        findViewById(R.id.btn_add_device_step1_scan).setOnClickListener(v -> {
            Intent i = new Intent(this, QRCodeScan.class);
            i.putExtra("DEV_TYPE", mDevType);
            // The battery type is read at click time, so a change made after the screen opened is
            // still picked up.
            i.putExtra("BAT_TYPE", batType());
            i.putExtra("isStationDev", mIsStationDev);
            i.putExtra("StationUID", mStationUid);
            startActivity(i);
        });
        findViewById(R.id.tv_add_device_step1_find_uid).setOnClickListener(v -> {
            // The help screen gets only the type and the station flag, not the station UID or the
            // battery type.
            Intent i = new Intent(this, FindbackUidHelperActivity.class);
            i.putExtra("DEV_TYPE", mDevType);
            i.putExtra("isStationDev", mIsStationDev);
            startActivity(i);
        });
    }

    /** The preparation the device needs before its UID is read. */
    protected int guideText() {
        return mIsStationDev ? R.string.add_device_step1_guide_station_dev : R.string.add_device_step1_guide;
    }

    private int batType() {
        // Any state other than "new" checked counts as old, including neither button being
        // checked.
        return mRbBatNew.isChecked() ? ECDevInfoParam.BAT_TYPE_NEW : ECDevInfoParam.BAT_TYPE_OLD;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finish() comes before the super call, which still runs for every item.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
