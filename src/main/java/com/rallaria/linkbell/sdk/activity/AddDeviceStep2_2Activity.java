package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;

import java.util.Arrays;

/**
 * Prepare the device (reset it until its light blinks) and choose how it gets the Wi-Fi
 * credentials: by sound wave, or through its hotspot (AP), which the phone must join first. A
 * station (from StationDiscoveryActivity, no Wi-Fi extras) is configured over its cable: only
 * "next". Then the connect step, AddDeviceStep2_4 or, for the Yi Eye products, its Yeiye variant.
 */
public class AddDeviceStep2_2Activity extends SwipeBackBaseActivity {

    /** The factory password a reset device answers to, handed on when the caller gave none. */
    private static final String DEFAULT_DEVICE_PASSWORD = "admin";

    private String mUid;
    private int mDevType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_step2_2);
        mUid = getIntent().getStringExtra("UID");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((TextView) findViewById(R.id.toolbar_title)).setText(
                LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT) ? R.string.add_device_step2_title_ylt
                        : R.string.add_device_step2_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        boolean station = mDevType == 14;
        TextView prompt = findViewById(R.id.tv_add_device_step2_2_prompt);
        View ap = findViewById(R.id.btn_add_device_step2_2_ap);
        View sound = findViewById(R.id.btn_add_device_step2_2_sound);
        if (station) {
            prompt.setText(R.string.add_device_step2_2_station_prompt);
            ap.setVisibility(View.GONE);
            ((TextView) sound).setText(R.string.btn_next);
        } else {
            prompt.setText(getString(R.string.add_device_step2_2_prompt, apSsid(mUid)));
        }
        sound.setOnClickListener(v -> toConnect(false));
        ap.setOnClickListener(v -> toConnect(true));
    }

    /** The hotspot a device in AP mode opens: PRODUCT_NAME + "_" + UID, without spaces. */
    static String apSsid(String uid) {
        return (LinkBellSdkConfig.PRODUCT_NAME + "_" + uid).replace(" ", "");
    }

    /** The Yi Eye products have their own connect screen; every other product the common one. */
    static Class<?> connectStepClass() {
        boolean yiEye = Arrays.asList(LinkBellSdkConfig.PRODUCT_NAME_YIEYE, LinkBellSdkConfig.PRODUCT_NAME_YIEYE_DIGITAL_CLOCK,
                LinkBellSdkConfig.PRODUCT_NAME_YIEYE_WALL_CLOCK, LinkBellSdkConfig.PRODUCT_NAME_YIEYE_PHOTO_FRAME,
                LinkBellSdkConfig.PRODUCT_NAME_YIEYE_BATTERY_CAM, LinkBellSdkConfig.PRODUCT_NAME_YIEYE_DECOY_CAMERA,
                LinkBellSdkConfig.PRODUCT_NAME_YIETE_SMOKE_DETECTOR_CAM, LinkBellSdkConfig.PRODUCT_NAME_YIEYE_OTHER_CAM)
                .contains(LinkBellSdkConfig.PRODUCT_NAME);
        return yiEye ? AddDeviceStep2_4_Yeiye_Activity.class : AddDeviceStep2_4Activity.class;
    }

    private void toConnect(boolean apConfig) {
        String password = getIntent().getStringExtra("PASSWORD");
        Intent i = new Intent(this, connectStepClass());
        i.putExtra("UID", mUid);
        i.putExtra("WIFI_SSID", getIntent().getStringExtra("WIFI_SSID"));
        i.putExtra("WIFI_PWD", getIntent().getStringExtra("WIFI_PWD"));
        i.putExtra("PASSWORD", password == null ? DEFAULT_DEVICE_PASSWORD : password);
        i.putExtra("NET_CONFIG", true);
        i.putExtra("AP_CONFIG", apConfig);
        i.putExtra("DEV_TYPE", mDevType);
        i.putExtra("BAT_TYPE", getIntent().getIntExtra("BAT_TYPE", 0));
        startActivity(i);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
