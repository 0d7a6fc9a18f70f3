/*
 * Shows a device's SD card figures and lets the user format it. The base class reads the device
 * info and passes it to showValue, which fills the three text views. The format button opens a
 * confirm dialog. Its start button sends a format command over mHandle, and on success shows a
 * toast and then calls readValue.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECSdFormatCommand;
import com.rallaria.easycamsdk.ECSdFormatParam;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;

/** The SD card of a station or V3 device: size, free space, record days, and formatting it. */
public class StationAndVthreeFormatSdCardActivity extends DevSettingBaseActivity {
    private TextView mTvTotal;
    private TextView mTvFree;
    private TextView mTvDays;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_station_format_sd_card;
    }

    @Override
    protected int getTitleId() {
        return R.string.station_sd_card_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTvTotal = findViewById(R.id.tv_sd_card_total);
        mTvFree = findViewById(R.id.tv_sd_card_free);
        mTvDays = findViewById(R.id.tv_sd_card_record_days);
        findViewById(R.id.btn_sd_card_format).setOnClickListener(v -> showFormatDialog());
    }

    @Override
    protected void showValue(ECDevInfoParam param) {
        mTvTotal.setText(getString(R.string.sd_card_size_mb, param.getSdTotalMB()));
        mTvFree.setText(getString(R.string.sd_card_size_mb, param.getSdFreeMB()));
        // When the device reports SD_CARD_TYPE_ERROR for the card, the record-days line shows an
        // error text instead of a number.
        mTvDays.setText(param.getSdCardFormatErr() == ECDevInfoParam.SD_CARD_TYPE_ERROR
                ? getString(R.string.sd_card_type_error) : String.valueOf(param.getEstimateRecordDays()));
    }

    private void showFormatDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_new_format_sd_layout, null);
        // The dialog is shown at once. Each of its buttons dismisses it before doing anything
        // else.
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle).setView(view).show();
        view.findViewById(R.id.station_format_btn_cancel).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.station_format_btn_start).setOnClickListener(v -> {
            dialog.dismiss();
            format();
        });
    }

    private void format() {
        send(new ECSdFormatCommand(mHandle, new ECSdFormatParam()) {
            @Override
            protected void onCommandSuccess(ECSdFormatCommand command, ECSdFormatParam param) {
                // The reply can arrive after the screen was closed, and then no view or dialog is
                // touched.
                if (isFinishing()) {
                    return;
                }
                mLoadingDialog.toDismiss();
                // A reply that arrives but carries any result other than SD_FORMAT_RESULT_SUCCESS
                // is handled the same way as a failed command, through onSetFail.
                if (param.getFormatRet() == ECSdFormatParam.SD_FORMAT_RESULT_SUCCESS) {
                    ActivtyUtil.openToast(StationAndVthreeFormatSdCardActivity.this,
                            getString(R.string.sd_card_format_success));
                    readValue();
                } else {
                    onSetFail();
                }
            }

            @Override
            protected void onCommandFail(int errorCode) {
                onSetFail();
            }
        });
    }
}
