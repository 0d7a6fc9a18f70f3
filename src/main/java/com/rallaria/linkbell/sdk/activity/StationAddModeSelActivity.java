/*
 * Lets the user choose how to add a device of the type passed in DEV_TYPE: first-time setup or
 * adding a device that is already online. DEV_TYPE is passed on to the next screen in both cases.
 * First-time setup opens the wiring guide for type 14 and the generic step-1 screen for any other
 * type. The online path opens the QR scanner with SKIP_NET_CONFIG set to true. The header image
 * depends on the OEM vendor set in LinkBellSdkConfig.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;

/**
 * Add Lite OS station mode select: 1. first time 2. add online device
 */
public class StationAddModeSelActivity extends SwipeBackBaseActivity {

    // 控件
    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private ImageView mTopImageView;
    private Button mBtnAddFirstTime;
    private Button mBtnAddOnline;

    /**
     * Defaults to 0 when the DEV_TYPE extra is absent.
     */
    private int mDevType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_add_mode_sel);

        // 控件初始化
        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mBtnAddFirstTime = findViewById(R.id.station_add_mode_first_time);
        mBtnAddOnline = findViewById(R.id.station_add_mode_online_dev);
        mTopImageView = findViewById(R.id.iv_add_mode_sel_head_img);
        // The ASTA_EYE vendor gets its own guide image; every other vendor gets the station guide.
        if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ASTA_EYE)){
            mTopImageView.setImageResource(R.drawable.asta_guided_graph);
        }else{
            mTopImageView.setImageResource(R.drawable.add_station_guided_graph);
        }

        // 页头
        mToolbar.setTitle("");
        mToolbarTitle.setText(getString(R.string.add_device_step1_title));
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);


        mDevType = getIntent().getIntExtra("DEV_TYPE",0);

        mBtnAddFirstTime.setOnClickListener(mOnClickListener);
        mBtnAddOnline.setOnClickListener(mOnClickListener);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Buttons are matched by reference, because one listener serves both.
            if(v == mBtnAddFirstTime) {
                //首次使用
                if(mDevType== 14){//NVR
                    Intent i = new Intent(StationAddModeSelActivity.this, StationAddWiringActivity.class);
                    i.putExtra("DEV_TYPE", mDevType);
                    startActivity(i);
                }else {
                    Intent i = new Intent(StationAddModeSelActivity.this, AddDeviceStep1Activity.class);
                    i.putExtra("DEV_TYPE", mDevType);
                    startActivity(i);
                }

            } else if(v == mBtnAddOnline) {

                // For type 11 the shared static first-setup flag is cleared before scanning.
                if(mDevType== 11){
                    AppConstants.isA6SolarPanelFirstSetup = false;
                }
                Intent i = new Intent(StationAddModeSelActivity.this, QRCodeScan.class);
                // Only this path passes SKIP_NET_CONFIG, which tells the scanner the device is
                // already online.
                i.putExtra("SKIP_NET_CONFIG", true);
                i.putExtra("DEV_TYPE", mDevType);
                startActivity(i);
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
