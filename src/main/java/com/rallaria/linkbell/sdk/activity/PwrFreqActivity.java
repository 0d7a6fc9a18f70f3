package com.rallaria.linkbell.sdk.activity;

import android.os.Bundle;
import android.view.View;

import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.linkbell.sdk.R;

/** The mains power frequency the camera works against flicker with: 50 or 60 Hz. */
public class PwrFreqActivity extends DevSettingBaseActivity {
    private View mIv50;
    private View mIv60;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pwr_freq;
    }

    @Override
    protected int getTitleId() {
        return R.string.dev_setting_power_frequency;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIv50 = findViewById(R.id.iv_pwr_freq_50);
        mIv60 = findViewById(R.id.iv_pwr_freq_60);
        findViewById(R.id.rl_pwr_freq_50).setOnClickListener(v -> choose(ECDevInfoParam.POWER_FREQ_50HZ));
        findViewById(R.id.rl_pwr_freq_60).setOnClickListener(v -> choose(ECDevInfoParam.POWER_FREQ_60HZ));
        findViewById(R.id.btn_pwr_freq_save).setOnClickListener(v -> writeDevInfo());
    }

    private void choose(int freq) {
        mECDevInfoParam.setPwrFreq(freq);
        showValue(mECDevInfoParam);
    }

    @Override
    protected void showValue(ECDevInfoParam param) {
        mIv50.setVisibility(param.getPwrFreq() == ECDevInfoParam.POWER_FREQ_50HZ ? View.VISIBLE : View.INVISIBLE);
        mIv60.setVisibility(param.getPwrFreq() == ECDevInfoParam.POWER_FREQ_60HZ ? View.VISIBLE : View.INVISIBLE);
    }
}
