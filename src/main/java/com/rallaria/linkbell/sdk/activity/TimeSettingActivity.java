/*
 * Shows the device's clock and time zone from the info the base class reads. The sync button
 * writes the phone's current UTC seconds, raw zone offset and DST flag into mECDevInfoParam and
 * sends it with writeDevInfo. After a successful write the same param is shown again, without
 * reading it back.
 */
package com.rallaria.linkbell.sdk.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.linkbell.sdk.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** The device's clock and time zone, and setting them from the phone's. */
public class TimeSettingActivity extends DevSettingBaseActivity {
    private TextView mTvTime;
    private TextView mTvZone;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_time_setting;
    }

    @Override
    protected int getTitleId() {
        return R.string.dev_setting_time;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTvTime = findViewById(R.id.tv_time_setting_device_time);
        mTvZone = findViewById(R.id.tv_time_setting_time_zone);
        findViewById(R.id.btn_time_setting_sync).setOnClickListener(v -> {
            TimeZone zone = TimeZone.getDefault();
            long now = System.currentTimeMillis();
            // Seconds since the epoch, truncated to int.
            mECDevInfoParam.setUtcTimeSec((int) (now / 1000));
            // getRawOffset leaves out daylight saving, which is sent separately as a 0/1 flag. For
            // example, a +01:00 zone in summer gives 3600 and 1.
            mECDevInfoParam.setTimeZone(zone.getRawOffset() / 1000);
            mECDevInfoParam.setTimeDst(zone.inDaylightTime(new Date(now)) ? 1 : 0);
            writeDevInfo();
        });
    }

    /** The zone as GMT+hh:mm, from an offset in seconds. */
    static String zoneName(int offsetSec) {
        // The offset in whole minutes with the sign removed. For example, -19800 s gives 330
        // minutes, which prints as GMT-05:30.
        int abs = Math.abs(offsetSec) / 60;
        return String.format(Locale.US, "GMT%s%02d:%02d", offsetSec < 0 ? "-" : "+", abs / 60, abs % 60);
    }

    @Override
    protected void showValue(ECDevInfoParam param) {
        String zone = zoneName(param.getTimeZone());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        // The formatter already applies the zone offset, and a DST flag of 1 adds one more hour on
        // top.
        long ms = param.getUtcTimeSec() * 1000L + (param.getTimeDst() == 1 ? 3600000L : 0);
        mTvTime.setText(format.format(new Date(ms)));
        mTvZone.setText(zone + (param.getTimeDst() == 1 ? " " + getString(R.string.time_setting_dst) : ""));
    }

    @Override
    protected void onSetSuccess() {
        super.onSetSuccess();
        showValue(mECDevInfoParam);
    }
}
