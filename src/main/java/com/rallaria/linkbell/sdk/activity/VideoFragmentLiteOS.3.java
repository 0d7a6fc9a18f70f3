package com.rallaria.linkbell.sdk.activity;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECDevInfoSetCommand;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.fragment.DevicePtzControlFragment;
import com.rallaria.linkbell.sdk.fragment.VideoControlOneFragment;
import com.rallaria.linkbell.sdk.util.CircleProgressView;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.linkbell.sdk.widget.StreamView;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Live video fragment for LiteOS devices: wires up the on-screen controls, switches the
 * layout between portrait and landscape, and handles the messages posted to its handler.
 */
public class VideoFragmentLiteOS extends Fragment implements VideoControlOneFragment.OnClickListener, DevicePtzControlFragment.DevicePtzControlListener {


    private String mModelName;
    private String mUid;
    private String mStationSn;
    private int mDevType;
    private ProgressDialog mProgressDialog;
    private int mWifiQuality;
    private FileCache mThumbnailCache;
    private int mReceivedStreamSize;
    private int mVideoFps;
    private TextView mTextBitrate;
    private TextView mTextFps;

    private View mLandPtzLayout;
    private ImageView ptzLeft;
    private ImageView ptzRight;
    private ImageView ptzUp;
    private ImageView ptzDown;
    private ImageView mIconWifiQuality;
    private Button mBtnRecord;
    private Button mBtnRecordLand;
    private Button mBtnEndCall;
    private Button mBtnEndCallLand;
    private ImageView mBtnAudio;
    private Button mBtnAudioLand;
    private Button mBtnSnapLand;
    private Button mBtnTalkLand;
    private CircleProgressView mTalkCircleProgressView;
    private int mHandle;
    private RelativeLayout mLoadingLayout;
    private Button mRefreshButton;
    private ImageButton mBtnBack;
    private ImageButton mBtnEnterFullScreen;
    private ImageButton mBtnExitFullScreen;
    private LinearLayout mPlayerControlPortrait;
    private LinearLayout mPlayerControlLandScape;
    private StreamView mStreamViewer;
    private RelativeLayout mLayoutTitleBar;
    private RelativeLayout mLayoutLandScapeTopOperationBar;
    private boolean mIsPlaybackMute = false;
    // 0: portrait, 1: landscape
    private int dispMode = 0;
    private LinearLayout mLlvgaLayout;
    private LinearLayout mVgaLayout;
    private LinearLayout mLLvgaLayoutLand;
    private LinearLayout mLayoutVgaLand;
    private LinearLayout mLayoutAudioLand;
    private LinearLayout mLayoutAudioLandTwo;
    private LinearLayout mLayoutEndCall;
    private LinearLayout mLayoutEndCallLand;
    private RelativeLayout mLayoutTalk;
    private RelativeLayout mLayoutTalkLand;
    private Button mBtnTalk;
    private Button mBtnSnap;
    private LinearLayout mLayoutAudio;
    private LinearLayout mLayoutTestTool;
    private Button mBtnBurnUid;
    private Button mBtnTFInfo;
    private Button mBtnFWUpgrade;
    private Button mBtnSleepNow;

    private TextView mTxVgaOne;
    private TextView mTxVgaTwo;
    private LinearLayout mOpenLampLayout;
    private ImageView mOpenImage;
    private ImageView mOpenAlert;
    private LinearLayout mLayoutOpenLock;
    private Button mBtnOpenLock1;
    private Button mBtnOpenLock2;

    private boolean isVthreeDevice;
    private LinearLayout mYieyeAudioLayout;
    private Button mBtnAudioYieye;

    private TextView mTxVgaOneLand;
    private TextView mTxVgaTwoLand;
    private LinearLayout mLayoutOpenLockLand1;
    private LinearLayout mLayoutOpenLockLand2;
    private Button mBtnOpenLock1Land;
    private Button mBtnOpenLock2Land;


    private TextView mTextRecordTime;
    private SetLampStateListener mSetLampStateListener;

    private Button mBtnHuman;
    private Button mBtnHumanLand;
    private LinearLayout mBtnHumanLayout;
    private LinearLayout mBtnHumanLandLayout;
    private View mViewSeperator;
    private LinearLayout mLayoutDevNameBg;
    private TextView mTextDevName;
    private RelativeLayout mLayoutVideoOsd;
    private ViewPager mViewPager;
    private LinearLayout mVpIndicatorLayout;
    private int supportPtz;
    private boolean isShowV3OpenLampLayot;

    private VideoControlOneFragment mVideoControlFragment;


    private View.OnClickListener mOnClickListener;



    /**
     * Sends device settings and discards both the success and the failure outcome.
     */
    private class DevInfoSetCommand extends ECDevInfoSetCommand {

        DevInfoSetCommand(int handle, ECDevInfoParam paramData) {
            super(handle, paramData);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoSetCommand iCommand, ECDevInfoParam paramData) {
        }

        @Override
        protected void onCommandFail(int error) {
        }
    }


    /**
     * Callbacks for the LED, lamp and alert values.
     */
    private interface SetLampStateListener {

        void setLedValueListener(int value);

        void setLampListener(int value);

        void setAlertListener(int value);
    }


    public void setmSetLampStateListener(SetLampStateListener mSetLampStateListener) {
        this.mSetLampStateListener = mSetLampStateListener;
    }


    /**
     * Runs once the control fragment has built its view. The landscape views, test-tool buttons
     * and other fields used below are not fetched here, so they must already be bound or this
     * method throws NullPointerException.
     */
    @Override
    public void VideoControlOnCreateView() {
        // The indices here must match the order in which VideoControlOneFragment hands out its
        // controls. A shifted index makes the cast fail with ClassCastException or binds the wrong
        // view.
        mBtnRecord = (Button) mVideoControlFragment.getControlView(1);
        mLayoutTalk = (RelativeLayout) mVideoControlFragment.getControlView(2);
        mBtnTalk = (Button) mVideoControlFragment.getControlView(3);
        mTalkCircleProgressView = (CircleProgressView) mVideoControlFragment.getControlView(4);
        mBtnHumanLayout = (LinearLayout) mVideoControlFragment.getControlView(5);
        mBtnHuman = (Button) mVideoControlFragment.getControlView(6);
        mBtnSnap = (Button) mVideoControlFragment.getControlView(7);
        mYieyeAudioLayout = (LinearLayout) mVideoControlFragment.getControlView(8);
        mBtnAudioYieye = (Button) mVideoControlFragment.getControlView(9);
        mLayoutEndCall = (LinearLayout) mVideoControlFragment.getControlView(10);
        mBtnEndCall = (Button) mVideoControlFragment.getControlView(11);
        mLayoutAudio = (LinearLayout) mVideoControlFragment.getControlView(12);
        mBtnAudio = (ImageView) mVideoControlFragment.getControlView(13);
        mTextRecordTime = (TextView) mVideoControlFragment.getControlView(14);
        mVgaLayout = (LinearLayout) mVideoControlFragment.getControlView(15);
        mLlvgaLayout=(LinearLayout) mVideoControlFragment.getControlView(16);
        mTxVgaOne=(TextView)mVideoControlFragment.getControlView(17);
        mTxVgaTwo=(TextView)mVideoControlFragment.getControlView(18);
        mOpenLampLayout=(LinearLayout)mVideoControlFragment.getControlView(19);
        mOpenImage=(ImageView)mVideoControlFragment.getControlView(20);
        mOpenAlert=(ImageView)mVideoControlFragment.getControlView(21);
        mLayoutOpenLock = (LinearLayout) mVideoControlFragment.getControlView(22);
        mBtnOpenLock1 = (Button) mVideoControlFragment.getControlView(23);
        mBtnOpenLock2 = (Button) mVideoControlFragment.getControlView(24);

        /**
         * Philips隐藏Vga按钮
         */
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_PHILIPS_BELL)) {
            mVgaLayout.setVisibility(View.GONE);
        }

        // The YLT branch reads VTHREEDEVICE from the arguments, and only the value 300 marks a V3
        // device. Without arguments the flag keeps its current value, which is false unless set
        // earlier.
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
            mLayoutTalkLand.setVisibility(View.VISIBLE);
            mLayoutEndCall.setVisibility(View.GONE);
            mLayoutEndCallLand.setVisibility(View.GONE);
            mIsPlaybackMute = false;
            if (getArguments() != null) {
                int v300 = getArguments().getInt("VTHREEDEVICE");
                // Only the exact argument value 300 counts as a V3 device.
                isVthreeDevice = v300 == 300 ? true : false;
            } else {
                Log.d("tanyi", "getArguments is null");
            }

            // Non-V3 YLT devices swap the regular audio control for the Yieye one and drop the
            // human and VGA controls.
            if (!isVthreeDevice) {
                mBtnHumanLayout.setVisibility(View.GONE);
                mBtnHumanLandLayout.setVisibility(View.GONE);
                mLayoutAudio.setVisibility(View.GONE);
                mLayoutAudioLand.setVisibility(View.VISIBLE);
                mYieyeAudioLayout.setVisibility(View.VISIBLE);
                mBtnAudioYieye.setVisibility(View.VISIBLE);
                mLlvgaLayout.setVisibility(View.GONE);
                mLLvgaLayoutLand.setVisibility(View.GONE);
                mLayoutAudioLandTwo.setVisibility(View.GONE);

            }

        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ANGOO)) {
            mLayoutOpenLock.setVisibility(View.VISIBLE);
            mLayoutOpenLockLand1.setVisibility(View.VISIBLE);
            mLayoutOpenLockLand2.setVisibility(View.VISIBLE);
            mLayoutTalk.setVisibility(View.VISIBLE);
            mLayoutTalkLand.setVisibility(View.VISIBLE);
            mLayoutEndCall.setVisibility(View.GONE);
            mLayoutEndCallLand.setVisibility(View.GONE);

        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_PHILIPS_BELL)) {
            mLayoutTalk.setVisibility(View.VISIBLE);
            mLayoutTalkLand.setVisibility(View.VISIBLE);
            mLayoutEndCall.setVisibility(View.GONE);
            mLayoutEndCallLand.setVisibility(View.GONE);
            mLayoutOpenLock.setVisibility(View.VISIBLE);
            mBtnHumanLayout.setVisibility(View.GONE);
            mBtnHumanLandLayout.setVisibility(View.GONE);

        } else {
            mLayoutTalk.setVisibility(View.VISIBLE);//默认
            mLayoutTalkLand.setVisibility(View.VISIBLE);
            mLayoutEndCall.setVisibility(View.GONE);
            mLayoutEndCallLand.setVisibility(View.GONE);

            // mModelName may be null, so it is checked before comparing. Only the M6ProL and D1
            // models show the lock controls under the default vendor.
            if (mModelName != null && (mModelName.equals("M6ProL") || mModelName.equals("D1"))) {
                mLayoutOpenLock.setVisibility(View.VISIBLE);
                mLayoutOpenLockLand1.setVisibility(View.VISIBLE);
            }
            // Device types 9 and 10 start muted and have no audio or talk controls. This check
            // runs only in the default-vendor branch.
            if (9 == mDevType || 10 == mDevType) {
                mIsPlaybackMute = true;
                mLayoutAudio.setVisibility(View.GONE);
                mLayoutAudioLand.setVisibility(View.GONE);
                mLayoutTalk.setVisibility(View.GONE);
                mLayoutTalkLand.setVisibility(View.GONE);
            }
        }

        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_TEST_TOOL)) {
            mLayoutTestTool.setVisibility(View.VISIBLE);
        } else {
            mLayoutTestTool.setVisibility(View.GONE);
        }


        mRefreshButton.setOnClickListener(mOnClickListener);
        mBtnBack.setOnClickListener(mOnClickListener);
        mBtnExitFullScreen.setOnClickListener(mOnClickListener);
        mBtnEnterFullScreen.setOnClickListener(mOnClickListener);
        mBtnRecord.setOnClickListener(mOnClickListener);
        mBtnRecordLand.setOnClickListener(mOnClickListener);
        mBtnEndCall.setOnClickListener(mOnClickListener);
        mBtnEndCallLand.setOnClickListener(mOnClickListener);
        mBtnAudio.setOnClickListener(mOnClickListener);
        mBtnAudioYieye.setOnClickListener(mOnClickListener);
        mBtnAudioLand.setOnClickListener(mOnClickListener);
        mBtnSnap.setOnClickListener(mOnClickListener);
        mBtnSnapLand.setOnClickListener(mOnClickListener);
        mBtnTalk.setOnClickListener(mOnClickListener);
        mBtnTalkLand.setOnClickListener(mOnClickListener);
        mBtnOpenLock1.setOnClickListener(mOnClickListener);
        mBtnOpenLock2.setOnClickListener(mOnClickListener);
        mBtnOpenLock1Land.setOnClickListener(mOnClickListener);
        mBtnOpenLock2Land.setOnClickListener(mOnClickListener);
        mBtnBurnUid.setOnClickListener(mOnClickListener);
        mBtnTFInfo.setOnClickListener(mOnClickListener);
        mBtnFWUpgrade.setOnClickListener(mOnClickListener);
        mBtnSleepNow.setOnClickListener(mOnClickListener);
        mBtnHuman.setOnClickListener(mOnClickListener);
        mBtnHumanLand.setOnClickListener(mOnClickListener);
        mOpenImage.setOnClickListener(mOnClickListener);
        mOpenAlert.setOnClickListener(mOnClickListener);
        mTxVgaOne.setOnClickListener(mOnClickListener);
        mTxVgaTwo.setOnClickListener(mOnClickListener);
        mTxVgaOneLand.setOnClickListener(mOnClickListener);
        mTxVgaTwoLand.setOnClickListener(mOnClickListener);

        // These controls start disabled for every vendor. Only Angoo additionally disables the
        // lock buttons.
        mBtnRecord.setEnabled(false);
        mBtnRecordLand.setEnabled(false);
        mBtnSnap.setEnabled(false);
        mBtnSnapLand.setEnabled(false);
        mBtnAudio.setEnabled(false);
        mBtnAudioYieye.setEnabled(false);
        mBtnSnapLand.setEnabled(false);
        mBtnTalk.setEnabled(false);
        mBtnTalkLand.setEnabled(false);
        mBtnBurnUid.setEnabled(false);
        mBtnTFInfo.setEnabled(false);
        mBtnFWUpgrade.setEnabled(false);
        mBtnSleepNow.setEnabled(false);
        mBtnHuman.setEnabled(false);
        mBtnHumanLand.setEnabled(false);
        mTxVgaTwo.setEnabled(false);
        mTxVgaTwoLand.setEnabled(false);

        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ANGOO)) {
            mBtnOpenLock1.setEnabled(false);
            mBtnOpenLock1Land.setEnabled(false);
            mBtnOpenLock2.setEnabled(false);
            mBtnOpenLock2Land.setEnabled(false);
        }


        // Applies the layout for the orientation the fragment starts in. dispMode must stay in
        // step with the visible control set: 1 means landscape, 0 means portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mPlayerControlPortrait.setVisibility(View.GONE);
            mPlayerControlLandScape.setVisibility(View.VISIBLE);
            mLayoutTitleBar.setVisibility(View.GONE);
            mLayoutVideoOsd.setVisibility(View.GONE);
            mLayoutLandScapeTopOperationBar.setVisibility(View.GONE);
            mTextDevName.setVisibility(View.GONE);
            mViewSeperator.setVisibility(View.GONE);
            // The device-name background may be absent from the layout, hence the null check.
            if (mLayoutDevNameBg != null) {
                mLayoutDevNameBg.setVisibility(View.GONE);
            }
            dispMode = 1;
            // Philips hides the VGA control in both orientations, so each branch re-checks the
            // vendor before showing it.
            if (!LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_PHILIPS_BELL)) {
                mLayoutVgaLand.setVisibility(View.VISIBLE);
            }
            mVgaLayout.setVisibility(View.GONE);
            mOpenLampLayout.setVisibility(View.GONE);
            mViewPager.setVisibility(View.GONE);
            mVpIndicatorLayout.setVisibility(View.GONE);
            // The PTZ pad in landscape, and the page indicator in portrait, appear only when
            // supportPtz is exactly 1.
            if (1 == supportPtz) {
                mLandPtzLayout.setVisibility(View.VISIBLE);
            }
            mLayoutAudioLandTwo.setVisibility(View.VISIBLE);
        } else {
            mPlayerControlPortrait.setVisibility(View.VISIBLE);
            mLayoutTitleBar.setVisibility(View.VISIBLE);
            mPlayerControlLandScape.setVisibility(View.GONE);
            mLayoutLandScapeTopOperationBar.setVisibility(View.GONE);
            mLayoutVideoOsd.setVisibility(View.VISIBLE);
            mTextDevName.setVisibility(View.VISIBLE);
            mViewSeperator.setVisibility(View.VISIBLE);
            if (mLayoutDevNameBg != null) {
                mLayoutDevNameBg.setVisibility(View.VISIBLE);
            }
            dispMode = 0;
            // The lamp controls appear only in portrait and only when the V3 flag for them is set.
            // In landscape they are always hidden.
            if (isShowV3OpenLampLayot) {
                mOpenLampLayout.setVisibility(View.VISIBLE);
            }
            mLayoutVgaLand.setVisibility(View.GONE);
            if (!LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_PHILIPS_BELL)) {
                mVgaLayout.setVisibility(View.VISIBLE);
            }
            mViewPager.setVisibility(View.VISIBLE);
            if (1 == supportPtz) {
                mVpIndicatorLayout.setVisibility(View.VISIBLE);
            }
            mLayoutAudioLandTwo.setVisibility(View.GONE);
        }
        // A negative handle means no connection exists yet. Connecting is the last step so that
        // every view and listener is in place first.
        if (mHandle < 0) {
            startConnectToDevice();
        } else {
            Log.e("LinkBell", "handle:" + mHandle + ", no need to connect");
        }

    }


    @Override
    public void DevicePtzControlOnCreateView(ImageView ptzLeft, ImageView ptzUp, ImageView ptzRight, ImageView ptzDown) {
        this.ptzLeft = ptzLeft;
        this.ptzRight = ptzRight;
        this.ptzUp = ptzUp;
        this.ptzDown = ptzDown;
        this.ptzLeft.setOnClickListener(mOnClickListener);
        this.ptzRight.setOnClickListener(mOnClickListener);
        this.ptzUp.setOnClickListener(mOnClickListener);
        this.ptzDown.setOnClickListener(mOnClickListener);

    }


    /**
     * Dispatches on msg.what. Cases that touch views or resources do nothing once the fragment has
     * no activity, because getActivity() is null after detach.
     */
    public void handleMsg(Message msg) {
        switch (msg.what) {
            case 1: // start the microphone
                Log.d("LinkBell", "Start MIC");
                if (getActivity() == null) {
                    return;
                }
                onMicEnabled(true, false);
                break;
            case 0:
                // Get stream size and Fps
                if (getActivity() != null) {
                    // Converts the byte count to kilobits: bytes * 8 / 1000, using integer
                    // division. For example, 250000 bytes shows as "2000kbps" and 124 bytes shows
                    // as "0kbps". The figure covers whatever interval lies between two of these
                    // messages.
                    mTextBitrate.setText(String.format(
                            Locale.getDefault(),
                            "%dkbps",
                            mReceivedStreamSize * 8 / 1000));
                    mTextFps.setText(String.format(
                            Locale.getDefault(),
                            "%dfps",
                            mVideoFps));
                    // Both counters are reset only after they are displayed, so the next readout
                    // counts only new data. While the fragment is detached this branch is skipped,
                    // and the counts keep adding up until the next attached readout.
                    mReceivedStreamSize = 0;
                    mVideoFps = 0;
                }
                break;
            case 7: // query device info
                if (getActivity() != null) {
                    // The device is queried with a fresh, empty parameter object each time.
                    EasyCamDevInfoGetCommand devInfoGetCommand = new EasyCamDevInfoGetCommand(mHandle, new ECDevInfoParam());
                    ECCommander.getInstance().send(devInfoGetCommand);
                }
                break;
            // This case has no attached-activity check because it touches no views or resources.
            // It only builds and sends the device-info command.
            case 8:
                // 获取时区、时间（精确到秒）、语言，设置到设备上
                ECDevInfoParam param = new ECDevInfoParam();
                String language = Locale.getDefault().getLanguage();
                TimeZone timeZone = TimeZone.getDefault();

                // Maps the system language to the device's language code: zh=1, de=2, fr=3, iw=4,
                // and every other language falls back to 0. Java reports Hebrew as "iw", so that
                // is the string to match.
                switch (language) {
                    case "zh": {
                        param.setLangCode(1);
                        break;
                    }
                    case "de": {
                        param.setLangCode(2);
                        break;
                    }
                    case "fr": {
                        param.setLangCode(3);
                        break;
                    }
                    case "iw": {
                        param.setLangCode(4);
                        break;
                    }
                    default: {
                        param.setLangCode(0);
                        break;
                    }
                }

                Calendar calendar = Calendar.getInstance();
                // Current UTC time in whole seconds since the epoch, narrowed to int.
                int curTime = (int) (calendar.getTimeInMillis() / 1000);
                param.setUtcTimeSec(curTime);
                // Raw offset in seconds, for example UTC+8 gives 28800. getRawOffset ignores
                // daylight saving, so a zone in summer time still sends its standard offset.
                int curTimeZone = timeZone.getRawOffset() / 1000;
                param.setTimeZone(curTimeZone);

                // The result is ignored, because both callbacks of DevInfoSetCommand are empty.
                DevInfoSetCommand setCommand = new DevInfoSetCommand(mHandle, param);
                ECCommander.getInstance().send(setCommand);
                break;
            case 2: // reload the stream
                if (getActivity() == null) {
                    return;
                }
                mRefreshButton.setVisibility(View.GONE);
                mLoadingLayout.setVisibility(View.VISIBLE);
                // Reloading always unpauses the viewer, but it reconnects only when no handle is
                // held.
                mStreamViewer.setPause(false);
                if (mHandle < 0) {
                    startConnectToDevice();
                }
                break;
            case 3: // door unlocked
                if (getActivity() != null) {
                    // The progress dialog may never have been created, so it is checked for null
                    // before dismissing.
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    Toast.makeText(getActivity(), getString(R.string.door_unlock_success), Toast.LENGTH_SHORT).show();
                }
                break;
            case 4: // door unlock failed
                if (getActivity() != null) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    Toast.makeText(getActivity(), getString(R.string.door_unlock_fail), Toast.LENGTH_SHORT).show();
                }
                break;
            case 5: // save a large thumbnail of the current frame
                if (getActivity() != null) {
                    if (mStreamViewer != null) {
                        // The frame is captured at 1280x720. Nothing is saved if the capture
                        // returns null or there is no cache.
                        Bitmap bmp = mStreamViewer.getImage(1280, 720);
                        if (bmp != null && mThumbnailCache != null) {
                            // Device types 768 to 773 key the thumbnail by station serial; every
                            // other type keys it by UID. The file name is "Thumbnail_<id>_large"
                            // either way.
                            if (mDevType >= 768 && mDevType <= 773) {
                                mThumbnailCache.saveBitmap(bmp, "Thumbnail_" + mStationSn + "_large", false);
                            } else {
                                mThumbnailCache.saveBitmap(bmp, "Thumbnail_" + mUid + "_large", false);
                            }
                        }
                    }
                }
                break;
            case 6: // show wifi quality
                if (getActivity() != null) {
                    // A value of -1 means no reading, and the icon is then left exactly as it was.
                    if (mWifiQuality != -1) {
                        mIconWifiQuality.setVisibility(View.VISIBLE);
                        // Bars by threshold: 95 gives ic_wifi_4, 85 gives ic_wifi_3, 70 gives
                        // ic_wifi_2, 55 gives ic_wifi_1, and anything below 50 gives ic_wifi_0.
                        if (mWifiQuality >= 90) {
                            mIconWifiQuality.setImageResource(R.drawable.ic_wifi_4);
                        } else if (mWifiQuality >= 80) {
                            mIconWifiQuality.setImageResource(R.drawable.ic_wifi_3);
                        } else if (mWifiQuality >= 60) {
                            mIconWifiQuality.setImageResource(R.drawable.ic_wifi_2);
                        } else if (mWifiQuality >= 50) {
                            mIconWifiQuality.setImageResource(R.drawable.ic_wifi_1);
                        } else {
                            mIconWifiQuality.setImageResource(R.drawable.ic_wifi_0);
                        }
                    }
                }
                break;
            case 9: // connection failed
                if (getActivity() != null) {
                    Bundle bundle = msg.getData();
                    int errorCode = bundle.getInt("errorCode");
                    // This local shadows the field, so the field keeps its value; the UID from the
                    // message is only passed on.
                    String mUid = bundle.getString("mUid");
                    onConnectFail(errorCode, mUid);
                }
                break;
            case 10: // decoder too weak
                showDecodeWeakDialog();
                break;

        }
    }


}
