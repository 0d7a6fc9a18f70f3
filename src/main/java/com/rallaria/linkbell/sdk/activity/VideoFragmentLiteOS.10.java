package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Button;
import androidx.fragment.app.Fragment;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECFWUpgradeCommand;
import com.rallaria.easycamsdk.ECFWUpgradeParam;
import com.rallaria.easycamsdk.ECGetPIRInfoCommand;
import com.rallaria.easycamsdk.ECOpenLockCommand;
import com.rallaria.easycamsdk.ECOpenLockParam;
import com.rallaria.easycamsdk.ECPIRInfoParam;
import com.rallaria.easycamsdk.ECSdFormatCommand;
import com.rallaria.easycamsdk.ECSdFormatParam;
import com.rallaria.easycamsdk.ECSetLampStateCommand;
import com.rallaria.easycamsdk.ECSetOpenLampParam;
import com.rallaria.easycamsdk.ECSetPIRInfoCommand;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.fragment.DevicePtzControlFragment;
import com.rallaria.linkbell.sdk.fragment.VideoControlOneFragment;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class VideoFragmentLiteOS extends Fragment implements VideoControlOneFragment.OnClickListener, DevicePtzControlFragment.DevicePtzControlListener {
    private String mUid;
    private int mHandle;

    private ProgressDialog mProgressDialog;
    private int mVersionCode;
    private String mProductName;
    private String mModelName;
    private class ECCheckFWUpgradeInfoTask extends AsyncTask<Void, Object, Void> {
        private static final int CASE_CHECK_FW_INFO_FAIL = 1;
        private static final int CASE_NO_NEED_UPGRADE = 2;
        private static final int CASE_NEED_UPGRADE = 4;

        @Override
        protected void onPreExecute() {
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMessage(getString(R.string.doorbell_setting_dev_info_checking_latest_fw));
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String checkUrl = "http://firmware.vendor.example:8080/fw/check.php?product_name="
                        + mProductName;
                checkUrl += "&model_name=";
                checkUrl += mModelName;
                checkUrl += "&version_code=";
                checkUrl += mVersionCode;

                checkUrl += "&uid=";
                checkUrl += mUid;

                checkUrl += "&lg=";
                if (getResources().getConfiguration().locale.getLanguage().endsWith("zh")) {
                    checkUrl += "cn";
                } else {
                    checkUrl += "en";
                }
                URL url;
                url = new URL(checkUrl);
                HttpURLConnection http = (HttpURLConnection) url.openConnection();
                //设置连接方式：GET
                http.setRequestMethod("GET");
                //设置连接主机服务器的超时时间：10000毫秒
                http.setConnectTimeout(10000);

                //响应码等于200，说明请求成功
                if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream instream = http.getInputStream();
                    String response = streamToString(instream);
                    JSONObject jsonObject = new JSONObject(response);
                    int hasNewVersion = jsonObject.getInt("has_new_version");
                    if (hasNewVersion == 1) {
                        String versionName = jsonObject.getString("version_name");
                        String fwFileUrl = jsonObject.getString("download_url");
                        String releaseNote = jsonObject.getString("release_note");
                        publishProgress(CASE_NEED_UPGRADE, versionName, fwFileUrl, releaseNote);
                    } else {
                        publishProgress(CASE_NO_NEED_UPGRADE);
                    }
                } else {
                    publishProgress(CASE_CHECK_FW_INFO_FAIL);
                }
            } catch (Exception e2) {
                publishProgress(CASE_CHECK_FW_INFO_FAIL);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            mProgressDialog.dismiss();

            int updateCase = (Integer) values[0];

            switch (updateCase) {
                case CASE_CHECK_FW_INFO_FAIL: {
                    showErrorDialog(getString(R.string.doorbell_setting_dev_info_get_ota_info_fail));
                    break;
                }

                case CASE_NO_NEED_UPGRADE: {
                    if (getActivity() != null) {
                        CustomAlertDialog.Builder dialog = new CustomAlertDialog.Builder(getContext());

                        dialog.setTitle(R.string.doorbell_setting_dev_info_upgrade_info_title);
                        dialog.setMessage(R.string.doorbell_setting_dev_info_no_need_upgrade_msg);
                        dialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.create().show();
                    }
                    break;
                }

                case CASE_NEED_UPGRADE: {
                    if (getActivity() != null) {
                        CustomAlertDialog.Builder dialog = new CustomAlertDialog.Builder(getContext());

                        String message = getString(R.string.doorbell_setting_dev_info_need_upgrade_msg1) + "V";
                        message += values[1];
                        message += "\n\n";
                        message += values[3];
                        message += "\n\n";
                        message += getString(R.string.doorbell_setting_dev_info_need_upgrade_msg2);
                        dialog.setTitle(R.string.doorbell_setting_dev_info_upgrade_info_title);
                        dialog.setMessage(message);
                        dialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ECFWUpgradeParam parama = new ECFWUpgradeParam();
                                parama.setFWDownloadUrl((String) values[2]);
                                ECFWUpgradeCommand command = new ECFWUpgradeCommand(mHandle,
                                        parama);
                                if (ECCommander.getInstance().send(command) >= 0) {
                                    new AlertDialog.Builder(getContext(), R.style.CustomAlertDialogStyle)
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .setTitle(
                                                    R.string.doorbell_setting_dev_info_fw_upgrade_alert_title)
                                            .setMessage(
                                                    R.string.doorbell_setting_dev_info_fw_upgrade_alert_msg)
                                            .setCancelable(false).setPositiveButton(R.string.btn_ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface alertDialog,
                                                                    int alertWhich) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                } else {
                                    showErrorDialog(getString(R.string.Unknown_Reason));
                                }
                            }
                        });
                        dialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.create().show();
                    }
                    break;
                }
            }
        }

        private void showErrorDialog(String message) {
            if (getActivity() != null) {
                new AlertDialog.Builder(getContext(), R.style.CustomAlertDialogStyle)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.Unfortunately).setMessage(message)
                        .setCancelable(false).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        }
    }

    private class EasyCamOnOffLampCommand extends ECSetLampStateCommand {

        public EasyCamOnOffLampCommand(int handle, ECSetOpenLampParam commandParam) {
            super(handle, commandParam);
        }

        @Override
        protected void onCommandSuccess(ECSetLampStateCommand command,
                                        ECSetOpenLampParam commandParam) {
            super.onCommandSuccess(command, commandParam);
            if (getActivity() != null) {
                mlampState = commandParam.getmLampState();
                if (mSetLampStateListener != null) {
                    mSetLampStateListener.setLampListener(mlampState);
                }
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            if (getActivity() != null) {
                if (mSetLampStateListener != null) {
                    mSetLampStateListener.setLampListener(-1);
                }
                ActivtyUtil.openToast(getActivity(), getString(R.string.doorbell_setting_set_param_fail));
            }
        }

    }

    private class EasyCamSdFormatCommand extends ECSdFormatCommand {

        EasyCamSdFormatCommand(int handle, ECSdFormatParam commandParam) {
            super(handle, commandParam);
        }

        @Override
        protected void onCommandSuccess(ECSdFormatCommand command, ECSdFormatParam commandParam) {
            if (getActivity() != null) {
                if (mLoadingDialog != null) {
                    mLoadingDialog.toDismiss();
                }

                if (commandParam.getFormatRet() == ECSdFormatParam.SD_FORMAT_RESULT_SUCCESS) {
                    ActivtyUtil.openToast(getActivity(), getString(R.string.remote_sd_card_format_success));
                } else {
                    ActivtyUtil.openToast(getActivity(), getString(R.string.remote_sd_card_format_fail));
                }
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (getActivity() != null) {
                if (mLoadingDialog != null) {
                    mLoadingDialog.toDismiss();
                }

                ActivtyUtil.openToast(getActivity(), getString(R.string.remote_sd_card_format_fail));
            }
        }
    }

    private class EasyCamOpenLockCommand extends ECOpenLockCommand {
        EasyCamOpenLockCommand(int handle, ECOpenLockParam commandParam) {
            super(handle, commandParam);
        }

        @Override
        protected void onCommandSuccess(ECOpenLockCommand comand, ECOpenLockParam paramSet) {
            if (paramSet.getLock() == 0) {
                mBtnOpenLock1.setEnabled(true);
                mBtnOpenLock1Land.setEnabled(true);
                mBtnOpenLock1.setBackgroundResource(R.drawable.ic_open_lock_closed);
                mBtnOpenLock1Land.setBackgroundResource(R.drawable.ic_open_lock_closed);
            } else if (paramSet.getLock() == 1) {
                mBtnOpenLock2.setEnabled(true);
                mBtnOpenLock2Land.setEnabled(true);
                mBtnOpenLock2.setBackgroundResource(R.drawable.ic_open_lock_closed);
                mBtnOpenLock2Land.setBackgroundResource(R.drawable.ic_open_lock_closed);
            }
        }

        protected void onCommandFail(int errorCode, ECOpenLockParam paramSet) {
            if (paramSet.getLock() == 0) {
                mBtnOpenLock1.setEnabled(true);
                mBtnOpenLock1Land.setEnabled(true);
                mBtnOpenLock1.setBackgroundResource(R.drawable.ic_open_lock_closed);
                mBtnOpenLock1Land.setBackgroundResource(R.drawable.ic_open_lock_closed);
            } else if (paramSet.getLock() == 1) {
                mBtnOpenLock2.setEnabled(true);
                mBtnOpenLock2Land.setEnabled(true);
                mBtnOpenLock2.setBackgroundResource(R.drawable.ic_open_lock_closed);
                mBtnOpenLock2Land.setBackgroundResource(R.drawable.ic_open_lock_closed);
            }
        }
    }

    private LoadingDialog mLoadingDialog;
    private int mlampState;

    private class EasyCamGetPIRInfoCommand extends ECGetPIRInfoCommand {

        EasyCamGetPIRInfoCommand(int handle, ECPIRInfoParam commandParam) {
            super(handle, commandParam);
        }

        @Override
        protected void onCommandSuccess(ECGetPIRInfoCommand command, ECPIRInfoParam paramSet) {
            if (getActivity() != null) {
                mPirIsOpen = paramSet.isEnable();
                mPirInfoParam = paramSet;
                if (!paramSet.isEnable()) {
                    ActivtyUtil.openToast(getActivity(), getString(R.string.pir_close_state_prompt));
                } else {
                    Log.e("debug", "展示人形开关按钮 " + paramSet.getmAiDetType());
                    mAiDetType = paramSet.getmAiDetType();
                    if (mAiDetType == 1 || mAiDetType == 2) {
                        mBtnHumanLand.setSelected(true);
                        mBtnHuman.setSelected(true);
                    } else {
                        mBtnHumanLand.setSelected(false);
                        mBtnHuman.setSelected(false);
                    }
                }
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
        }
    }

    private boolean mPirIsOpen;
    private Button mBtnOpenLock1, mBtnOpenLock1Land;
    private Button mBtnOpenLock2, mBtnOpenLock2Land;
    private Button mBtnHumanLand;
    private Button mBtnHuman;
    private int mAiDetType;
    private ECPIRInfoParam mPirInfoParam;

    private class EasyCamSetPIRInfoCommand extends ECSetPIRInfoCommand {

        public EasyCamSetPIRInfoCommand(int handle, ECPIRInfoParam commandParam) {
            super(handle, commandParam);
        }

        @Override
        protected void onCommandSuccess(ECSetPIRInfoCommand command, ECPIRInfoParam commandParam) {
            super.onCommandSuccess(command, commandParam);
            if (getActivity() != null) {
                mPirInfoParam = commandParam;
                //更新人形状态
                mAiDetType = commandParam.getmAiDetType();
                if (mAiDetType == 1 || mAiDetType == 2) {
                    mBtnHumanLand.setSelected(true);
                    mBtnHuman.setSelected(true);
                } else {
                    mBtnHumanLand.setSelected(false);
                    mBtnHuman.setSelected(false);
                }
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            if (getActivity() != null) {
                ActivtyUtil.openToast(getActivity(), getString(R.string.doorbell_setting_set_param_fail));
            }
        }

    }

    private SetLampStateListener mSetLampStateListener;
}
