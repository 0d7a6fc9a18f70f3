package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.rallaria.audio_process.Apm;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECFWUpgradeCommand;
import com.rallaria.easycamsdk.ECFWUpgradeParam;
import com.rallaria.easycamsdk.ECOpenLockParam;
import com.rallaria.easycamsdk.ECPIRInfoParam;
import com.rallaria.easycamsdk.ECSetPtzParam;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easyrecord.EasyRecord;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.fragment.DevicePtzControlFragment;
import com.rallaria.linkbell.sdk.fragment.VideoControlOneFragment;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.CircleProgressView;
import com.rallaria.linkbell.sdk.util.Utility;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.StreamView;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.Executors;

/**
 * Live-view screen for a device identified by mUid. It connects, shows the stream, and drives
 * talk, recording, snapshots, locks, lamp, alert, PTZ and stream-type switching from both portrait
 * and landscape controls.
 */
public class VideoFragmentLiteOS extends Fragment implements VideoControlOneFragment.OnClickListener, DevicePtzControlFragment.DevicePtzControlListener {

    private String mUid;
    private int mDevType;
    private StreamView mStreamViewer;
    private ImageButton mBtnBack;
    private Button mBtnEndCall;
    private Button mBtnSnap;
    private ImageView mBtnAudio;
    private ImageButton mBtnEnterFullScreen;
    private Button mRefreshButton;
    private ImageButton mBtnExitFullScreen;
    private Button mBtnEndCallLand;
    private Button mBtnSnapLand;
    private Button mBtnAudioLand;
    private Button mBtnAudioYieye;
    private Button mBtnAudioLandTwo;
    private Button mBtnRecord;
    private Button mBtnRecordLand;
    private Button mBtnTalk;
    private Button mBtnTalkLand;
    private RelativeLayout mLoadingLayout;
    private RelativeLayout mLayoutVideoOsd;
    private Button mBtnTFInfo;
    private Button mBtnFWUpgrade;
    private Button mBtnBurnUid;
    private Button mBtnSleepNow;
    private Button mBtnHuman;
    private Button mBtnHumanLand;
    private ImageView mOpenImage;
    private ImageView mOpenAlert;
    private TextView mTxVgaOne;
    private TextView mTxVgaTwo;
    private TextView mTxVgaOneLand;
    private TextView mTxVgaTwoLand;
    private Button mBtnOpenLock1;
    private Button mBtnOpenLock2;
    private Button mBtnOpenLock1Land;
    private Button mBtnOpenLock2Land;

    private RelativeLayout mLayoutLandScapeTopOperationBar;

    private ImageView ptzLeft;
    private ImageView ptzRight;
    private ImageView ptzUp;
    private ImageView ptzDown;

    private ImageView mIvLandPtzLeft;
    private ImageView mIvLandPtzRight;
    private ImageView mIvLandPtzUp;
    private ImageView mIvLandPtzDown;

    private CircleProgressView mTalkCircleProgressView;
    private CircleProgressView mLandTalkCircleProgressView;

    // 视频FrameBuffer队列的长度
    private final int LIVE_VIDEO_FRAME_BUF_SIZE = 60;
    // 音频FrameBuffer队列的长度
    private final int LIVE_AUDIO_FRAME_BUF_SIZE = 255;
    private LinearLayout mPlayerControlLandScape;
    /**
     * 0x6f = 111, used as a permission request code.
     */
    private final int PERMISION_RECORD_AUDIO = 0x6f;
    /**
     * Sound played on each snapshot. music holds the sound ID passed to play().
     */
    private SoundPool sp;
    private int music;//声音ID
    private EasyCamApi mEasyCamApi;
    private String mProductName = "";
    private String mModelName = "";
    private int mIsCharging = -1;
    private int mbatPercent = 0;
    private ECPIRInfoParam mPirInfoParam;
    private boolean mPirIsOpen = true;
    private boolean isVthreeDevice = false;//是否是V3机型
    private int mStreamType = 0;//流模式
    /**
     * -1 means no open connection. Every device operation here checks for a value of 0 or more.
     */
    private int mHandle = -1;
    private boolean mIsTerminating = false;
    private boolean mNeedFinish = false;
    private int mNeedSubscribeMessage = 0;
    private boolean mIsForBurnUid = false;
    /**
     * 524288 bytes = 512 KiB, the upper bound used for a single video frame.
     */
    private final int MAX_VIDEO_FRAME_SIZE = 524288;
    private int mReceivedStreamSize = 0;
    // 当前每秒显示的帧数
    private int mVideoFps = 0;
    // Wifi信号强度
    private int mWifiQuality = -1;
    private EasyRecord mMP4Recorder = new EasyRecord();
    private boolean mIsRecording = false;
    private final Object mMP4RecorderSyncObj = new Object();
    private byte[] mAACBuf = new byte[4096];
    private Apm mApm;
    private final Object mApmSyncObj = new Object();
    private int mSequence = 0;
    // 音频播放是否静音
    private boolean mIsPlaybackMute = false;
    // 是否不采集音频
    private boolean mIsMicrophoneMute = true;
    private int dispMode = 0;
    private int lastPointerCount = 0;
    /**
     * 视频Frame队列
     */
    private IECVideoFrameQueue mVideoFrameQueue = new IECVideoFrameQueue(
            LIVE_VIDEO_FRAME_BUF_SIZE);
    /**
     * 音频Frame队列
     */
    private IECAudioFrameQueue mAudioFrameQueue = new IECAudioFrameQueue(
            LIVE_AUDIO_FRAME_BUF_SIZE);
    private VideoCachGopFrameQueue mGopCachFrameQueue = new VideoCachGopFrameQueue(LIVE_AUDIO_FRAME_BUF_SIZE);
    private int mAiDetType;
    private int mlampState = -1;
    private int mAlertState = 0;
    private int mLedValue = 0;
    private boolean isRecording = false;
    private boolean isShowV3OpenLampLayot = false;//是否显示V3灯

    private ArrayList<Fragment> fragmentArrayList = new ArrayList<>();
    private int supportPtz = 0;

    private MyHandler mHandler = new MyHandler(this);
    /**
     * A single tap only matters in a non-zero dispMode, where it toggles the landscape control bar
     * and top bar. A double tap zooms around the touch point while connected.
     */
    GestureDetector mGestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.d("LinkBell", "onSingleTapConfirmed");
            if (dispMode != 0) {
                if (mPlayerControlLandScape != null) {
                    if (mPlayerControlLandScape.getVisibility() == View.VISIBLE) {
                        // Any pending auto-hide is removed before hiding now or showing. Otherwise
                        // a hide scheduled earlier could fire again or fire right after the bar
                        // reappears.
                        mHandler.removeCallbacks(hiddenPlayerControlLandScapeThread);
                        mHandler.post(hiddenPlayerControlLandScapeThread);
                    } else {
                        mHandler.removeCallbacks(hiddenPlayerControlLandScapeThread);
                        mPlayerControlLandScape.setVisibility(View.VISIBLE);
                        Utility.translateAnimation(mPlayerControlLandScape, 1f, 0f, 0f, 0f, 200L);
                    }
                }
                if (mLayoutLandScapeTopOperationBar != null) {
                    if (mLayoutLandScapeTopOperationBar.getVisibility() == View.VISIBLE) {
                        mHandler.removeCallbacks(hideLandScapeTopOperationBarThread);
                        mHandler.post(hideLandScapeTopOperationBarThread);
                    } else {
                        mHandler.removeCallbacks(hideLandScapeTopOperationBarThread);
                        mLayoutLandScapeTopOperationBar.setVisibility(View.VISIBLE);
                        Utility.translateAnimation(mLayoutLandScapeTopOperationBar, 0f, 0f, -1f, 0f, 200L);
                    }
                }
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.d("LinkBell", "onDoubleTap");
            // Zooming needs an open connection. Otherwise the tap falls through to the default
            // handling.
            if (mHandle >= 0) {
                mStreamViewer.autoScale(e.getX(), e.getY());
                return true;
            }
            return super.onDoubleTap(e);
        }
    });

    //控制OSD显示与隐藏线程
    private Runnable hiddenOsdLayoutThread = new Runnable() {
        @Override
        public void run() {
            // The slide-out animation is started and the view is set GONE in the same step, so the
            // layout no longer takes space.
            Utility.translateAnimation(mLayoutVideoOsd, 0f, 0f, 0f, -1f, 400L);
            mLayoutVideoOsd.setVisibility(View.GONE);
        }
    };

    //控制横屏播放控制栏隐藏线程
    private Runnable hiddenPlayerControlLandScapeThread = new Runnable() {
        @Override
        public void run() {
            Utility.translateAnimation(mPlayerControlLandScape, 0f, 1f, 0f, 0f, 400L);
            mPlayerControlLandScape.setVisibility(View.GONE);
        }
    };
    //控制横屏下topbar显示与隐藏线程
    private Runnable hideLandScapeTopOperationBarThread = new Runnable() {
        @Override
        public void run() {
            Utility.translateAnimation(mLayoutLandScapeTopOperationBar, 0f, 0f, 0f, -1f, 400L);
            mLayoutLandScapeTopOperationBar.setVisibility(View.GONE);
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Playback is unpaused before reconnecting, so frames from the new connection are
            // shown.
            if (v == mRefreshButton) {
                mRefreshButton.setVisibility(View.GONE);
                mLoadingLayout.setVisibility(View.VISIBLE);
                mStreamViewer.setPause(false);
                startConnectToDevice();
            } else if (v == mBtnEnterFullScreen) {
                // Orientation changes only while a connection handle is valid.
                if (mHandle >= 0 && getActivity() != null) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            } else if (v == mBtnExitFullScreen) {
                if (mHandle >= 0 && getActivity() != null) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            } else if (v == mBtnRecord || v == mBtnRecordLand) {
                FragmentActivity activity = getActivity();
                new RxPermissions(activity).request("android.permission.WRITE_EXTERNAL_STORAGE")
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean granted) throws Exception {
                                if (granted) {
                                    toRecord(v);
                                }
                            }
                        });
            } else if (v == mBtnEndCall || v == mBtnEndCallLand || v == mBtnBack) {
                // The flag is set before tearing down, so it is already visible once termination
                // completes. With no live handle there is nothing to tear down, so the activity
                // finishes at once.
                mNeedFinish = true;
                if (mHandle >= 0) {
                    terminateConnection(mHandle, 0);
                } else if (getActivity() != null) {
                    getActivity().finish();
                }
            } else if (v == mBtnSnap || v == mBtnSnapLand) {
                FragmentActivity activity = getActivity();
                new RxPermissions(activity).request("android.permission.WRITE_EXTERNAL_STORAGE")
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean granted) throws Exception {
                                // The selected state marks a snapshot in progress. A grant
                                // delivered while it is set is ignored.
                                if (granted && !v.isSelected()) {
                                    sp.play(music, 1f, 1f, 0, 0, 1f);
                                    v.setSelected(true);
                                    doSnapshot(mUid, mStreamViewer.getBitmap());
                                    v.setSelected(false);
                                }
                            }
                        });
            } else if (v == mBtnAudio || v == mBtnAudioLand || v == mBtnAudioYieye || v == mBtnAudioLandTwo) {
                // All four audio buttons share one selected state. Selected means playback is
                // audible and unselected means muted, whichever button was pressed.
                if (!v.isSelected()) {
                    mBtnAudio.setSelected(true);
                    mBtnAudioLand.setSelected(true);
                    mBtnAudioYieye.setSelected(true);
                    mBtnAudioLandTwo.setSelected(true);
                    mIsPlaybackMute = false;
                } else {
                    mBtnAudio.setSelected(false);
                    mBtnAudioLand.setSelected(false);
                    mBtnAudioYieye.setSelected(false);
                    mBtnAudioLandTwo.setSelected(false);
                    mIsPlaybackMute = true;
                }
            } else if (v == mBtnTalk || v == mBtnTalkLand) {
                FragmentActivity activity = getActivity();
                new RxPermissions(activity).request("android.permission.RECORD_AUDIO")
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean granted) throws Exception {
                                if (granted) {
                                    mTalkCircleProgressView.setVisibility(View.VISIBLE);
                                    mTalkCircleProgressView.setShowTick(false);
                                    mLandTalkCircleProgressView.setVisibility(View.VISIBLE);
                                    mLandTalkCircleProgressView.setShowTick(false);
                                    // An unselected talk button starts talking with a 10 s
                                    // progress animation. A selected one stops talking with a 5 s
                                    // animation. The pressed button is left disabled, so further
                                    // taps do nothing.
                                    if (!v.isSelected()) {
                                        mTalkCircleProgressView.showAnimation(100, 10000);
                                        mLandTalkCircleProgressView.showAnimation(100, 10000);
                                        onMicEnabled(false, true);
                                    } else {
                                        mTalkCircleProgressView.showAnimation(100, 5000);
                                        mLandTalkCircleProgressView.showAnimation(100, 5000);
                                        onMicEnabled(false, false);
                                    }
                                    v.setEnabled(false);
                                } else {
                                    // Denied microphone permission reports an error instead of
                                    // toggling talk.
                                    showAudioPermissionError();
                                }
                            }
                        });
            } else if (v == mBtnOpenLock1 || v == mBtnOpenLock1Land) {
                // Both lock-1 buttons are disabled and drawn as opened before the command is sent.
                // Lock 1 is sent as index 0 and lock 2 as index 1.
                mBtnOpenLock1.setEnabled(false);
                mBtnOpenLock1Land.setEnabled(false);
                mBtnOpenLock1.setBackgroundResource(R.drawable.ic_open_lock_opened);
                mBtnOpenLock1Land.setBackgroundResource(R.drawable.ic_open_lock_opened);
                ECOpenLockParam param = new ECOpenLockParam();
                param.setLock(0);
                EasyCamOpenLockCommand command = new EasyCamOpenLockCommand(mHandle, param);
                ECCommander.getInstance().send(command);
            } else if (v == mBtnOpenLock2 || v == mBtnOpenLock2Land) {
                mBtnOpenLock2.setBackgroundResource(R.drawable.ic_open_lock_opened);
                mBtnOpenLock2Land.setBackgroundResource(R.drawable.ic_open_lock_opened);
                ECOpenLockParam param = new ECOpenLockParam();
                param.setLock(1);
                EasyCamOpenLockCommand command = new EasyCamOpenLockCommand(mHandle, param);
                ECCommander.getInstance().send(command);
            } else if (v == mBtnBurnUid) {
                // The flag records that the scan was started for UID burning. Its result comes
                // back under request code 1111.
                mIsForBurnUid = true;
                Context context = getContext();
                Intent intent = new Intent(context, QRCodeScan.class);
                intent.putExtra("BURN_UID", true);
                intent.putExtra("DEV_TYPE", mDevType);
                startActivityForResult(intent, 1111);
            } else if (v == mBtnTFInfo) {
                // TF card info button has no action here
            } else if (v == mBtnFWUpgrade) {
                // FW_SRC equal to 1 in the TEST_TOOL preferences selects a custom firmware URL.
                // Any other value runs the online upgrade check instead.
                SharedPreferences preferences = getActivity().getSharedPreferences("TEST_TOOL", 0);
                if (preferences.getInt("FW_SRC", 0) == 1) {
                    String url = preferences.getString("FW_CUSTOM_SRC_URL", "");
                    if (url.startsWith("http://")) {
                        ECFWUpgradeParam param = new ECFWUpgradeParam();
                        param.setFWDownloadUrl(url);
                        // The confirmation dialog is shown only when the command was accepted,
                        // meaning send returned zero or more.
                        if (ECCommander.getInstance().send(new ECFWUpgradeCommand(mHandle, param)) >= 0) {
                            new AlertDialog.Builder(getContext(), R.style.CustomAlertDialogStyle)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setTitle(R.string.doorbell_setting_dev_info_fw_upgrade_alert_title)
                                    .setMessage(R.string.doorbell_setting_dev_info_fw_upgrade_alert_msg)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    } else {
                        ActivtyUtil.openToast(getContext(),
                                "\u81ea\u5b9a\u4e49\u7684\u5347\u7ea7\u56fa\u4ef6\u4e0b\u8f7d\u683c\u5f0f\u5730\u5740\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u914d\u7f6e\u6b63\u786e\u7684\u5730\u5740");
                    }
                } else {
                    new ECCheckFWUpgradeInfoTask().executeOnExecutor(Executors.newCachedThreadPool());
                }
            } else if (v == mBtnSleepNow) {
                ActivtyUtil.openToast(getContext(), "\u8be5\u529f\u80fd\u6682\u4e0d\u652f\u6301");
            } else if (v == mBtnHuman || v == mBtnHumanLand) {
                // Human-only detection can only be changed while PIR is on, and only on V3 devices
                // whose PIR info has been loaded.
                if (!mPirIsOpen) {
                    ActivtyUtil.openToast(getContext(), getString(R.string.enable_pir_firstly_alert));
                    return;
                }
                if (mAiDetType != -1 && isVthreeDevice && mPirInfoParam != null) {
                    if (getActivity() != null) {
                        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
                        int detType = 0;
                        // Current types 1 or 2 become 0, current type 0 becomes 1, and any other
                        // value sends -1.
                        if (mAiDetType == 1 || mAiDetType == 2) {
                            builder.setMessage(R.string.people_only_mode_disable_alert_content);
                        } else if (mAiDetType == 0) {
                            builder.setMessage(R.string.people_only_mode_enable_alert_content);
                            detType = 1;
                        } else {
                            detType = -1;
                        }
                        builder.setTitle(R.string.doorbell_setting);
                        // The value is copied into a final local so the dialog's listener can
                        // capture it.
                        final int finalDetType = detType;
                        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mPirInfoParam.setmAiDetType(finalDetType);
                                EasyCamSetPIRInfoCommand command = new EasyCamSetPIRInfoCommand(mHandle, mPirInfoParam);
                                ECCommander.getInstance().send(command);
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                } else {
                    ActivtyUtil.openToast(getContext(), getString(R.string.function_not_support_alert));
                }
            } else if (v == mOpenImage) {
                showOpenLampDialog();
            } else if (v == mOpenAlert) {
                showOpenAlertDialog();
            } else if (v == mTxVgaTwo || v == mTxVgaTwoLand) {
                if (getActivity() != null) {
                    if (!isVthreeDevice || mPirInfoParam == null) {
                        ActivtyUtil.openToast(getContext(), getString(R.string.function_not_support_alert));
                        return;
                    }
                    if (dispMode == 1) {
                        if (mTxVgaOneLand.getVisibility() == View.VISIBLE) {
                            mTxVgaOneLand.setVisibility(View.GONE);
                            mTxVgaTwoLand.setBackgroundResource(R.drawable.btn_vga_round_shape);
                        } else {
                            mTxVgaOneLand.setVisibility(View.VISIBLE);
                            mTxVgaTwoLand.setBackgroundResource(R.drawable.btn_vga_bottom_round_shape);
                        }
                    } else if (mTxVgaOne.getVisibility() == View.VISIBLE) {
                        mTxVgaOne.setVisibility(View.GONE);
                        mTxVgaTwo.setBackgroundResource(R.drawable.btn_vga_round_shape);
                    } else {
                        mTxVgaOne.setVisibility(View.VISIBLE);
                        mTxVgaTwo.setBackgroundResource(R.drawable.btn_vga_bottom_round_shape);
                    }
                }
            } else if (v == mTxVgaOne || v == mTxVgaOneLand) {
                if (dispMode == 1) {
                    mTxVgaOneLand.setVisibility(View.GONE);
                    mTxVgaTwoLand.setBackgroundResource(R.drawable.btn_vga_round_shape);
                } else {
                    mTxVgaOne.setVisibility(View.GONE);
                    mTxVgaTwo.setBackgroundResource(R.drawable.btn_vga_round_shape);
                }
                // Selecting the choice flips between stream type 0 and 1, whichever is current,
                // and hides the choice list again.
                if (mStreamType != 0) {
                    toSwitchVga(0);
                } else {
                    toSwitchVga(1);
                }
            } else if (v == ptzDown || v == mIvLandPtzDown) {
                ECSetPtzParam param = new ECSetPtzParam();
                param.setmPtzType(4);
                SetPtzCommand command = new SetPtzCommand(mHandle, param);
                ECCommander.getInstance().send(command);
            } else if (v == ptzUp || v == mIvLandPtzUp) {
                ECSetPtzParam param = new ECSetPtzParam();
                param.setmPtzType(0);
                SetPtzCommand command = new SetPtzCommand(mHandle, param);
                ECCommander.getInstance().send(command);
            } else if (v == ptzRight || v == mIvLandPtzRight) {
                ECSetPtzParam param = new ECSetPtzParam();
                param.setmPtzType(2);
                SetPtzCommand command = new SetPtzCommand(mHandle, param);
                ECCommander.getInstance().send(command);
            } else if (v == ptzLeft || v == mIvLandPtzLeft) {
                ECSetPtzParam param = new ECSetPtzParam();
                param.setmPtzType(6);
                SetPtzCommand command = new SetPtzCommand(mHandle, param);
                ECCommander.getInstance().send(command);
            }
        }
    };

    /**
     * Holds the fragment weakly, so queued messages do not keep it alive. A message arriving after
     * the fragment is collected is dropped.
     */
    private static class MyHandler extends Handler {

        private WeakReference<VideoFragmentLiteOS> reference;

        MyHandler(VideoFragmentLiteOS fragment) {
            reference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoFragmentLiteOS fragment = reference.get();
            if (fragment != null) {
                fragment.handleMsg(msg);
            }
        }
    }

    /**
     * Microphone capture loop for two-way talk: 16 kHz mono 16-bit PCM read in 160-sample frames,
     * so each read is 320 bytes, or 10 ms of audio (160 / 16000 = 0.01 s). It runs until
     * mIsAudioRecordThreadRun is cleared, a read returns 0 or ERROR, or an exception is thrown.
     */
    private Runnable RecordAudioRunnable = new Runnable() {

        private final int AEC_FRAME_SIZE = 160; // Number of short numbers
        private AudioRecord mRecorder;
        private int mAudioBufSize;

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                mAudioBufSize = AudioRecord.getMinBufferSize(16000,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, mAudioBufSize * 2);
                byte[] bytes = new byte[AEC_FRAME_SIZE * 2];
                short[] data = new short[AEC_FRAME_SIZE];
                if (mRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    mRecorder.startRecording();
                }
                if (mRecorder != null) {
                    while (mIsAudioRecordThreadRun) {
                        int ret = mRecorder.read(bytes, 0, AEC_FRAME_SIZE * 2);
                        // Invalid operation or bad value: try reading again
                        if (ret == AudioRecord.ERROR_INVALID_OPERATION
                                || ret == AudioRecord.ERROR_BAD_VALUE) {
                            continue;
                        }
                        if (ret == 0 || ret == AudioRecord.ERROR) {
                            break;
                        }

                        // While the microphone is muted, frames are still read and thrown away, so
                        // the recorder stays drained and sending resumes with fresh audio on
                        // unmute.
                        if (!mIsMicrophoneMute) {
                            // The captured bytes are decoded as little-endian 16-bit samples into
                            // data, which is the form Apm processes.
                            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(data);

                            // The stream delay is set before each capture frame is processed.
                            mApm.SetStreamDelay(30);
                            mApm.ProcessCaptureStream(data, 0);

                            // Talk data goes out only while a connection handle is valid and no
                            // teardown is in progress. mSequence advances only for frames actually
                            // sent.
                            if (mEasyCamApi != null && mHandle >= 0 && !mIsTerminating) {
                                // The processed samples are written back into the same byte array,
                                // so the payload sent is the post-Apm audio, not the raw capture.
                                ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(data);

                                mEasyCamApi.sendTalkData(mHandle, bytes, bytes.length, 0, mSequence);
                                mSequence++;
                            }
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleanup runs whether the loop ended normally or through the catch. stop() is only
            // called on an initialized recorder, and release() always follows.
            if (mRecorder != null) {
                if (mRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    mRecorder.stop();
                }
                if (mRecorder != null) {
                    mRecorder.release();
                }
            }
        }
    };

    /**
     * This is the loop condition of RecordAudioRunnable. Clearing it stops capture after the read
     * in progress, which takes at most about one 10 ms frame.
     */
    private boolean mIsAudioRecordThreadRun = false;

}
