/*
 * Reads and writes the device's mirror and flip flags through one shared ECMirrorFlipParam.
 * DevSettingBaseActivity supplies the layout and title hooks, mHandle, the loading dialog, send,
 * and the success and failure hooks. readValue fills the two switches, and the save button copies
 * them back into the param and sends a set command.
 */
package com.rallaria.linkbell.sdk.activity;

import android.os.Bundle;

import com.rallaria.easycamsdk.ECGetMirrorFlipCommand;
import com.rallaria.easycamsdk.ECMirrorFlipParam;
import com.rallaria.easycamsdk.ECSetMirrorFlipCommand;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.widget.SwitchView;

/** Whether the device mirrors and flips its picture. */
public class MirrorFlipActivity extends DevSettingBaseActivity {
    private SwitchView mSwMirror;
    private SwitchView mSwFlip;
    /**
     * One param object serves both the get and the set commands.
     */
    private ECMirrorFlipParam mParam = new ECMirrorFlipParam();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mirror_flip;
    }

    @Override
    protected int getTitleId() {
        return R.string.dev_setting_mirror_flip;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSwMirror = findViewById(R.id.sw_mirror_flip_mirror);
        mSwFlip = findViewById(R.id.sw_mirror_flip_flip);
        findViewById(R.id.btn_mirror_flip_save).setOnClickListener(v -> {
            // An open switch is sent as 1 and a closed one as 0; on read, only a value of exactly
            // 1 opens a switch.
            mParam.setMirror(mSwMirror.isOpened() ? 1 : 0);
            mParam.setFlip(mSwFlip.isOpened() ? 1 : 0);
            send(new ECSetMirrorFlipCommand(mHandle, mParam) {
                @Override
                protected void onCommandSuccess(ECSetMirrorFlipCommand command, ECMirrorFlipParam param) {
                    onSetSuccess();
                }

                @Override
                protected void onCommandFail(int errorCode) {
                    onSetFail();
                }
            });
        });
    }

    @Override
    protected void readValue() {
        send(new ECGetMirrorFlipCommand(mHandle, mParam) {
            @Override
            protected void onCommandSuccess(ECGetMirrorFlipCommand command, ECMirrorFlipParam param) {
                // The reply can arrive after the screen starts closing, so the dialog and switches
                // are left alone then.
                if (!isFinishing()) {
                    mLoadingDialog.toDismiss();
                    mSwMirror.setOpened(param.getMirror() == 1);
                    mSwFlip.setOpened(param.getFlip() == 1);
                }
            }

            @Override
            protected void onCommandFail(int errorCode) {
                onGetFail();
            }
        });
    }
}
