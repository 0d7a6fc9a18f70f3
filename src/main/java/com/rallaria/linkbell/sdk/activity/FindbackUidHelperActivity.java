/*
 * Shows the help page for finding a device's UID, choosing the step-three text and the first image
 * from the DEV_TYPE and isStationDev extras.
 */
package com.rallaria.linkbell.sdk.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.R;

public class FindbackUidHelperActivity extends SwipeBackBaseActivity
{
    private int mDevType;
    private boolean isStationDev;

    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private TextView mTitle3;
    private ImageView mImage1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findback_uid_helper);
        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mTitle3 = findViewById(R.id.tx_findBack_uid_title_3);
        mImage1 = findViewById(R.id.iv_findBack_uid_image_1);

        mToolbar.setTitle("");
        mToolbarTitle.setText(R.string.add_device_scan_qr_find_uid);

        setSupportActionBar(mToolbar);
        if (null != getSupportActionBar())
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        // A missing DEV_TYPE extra reads as 0, which falls into the camera group.
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        isStationDev = getIntent().getBooleanExtra("isStationDev", false);
        // Camera types 0, 11, 12, 16 to 18, 20 and 22 and doorbell types 1, 2 and 21 each have a
        // station and a plain variant. Type 14 has a single station page, and any other type keeps
        // the layout's own text and image.
        if (mDevType == 0
                ||mDevType == 11
                ||mDevType == 12 || mDevType == 16
                || mDevType == 17 || mDevType == 18
                || mDevType == 20 || mDevType == 22)
            if (isStationDev) {
                mTitle3.setText(getString(R.string.station_camera_get_back_uid_step_3));
                mImage1.setImageResource(R.drawable.wifi_station_camera);
            } else {
                mTitle3.setText(getString(R.string.camera_get_back_uid_step_3));
                mImage1.setImageResource(R.drawable.wifi_linkcam);
            }
        else if (mDevType == 1
                ||mDevType == 2 || mDevType == 21)
            if (isStationDev) {
                mImage1.setImageResource(R.drawable.wifi_station_doorbell);
                mTitle3.setText(getString(R.string.station_doorbell_get_back_uid_step_3));
            } else {
                mImage1.setImageResource(R.drawable.wifi_linkbell);
                mTitle3.setText(getString(R.string.doorbell_get_back_uid_step_3));
            }
        else if (mDevType == 14) {
            mImage1.setImageResource(R.drawable.wifi_station);
            mTitle3.setText(R.string.station_get_back_uid_step_3);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                // 返回
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
