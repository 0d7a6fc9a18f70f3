package com.rallaria.linkbell.sdk.activity;

import com.rallaria.linkbell.sdk.R;

/**
 * Adding a base station (DEV_TYPE 14): the wiring instructions (power and network cable to the
 * router), then the station's UID, typed or read by QRCodeScan; on to StationDiscoveryActivity.
 */
public class StationAddWiringActivity extends AddDeviceStep1Activity {

    @Override
    protected int guideText() {
        return R.string.station_add_wiring_guide;
    }
}
