/*
 * Lets the user choose an old or a new battery type, on top of the DevSettingBaseActivity cycle
 * that connects, reads the device info into mECDevInfoParam and calls showValue. Tapping a row
 * only changes the battery type in that shared param and redraws the marks. Nothing reaches the
 * device until save, which writes the whole param, with its other values as last read.
 */
package com.rallaria.linkbell.sdk.activity;

import android.os.Bundle;
import android.view.View;

import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.linkbell.sdk.R;

/** The device's battery type: old or new. */
public class BatSelectActivity extends DevSettingBaseActivity {
    private View mIvOld;
    private View mIvNew;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bat_select;
    }

    @Override
    protected int getTitleId() {
        return R.string.battery_type_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIvOld = findViewById(R.id.iv_bat_select_old);
        mIvNew = findViewById(R.id.iv_bat_select_new);
        findViewById(R.id.rl_bat_select_old).setOnClickListener(v -> choose(ECDevInfoParam.BAT_TYPE_OLD));
        findViewById(R.id.rl_bat_select_new).setOnClickListener(v -> choose(ECDevInfoParam.BAT_TYPE_NEW));
        findViewById(R.id.btn_bat_select_save).setOnClickListener(v -> writeDevInfo());
    }

    private void choose(int type) {
        // Only the local copy changes here; the device still holds its old type until writeDevInfo
        // succeeds.
        mECDevInfoParam.setBatType(type);
        showValue(mECDevInfoParam);
    }

    @Override
    protected void showValue(ECDevInfoParam param) {
        // One mark is visible for a known type; a value that is neither constant leaves both marks
        // invisible.
        mIvOld.setVisibility(param.getBatType() == ECDevInfoParam.BAT_TYPE_OLD ? View.VISIBLE : View.INVISIBLE);
        mIvNew.setVisibility(param.getBatType() == ECDevInfoParam.BAT_TYPE_NEW ? View.VISIBLE : View.INVISIBLE);
    }
}
