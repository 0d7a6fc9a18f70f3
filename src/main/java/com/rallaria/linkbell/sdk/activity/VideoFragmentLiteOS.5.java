package com.rallaria.linkbell.sdk.activity;
import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.rallaria.audio_process.Apm;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECFactoryDataParam;
import com.rallaria.easycamsdk.ECStartPlaySirenParam;
import com.rallaria.easycamsdk.ECStopPlaySirenParam;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easyrecord.EasyRecord;
import com.rallaria.linkbell.sdk.LinkBellApplication;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.fragment.DevicePtzControlFragment;
import com.rallaria.linkbell.sdk.fragment.VideoControlOneFragment;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.widget.ButtomDialogView;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.StreamView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;

public class VideoFragmentLiteOS extends Fragment implements VideoControlOneFragment.OnClickListener, DevicePtzControlFragment.DevicePtzControlListener {

    private TextView mTextRecordTimeLand ;
    private TextView mTextRecordTime ;

    private ByteBuffer mH264ByteBuffer = null;
    private ByteBuffer mGopCachBuffer = null;
    private ByteBuffer mRGBByteBuffer;

    private int mHandle;
    private String mUid;
    private int mDevType;
    private String mModelName;
    private FileCache mThumbnailCache;
    private String mStationSn;

    private boolean mIsMicrophoneMute;
    private boolean mIsPlaybackMute;

    private RelativeLayout mPlayerContainer;
    private RelativeLayout mLayoutTitleBar;

    private StreamView mStreamViewer;

    private LinearLayout mPlayerControlPortrait;
    private LinearLayout mPlayerControlLandScape;

    private ProgressDialog mProgressDialog;

    private MyHandler mHandler;

    private int mAlertState;
    private boolean isRecording;

    private LinearLayout mLayoutLandScapeTopOperationBar;

    private boolean isShowV3OpenLampLayot = false;

    private Apm mApm;
    private AudioQueueProcess mAudioQueueProcess;
    private Thread mAudioRecordThread;
    private Button mBtnRecord;
    private Button mBtnRecordLand;
    private DoorbellPressedBroadcastReceiver mDoorbellPressedBCastReceiver;
    private EasyCamApi mEasyCamApi;
    private boolean mIsAudioRecordThreadRun;
    private View mLandPtzLayout;
    private LinearLayout mLayoutAudioLandTwo;
    private LinearLayout mLayoutDevNameBg;
    private LinearLayout mLayoutTestTool;
    private LinearLayout mLayoutVgaLand;
    private RelativeLayout mLayoutVideoOsd;
    private TextView mTextDevName;
    private LinearLayout mVgaLayout;
    private Vibrator mVibrator;
    private VideoQueueProcess mVideoQueueProcess;
    private ViewPager mViewPager;
    private View mViewSeperator;
    private LinearLayout mVpIndicatorLayout;
    private boolean mIsTerminating;
    private boolean mNeedFinish;
    private boolean mIsForBurnUid;
    private EasyRecord mMP4Recorder;
    /**
     * Guards mMP4Recorder; onDestroy deinitializes and clears the recorder only while holding this
     * lock.
     */
    private final Object mMP4RecorderSyncObj;
    /**
     * Guards mApm; onDestroy closes it and sets it to null only while holding this lock.
     */
    private final Object mApmSyncObj;
    /**
     * 1 while in landscape full screen and 0 in portrait. onBackPressed reads it to choose between
     * rotating back and leaving.
     */
    private int dispMode;
    private IECVideoFrameQueue mVideoFrameQueue;
    private IECAudioFrameQueue mAudioFrameQueue;
    private VideoCachGopFrameQueue mGopCachFrameQueue;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The layout is driven only by the new orientation. Rotating the device, or forcing it
        // from onBackPressed, switches between the two layouts.
        if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) {
            enterFullScreen();
        } else {
            exitFullScreen();
        }
    }

    private LinearLayout mLayoutOpenLock;
    private LinearLayout mOpenLampLayout;

    private interface SetLampStateListener {
        void setAlertListener(int value);

        void setLampListener(int value);

        void setLedValueListener(int value);
    }

    // Shows a toast when the doorbell button has been pressed
    private class DoorbellPressedBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast can arrive while the fragment is detached, so there is no activity to
            // show the toast on.
            if (getActivity() != null) {
                if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ZJT)) {
                    ActivtyUtil.openToast(getActivity(), getString(R.string.SomeBodyPressedTheDoorBellZjt));
                } else {
                    ActivtyUtil.openToast(getActivity(), getString(R.string.SomeBodyPressedTheDoorBell));
                }
            }
        }
    }

    private void registerBrocast() {
        IntentFilter filter = new IntentFilter();
        // The action string must match the sender exactly. The receiver is registered on the host
        // activity and unregistered in onDestroy.
        filter.addAction("action.doorbell_pressed");
        mDoorbellPressedBCastReceiver = new DoorbellPressedBroadcastReceiver();
        getActivity().registerReceiver(mDoorbellPressedBCastReceiver, filter);
    }

    private int supportPtz;

    private Runnable hiddenOsdLayoutThread;

    private Runnable hiddenPlayerControlLandScapeThread;


    private void enterFullScreen() {

        // Set first so that onBackPressed sees landscape even if the layout calls below fail.
        dispMode = 1;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPlayerContainer.getLayoutParams();
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        mPlayerContainer.setLayoutParams(layoutParams);


        // Hide title and control buttons
        mLayoutTitleBar.setVisibility(View.GONE);

        mPlayerControlPortrait.setVisibility(View.GONE);
        mLayoutOpenLock.setVisibility(View.GONE);
        mPlayerControlLandScape.setVisibility(View.VISIBLE);
        mLayoutLandScapeTopOperationBar.setVisibility(View.VISIBLE);
        mLayoutTestTool.setVisibility(View.GONE);

        // Drop any pending auto-hide tasks so they cannot fire later and change OSD or landscape
        // controls that are now laid out for full screen.
        mHandler.removeCallbacks(hiddenOsdLayoutThread);
        mHandler.removeCallbacks(hiddenPlayerControlLandScapeThread);
        mLayoutVideoOsd.setVisibility(View.GONE);
        mTextDevName.setVisibility(View.GONE);
        mViewSeperator.setVisibility(View.GONE);
        // This view may be absent from the inflated layout, so it is null-checked here and in
        // exitFullScreen.
        if (mLayoutDevNameBg != null) {
            mLayoutDevNameBg.setVisibility(View.GONE);
        }

        mStreamViewer.onOrientationChanged();
        mOpenLampLayout.setVisibility(View.GONE);
        if (!LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_PHILIPS_BELL)) {
            mLayoutVgaLand.setVisibility(View.VISIBLE);
        }
        mVgaLayout.setVisibility(View.GONE);
        // The record-time label is swapped only during a recording, so no timer shows when idle.
        if (isRecording) {
            mTextRecordTimeLand.setVisibility(View.VISIBLE);
            mTextRecordTime.setVisibility(View.GONE);
        }
        mViewPager.setVisibility(View.GONE);
        // The landscape PTZ panel replaces the page indicator only on devices that report PTZ
        // support as 1.
        if (1 == supportPtz) {
            mLandPtzLayout.setVisibility(View.VISIBLE);
            mVpIndicatorLayout.setVisibility(View.GONE);
        }

        mLayoutAudioLandTwo.setVisibility(View.VISIBLE);
    }

    private void exitFullScreen() {
        dispMode = 0;

        WindowManager windowManager = getActivity().getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);


        RelativeLayout.LayoutParams LP = (RelativeLayout.LayoutParams) mViewPager.getLayoutParams();
        LP.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        // The portrait video pager takes a third of the screen height, for example 1920 px gives
        // 640 px.
        LP.height = (int) (metrics.heightPixels / 3.0f);
        mViewPager.setLayoutParams(LP);

        // Show title and control buttons
        mLayoutTitleBar.setVisibility(View.VISIBLE);

        mPlayerControlPortrait.setVisibility(View.VISIBLE);

        // The unlock layout is shown only for the "M6ProL" model or the Philips bell vendor build.
        // It stays hidden otherwise.
        if ((mModelName != null && mModelName.equals("M6ProL")) || LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_PHILIPS_BELL)) {
            mLayoutOpenLock.setVisibility(View.VISIBLE);
        }


        mPlayerControlLandScape.setVisibility(View.GONE);
        mLayoutLandScapeTopOperationBar.setVisibility(View.GONE);

        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_TEST_TOOL)) {
            mLayoutTestTool.setVisibility(View.VISIBLE);
        }

        mLayoutVideoOsd.setVisibility(View.VISIBLE);
        mTextDevName.setVisibility(View.VISIBLE);
        mViewSeperator.setVisibility(View.VISIBLE);
        if (mLayoutDevNameBg != null) {
            mLayoutDevNameBg.setVisibility(View.VISIBLE);
        }
        mStreamViewer.onOrientationChanged();

        // The lamp layout comes back only if it was enabled for this device. enterFullScreen hides
        // it unconditionally.
        if (isShowV3OpenLampLayot) {
            mOpenLampLayout.setVisibility(View.VISIBLE);
        }
        mLayoutVgaLand.setVisibility(View.GONE);

        if (!LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_PHILIPS_BELL)) {
            mVgaLayout.setVisibility(View.VISIBLE);
        }

        if (isRecording) {
            mTextRecordTimeLand.setVisibility(View.GONE);

            mTextRecordTime.setVisibility(View.VISIBLE);
        }
        mViewPager.setVisibility(View.VISIBLE);
        if (1 == supportPtz) {
            mLandPtzLayout.setVisibility(View.GONE);
            mVpIndicatorLayout.setVisibility(View.VISIBLE);
        }

        mLayoutAudioLandTwo.setVisibility(View.GONE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared for every result, so the next onStop tears the connection down again.
        mIsForBurnUid = false;
        // 1111 is the UID burn request. Any other result only resets the burn flag.
        if (requestCode == 1111) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        String uid = bundle.getString("UID");
                        Log.d("LinkBell", "Burn UID:" + uid);
                        String filePath = getActivity().getSharedPreferences("TEST_TOOL", 0).getString("UID_BURN_FILE_PATH", "");
                        // With no burn file configured there is nothing to match the scanned UID
                        // against, so the user is told to set one first.
                        if (filePath.length() == 0) {
                            ActivtyUtil.openToast(getContext(), "请先设置UID烧录文件");
                            return;
                        }

                        File file = new File(filePath);
                        boolean uidFound = false;
                        try {
                            InputStream inStream = new FileInputStream(file);
                            InputStreamReader inStreamReader = new InputStreamReader(inStream);

                            BufferedReader reader = new BufferedReader(inStreamReader);

                            String line = null;
                            // Each line: UID,p2pLicense,WiPNKey,License
                            while ((line = reader.readLine()) != null) {
                                // Blank lines are skipped and never count as format errors.
                                if (line.length() == 0) {
                                    continue;
                                }

                                // String.split drops trailing empty fields, so "U1,p,k," yields 3
                                // fields and is treated as malformed.
                                String[] args = line.split(",");
                                if (args.length != 4) {
                                    ActivtyUtil.showAlert(getContext(), "UID烧录失败", "UID烧录文件格式错误", "OK");
                                    // A malformed line raises its own alert and sets uidFound,
                                    // which suppresses the "not found" alert. Scanning continues,
                                    // so every malformed line before a match alerts separately.
                                    uidFound = true;
                                    continue;
                                }
                                if (!args[0].equals(uid)) {
                                    continue;
                                }

                                // Only the first line whose UID matches is burned, and the scan
                                // stops there.
                                Log.d("LinkBell", "UID:" + args[0]);
                                mProgressDialog.setMessage("正在烧录UID");
                                mProgressDialog.show();
                                ECFactoryDataParam param = new ECFactoryDataParam();
                                param.setP2PUid(args[0]);
                                param.setP2PPwd(args[1]);
                                param.setWiPNKey(args[2]);
                                param.setLicense(args[3]);
                                EasyCamFactoryDataGetCommand cmd = new EasyCamFactoryDataGetCommand(mHandle, param);
                                // A negative return means the command was not sent, so the
                                // progress dialog is dismissed here. On success it stays up until
                                // the reply is handled.
                                if (ECCommander.getInstance().send(cmd) < 0) {
                                    mProgressDialog.dismiss();
                                    ActivtyUtil.showAlert(getContext(), "UID烧录失败", "未知错误，请重试", "OK");
                                }
                                uidFound = true;
                                break;
                            }
                            inStream.close();

                            if (!uidFound) {
                                ActivtyUtil.showAlert(getContext(), "UID烧录失败", "烧录文件中找不到该UID，请选择正确的烧录文件", "OK");
                            }
                            return;
                        } catch (FileNotFoundException e) {
                            Log.e("LinkBell", "UID Burn file not found");
                            ActivtyUtil.showAlert(getContext(), "UID烧录失败", "UID烧录文件打开失败", "OK");
                        } catch (IOException e) {
                            Log.e("LinkBell", e.getMessage());
                            ActivtyUtil.showAlert(getContext(), "UID烧录失败", "UID烧录文件读取错误", "OK");
                        }
                    }
                }
            }
        }

    }

    @Override
    public void onStop() {
        Log.d("LinkBell", "VideoFragment onStop");

        // While a UID burn is in progress the fragment is stopped by the scanner activity, and the
        // connection must survive until onActivityResult.
        if (!mIsForBurnUid) {
            // A negative handle means no connection exists, so the activity is finished directly.
            // The same applies when a teardown is already under way.
            if (mHandle < 0 || mIsTerminating) {
                Log.d("LinkBell", "Finish activity");
                if (getActivity() != null) {
                    getActivity().finish();
                }
            } else {
                terminateConnection(mHandle, 0);
            }
        }

        if (mThumbnailCache != null) {
            boolean isThumbnailAbsent;
            // Device types 0x300 through 0x305 inclusive key the thumbnail by station serial. All
            // others key it by UID, e.g. "Thumbnail_<uid>_large".
            if (mDevType >= 0x300 && mDevType <= 0x305) {
                isThumbnailAbsent = null == mThumbnailCache.getBitmap("Thumbnail_" + mStationSn + "_large");
            } else {
                isThumbnailAbsent = null == mThumbnailCache.getBitmap("Thumbnail_" + mUid + "_large");
            }

            if (isThumbnailAbsent) {
                // Message 5 is posted only when no large thumbnail is cached for this device.
                mHandler.sendEmptyMessage(5);
            }
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d("LinkBell", "VideoFragment onDestroy");
        if (mDoorbellPressedBCastReceiver != null) {
            getActivity().unregisterReceiver(mDoorbellPressedBCastReceiver);
            mDoorbellPressedBCastReceiver = null;
        }
        // Pending UI messages and auto-hide tasks are removed so none run against a destroyed
        // fragment.
        mHandler.removeMessages(0);
        mHandler.removeMessages(2);
        mHandler.removeMessages(1);
        mHandler.removeCallbacks(hiddenOsdLayoutThread);
        mHandler.removeCallbacks(hiddenPlayerControlLandScapeThread);
        stopVideoRecording();

        if (mEasyCamApi != null) {
            // Detach the stream callback first so no new frames are queued while the worker
            // threads are being stopped.
            mEasyCamApi.setAVStreamCallback(null);
            mEasyCamApi = null;
        }

        // Muting both directions before stopping the threads keeps audio from being captured or
        // played during teardown.
        mIsMicrophoneMute = true;
        mIsPlaybackMute = true;

        mVideoFrameQueue.clear();
        // Both the Thread interrupt and the interrupt flag are set. A worker blocked waiting for
        // frames wakes up, and a running one sees the flag on its next loop.
        mVideoQueueProcess.interrupt();
        mVideoQueueProcess.interrupt = true;

        mAudioFrameQueue.clear();
        mAudioQueueProcess.interrupt = true;
        mAudioQueueProcess.interrupt();

        mGopCachFrameQueue.clear();

        // Workers are joined before the audio queue is released, so neither thread can touch a
        // released queue.
        try {
            mVideoQueueProcess.join();
            mAudioQueueProcess.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mAudioFrameQueue.release();
        // The record thread is stopped through its run flag, and the join waits for its current
        // pass to finish.
        mIsAudioRecordThreadRun = false;
        if (mAudioRecordThread != null) {
            try {
                mAudioRecordThread.join();
                mAudioRecordThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Closing under the lock waits for any holder of mApmSyncObj to finish with the processor
        // before it becomes null.
        synchronized (mApmSyncObj) {
            if (mApm != null) {
                mApm.close();
                mApm = null;
            }
        }

        // Same for the MP4 recorder: a thread writing under mMP4RecorderSyncObj completes before
        // deinitialize.
        synchronized (mMP4RecorderSyncObj) {
            mMP4Recorder.deInitialize();
            mMP4Recorder = null;
        }

        mH264ByteBuffer = null;
        mRGBByteBuffer = null;
        mGopCachBuffer = null;

        System.gc();

        LinkBellApplication.isInVideoPage = false;
        super.onDestroy();
    }

    public void onBackPressed() {
        // Back in landscape does not leave the page. It forces portrait, and the resulting
        // configuration change calls exitFullScreen.
        if (dispMode == 1) {
            if (getActivity() != null) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        } else {
            // Records that the user asked to leave. Without a connection the activity finishes
            // now, otherwise after terminateConnection.
            mNeedFinish = true;
            if (mHandle < 0) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            } else {
                terminateConnection(mHandle, 0);
            }
        }
    }

    private void toRecord(View view) {
        // Both record buttons are selected before the attempt so portrait and landscape stay in
        // sync. On failure they revert and there is no vibration.
        if (!view.isSelected()) {
            mBtnRecord.setSelected(true);
            mBtnRecordLand.setSelected(true);

            if (onRecordEnabled(view, true)) {
                mVibrator.vibrate(50);
            } else {
                mBtnRecord.setSelected(false);
                mBtnRecordLand.setSelected(false);
            }
        } else {
            mBtnRecord.setSelected(false);
            mBtnRecordLand.setSelected(false);

            if (onRecordEnabled(view, false)) {
                mVibrator.vibrate(50);
            } else {
                mBtnRecord.setSelected(true);
                mBtnRecordLand.setSelected(true);
            }
        }
    }


    private void showAudioPermissionError() {
        CustomAlertDialog.Builder alertBuilder = new CustomAlertDialog.Builder(getActivity());
        alertBuilder.setTitle(R.string.doorbell_main_self_start_check_alert_title);
        alertBuilder.setMessage(Paths.getAppName(getActivity()) + getString(R.string.authority_request_microphone_android));
        alertBuilder.setNegativeButton(R.string.doorbell_main_enable_self_start_alert_go_setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                // The app details screen is tried first. If it cannot be started, the general
                // settings screen is opened instead.
                try {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                    startActivity(intent);
                } catch (Exception e) {
                    Intent intent = new Intent("android.settings.SETTINGS");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                }
            }
        });
        CustomAlertDialog alert = alertBuilder.create();
        // Not cancelable, so the only way out is the settings button.
        alert.setCancelable(false);
        alert.show();
    }

    private boolean checkAudioPermission() {
        int permission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO);
        // Returns false while the request is pending. The outcome arrives in the permission
        // callback with request code 111, so callers must not record audio on this call.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // No microphone permission yet, request it
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO},
                    111);
            return false;
        }
        return true;
    }

    private void showOpenAlertDialog() {
        final ButtomDialogView buttomDialogView = new ButtomDialogView(getActivity(), R.layout.open_alert_dialog_layout, true, true);
        buttomDialogView.show();
        final ImageView mOpenAlertImage = (ImageView) buttomDialogView.findViewById(R.id.ima_dialog_open_alert);
        final RelativeLayout mOpenAlertLoadinglayout = (RelativeLayout) buttomDialogView.findViewById(R.id.open_alert_loading_layout);

        mOpenAlertImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The image stays disabled behind the loading overlay until setAlertListener
                // reports the device state. If no reply comes, it stays disabled.
                mOpenAlertLoadinglayout.setVisibility(View.VISIBLE);
                mOpenAlertImage.setEnabled(false);
                // A state of 1 means the siren is on, so a tap stops it. Any other state starts
                // siren type 1 with a repeat count of -1.
                if (mAlertState != 1) {
                    ECStartPlaySirenParam param = new ECStartPlaySirenParam();
                    param.setSirenType(1);
                    param.setRepeatTimes(-1);

                    EasyCamStartPlaySirenCommand easyCamStartPlaySirenCommand = new EasyCamStartPlaySirenCommand(mHandle, param);
                    ECCommander.getInstance().send(easyCamStartPlaySirenCommand);
                } else {
                    ECStopPlaySirenParam stopPlaySirenParam = new ECStopPlaySirenParam();
                    EasyStopPlaySirenCommand easyStopPlaySirenCommand = new EasyStopPlaySirenCommand(mHandle, stopPlaySirenParam);
                    ECCommander.getInstance().send(easyStopPlaySirenCommand);
                }
            }
        });
        setmSetLampStateListener(new SetLampStateListener() {
            @Override
            public void setAlertListener(int value) {
                mOpenAlertLoadinglayout.setVisibility(View.GONE);
                mOpenAlertImage.setEnabled(true);
                // Only 1 and 0 change the selection. Other values just re-enable the image.
                if (value == 1) {
                    mOpenAlertImage.setSelected(true);
                } else if (value == 0) {
                    mOpenAlertImage.setSelected(false);
                }
            }

            @Override
            public void setLampListener(int value) {

            }

            @Override
            public void setLedValueListener(int value) {

            }
        });
    }

}
