package com.rallaria.linkbell.sdk.activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.fragment.app.Fragment;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoGetCommand;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECDevInfoSetCommand;
import com.rallaria.easycamsdk.ECFactoryDataParam;
import com.rallaria.easycamsdk.ECFactoryDataSetCommand;
import com.rallaria.easycamsdk.ECGetLampStateCommand;
import com.rallaria.easycamsdk.ECLedFillLightParam;
import com.rallaria.easycamsdk.ECPIRInfoParam;
import com.rallaria.easycamsdk.ECSetOpenLampParam;
import com.rallaria.easycamsdk.ECVthreeChangeStreamCommand;
import com.rallaria.easycamsdk.ECVthreeChangeStreamParam;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.ESVthreeChangeStreamCommand;
import com.rallaria.easycamsdk.EsForceIFrameCommand;
import com.rallaria.easycamsdk.EsForceIFrameParam;
import com.rallaria.easycamsdk.IVPRect;
import com.rallaria.easyrecord.EasyRecord;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.decoder.H264Decoder;
import com.rallaria.linkbell.sdk.fragment.DevicePtzControlFragment;
import com.rallaria.linkbell.sdk.fragment.VideoControlOneFragment;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.ECVideoFrameQueue;
import com.rallaria.linkbell.sdk.widget.BatteryView;
import com.rallaria.linkbell.sdk.widget.StreamView;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class VideoFragmentLiteOS extends Fragment implements VideoControlOneFragment.OnClickListener, DevicePtzControlFragment.DevicePtzControlListener {

    private String mUid;
    private ByteBuffer mH264ByteBuffer;
    private ByteBuffer mRGBByteBuffer;
    private H264Decoder mH264Decoder;
    private StreamView mStreamViewer;
    private LinearLayout mLayoutOpenLock;
    private LinearLayout mLayoutOpenLockLand1;
    private BatteryView mBatteryView;
    private int mDevType;
    private int mVideoFrameRate;
    private int mVideoWidth;
    private int mVideoHeight;
    private int mVideoPayloadType;
    private boolean isVthreeDevice;
    private String mStationMac;
    private int mIsCharging;
    private int mbatPercent;
    private boolean isShowV3OpenLampLayot;
    private int mWifiQuality;
    private OnFragmentInteractionListener mListener;

    private ProgressDialog mProgressDialog;
    private Button mBtnFWUpgrade;
    private Button mBtnTFInfo;
    private int mVersionCode;
    private int mTFCardFreeMB;
    private int mTFCardTotalMB;

    private MyHandler mHandler;
    private int mHandle;
    private int mReceivedStreamSize;
    private int mVideoFps;
    private EasyRecord mMP4Recorder;
    private boolean mIsRecording;
    private final Object mMP4RecorderSyncObj = new Object();

    private IECVideoFrameQueue mVideoFrameQueue;
    private IECAudioFrameQueue mAudioFrameQueue;
    private LinearLayout mOpenLampLayout;

    public interface OnFragmentInteractionListener {
        void onVideoFragmentInteraction(int type, Object object);
    }

    /**
     * Messages hold the fragment only weakly, so a detached fragment can be collected. Messages
     * that arrive after that are dropped.
     */
    private static class MyHandler extends Handler {
        private WeakReference<VideoFragmentLiteOS> reference;

        MyHandler(VideoFragmentLiteOS fragment) {
            reference = new WeakReference<VideoFragmentLiteOS>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoFragmentLiteOS fragment = reference.get();
            if (fragment != null) {
                fragment.handleMsg(msg);
            }
        }
    }

    private class IECVideoFrameQueue extends ECVideoFrameQueue {
        private boolean mNeedWaitIDR = true;
        private boolean mGetVideoPayloadType;
        private boolean mHasThumbnailSaved = false;

        IECVideoFrameQueue(int initialCapacity) {
            super(initialCapacity);
        }

        @Override
        protected boolean onTake(byte[] byArray, int byteCount, int payloadType, long timeStamp, int frameIdx,
                                 int imageWidth, int imageHeight, int imageVersion, int notificationType,
                                 int notificationCode, int fillLightState, IVPRect[] vpRects) {
            // Stream parameters are captured from the first frame only. The frame rate is set to
            // 15 whatever the stream carries, and the first frame's size becomes the baseline for
            // the size checks below.
            if (!mGetVideoPayloadType) {
                mGetVideoPayloadType = true;
                mVideoPayloadType = payloadType;
                mVideoFrameRate = 15;
                mVideoWidth = imageWidth;
                mVideoHeight = imageHeight;
            }

            // Low 16 bits carry the Wi-Fi signal quality
            if (imageVersion != 0) {
                // Message 6 is posted only when the quality value changes. Repeated equal values
                // post nothing, and an imageVersion of 0 leaves the last value in place.
                if (mWifiQuality != (imageVersion & 0xFFFF)) {
                    mWifiQuality = imageVersion & 0xFFFF;
                    mHandler.sendEmptyMessage(6);
                }
            }

            // These counters include frames that are dropped while waiting for the IDR frame.
            mReceivedStreamSize += byteCount;
            mVideoFps++;

            // Frames are dropped until the first one with frameIdx 1 arrives. Returning true still
            // consumes them from the queue. For example, frames 5, 6, 1, 2 decode from the third
            // one on. The flag is never set back, so this wait happens only once per queue
            // instance.
            if (mNeedWaitIDR) {
                if (frameIdx != 1) {
                    Log.d("LinkBell", "Wait IDR frame");
                    return true;
                }
                mNeedWaitIDR = false;
            }
            ((Buffer) mH264ByteBuffer).rewind();
            mH264ByteBuffer.put(byArray, 0, byteCount);


            if (mStreamViewer.isSurfaceReady()) {
                if (mStreamViewer.isHWDecoderSupported()) {
                    // If hardware decoding fails, the viewer is switched to software decoding. The
                    // next test is a separate if, not an else, so it re-reads the decoder choice
                    // after a possible switch.
                    if (!mStreamViewer.hardDecodeImage(byArray, byteCount, imageWidth, imageHeight)) {
                        Log.w("LinkBell", "Change to software decoder");
                        mStreamViewer.setForceSoftwareDecode(true);
                    }
                }
                if (!mStreamViewer.isHWDecoderSupported()) {
                    if (mVideoWidth != imageWidth || mVideoHeight != imageHeight) {
                        if (null != mH264Decoder)
                            mH264Decoder = null;
                        mH264Decoder = new H264Decoder(1);
                    }

                    mH264Decoder.consumeNalUnitsFromDirectBuffer(mH264ByteBuffer, byteCount, timeStamp);
                    int width = mH264Decoder.getWidth();
                    int height = mH264Decoder.getHeight();

                    // The RGB buffer is resized only when the decoded size changes or no buffer
                    // exists yet. A negative output size makes onTake return false before the
                    // recorder write below, so that frame is not recorded.
                    if (mRGBByteBuffer == null || width != mVideoWidth || height != mVideoHeight) {
                        mVideoWidth = width;
                        mVideoHeight = height;
                        if (mRGBByteBuffer != null)
                            mRGBByteBuffer = null;
                        if (mH264Decoder.getOutputByteSize() < 0) {
                            Log.e("tanyi","h264 get outputByte size error");
                            return false;
                        }
                        mRGBByteBuffer = ByteBuffer.allocateDirect(mH264Decoder.getOutputByteSize());
                    }


                    ((Buffer) mRGBByteBuffer).rewind();
                    mH264Decoder.decodeFrameToDirectBuffer(mRGBByteBuffer);
                    mStreamViewer.drawImage(mRGBByteBuffer, width, height, vpRects
                            , fillLightState, imageWidth, imageHeight);

                    // The delayed message 5 goes out once per queue instance, 1000 ms after the
                    // first software-decoded frame. The hardware path never sends it.
                    if (mHasThumbnailSaved == false) {
                        mHandler.sendEmptyMessageDelayed(5, 1000L);
                        mHasThumbnailSaved = true;
                    }
                }
            }

            // Recorder access goes through the sync object so it cannot be swapped out mid-write.
            // Frames are written whether or not they were shown, but only after the IDR wait has
            // passed.
            synchronized (mMP4RecorderSyncObj) {
                if (mMP4Recorder != null && mIsRecording) {
                    mMP4Recorder.writeVideoData(mH264ByteBuffer, byteCount, timeStamp);
                }
            }
            return true;
        }
    }

    private class EsStationFrame extends
            EsForceIFrameCommand {
        public EsStationFrame(int handle,
                              EsForceIFrameParam esForceIFrameParam) {
            super(handle, esForceIFrameParam);
        }
    }

    private class EsVthreeChangeStreamCommand extends
            ESVthreeChangeStreamCommand {
        public EsVthreeChangeStreamCommand(int handle,
                                           ECVthreeChangeStreamParam ecVthreeChangeStreamParam) {
            super(handle, ecVthreeChangeStreamParam);
        }

        @Override
        protected void onCommandSuccess(
                ESVthreeChangeStreamCommand command,
                ECVthreeChangeStreamParam param) {
            // After a V3 stream change, a forced I-frame is requested before the change is
            // reported. MyECVthreeChangeStreamCommand does not do this.
            super.onCommandSuccess(command, param);
            EsStationFrame esStationFrame = new EsStationFrame(
                    mHandle, new EsForceIFrameParam());
            ECCommander.getInstance().send(esStationFrame);
            toChangeStreamSucces(param);
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            // The callback may arrive after the fragment has left its activity. getString throws
            // when the fragment is detached, so the UI work is skipped in that case.
            if (getActivity() != null) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                ActivtyUtil.openToast(getActivity(),
                        getString(R.string.video_model_failed));
            }
        }
    }

    private class MyECVthreeChangeStreamCommand extends
            ECVthreeChangeStreamCommand {
        public MyECVthreeChangeStreamCommand(int handle,
                                             ECVthreeChangeStreamParam ecVthreeChangeStreamParam) {
            super(handle, ecVthreeChangeStreamParam);
        }

        @Override
        protected void onCommandSuccess(
                ECVthreeChangeStreamCommand command,
                ECVthreeChangeStreamParam param) {
            super.onCommandSuccess(command, param);
            toChangeStreamSucces(param);
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            if (getActivity() != null) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                ActivtyUtil.openToast(getActivity(),
                        getString(R.string.video_model_failed));
            }
        }
    }

    /**
     * Drains the audio queue until interrupted. The flag is cleared when run starts, so setting it
     * before start has no effect.
     */
    private class AudioQueueProcess extends Thread {

        boolean interrupt;

        AudioQueueProcess(String name) {
            super(name);
        }

        @Override
        public void run() {

            interrupt = false;

            while (!interrupt && !this.isInterrupted()) {
                try {
                    mAudioFrameQueue.take();
                } catch (InterruptedException e) {
                    break;
                }
            }

        }
    }

    private class VideoQueueProcess extends Thread {

        boolean interrupt;

        VideoQueueProcess(String name) {
            super(name);
        }

        @Override
        public void run() {

            interrupt = false;

            while (!interrupt && !this.isInterrupted()) {
                try {
                    // Frames are taken only while the surface is ready. Until then they stay in
                    // the queue.
                    if (mStreamViewer != null) {
                        if (mStreamViewer.isSurfaceReady()) {
                            mVideoFrameQueue.take();
                        }
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }

        }
    }

    /**
     * Both the result and any failure of a device info set are ignored.
     */
    private class DevInfoSetCommand extends ECDevInfoSetCommand {

        DevInfoSetCommand(int handle, ECDevInfoParam ecDevPropParam) {
            super(handle, ecDevPropParam);
        }

        @Override
        protected void onCommandFail(int errorCode) {

        }

        @Override
        protected void onCommandSuccess(ECDevInfoSetCommand command, ECDevInfoParam param) {
        }
    }

    private class DoorbellPressedBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != getActivity()) {
                // The toast text depends on the configured OEM vendor.
                if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ZJT)) {
                    ActivtyUtil.openToast(getActivity(), getString(R.string.SomeBodyPressedTheDoorBellZjt));
                } else {
                    ActivtyUtil.openToast(getActivity(), getString(R.string.SomeBodyPressedTheDoorBell));
                }

            }

        }
    }

    private class EasyCamDevInfoGetCommand extends ECDevInfoGetCommand {

        EasyCamDevInfoGetCommand(int handle,
                                 ECDevInfoParam ecDevPropParam) {
            super(handle, ecDevPropParam);
        }

        @Override
        protected void onCommandSuccess(
                ECDevInfoGetCommand command, ECDevInfoParam param) {

            Log.d("LinkBell",
                    "ECDevInfoGetCommand onCommandSuccess"
                            + ", fwVer:" + param.getFWVerCode());
            // A capability block marks the device as V3. The flag is only ever set here, never
            // cleared.
            if (param.getCapability() != null) {
                // Only V3 devices report a capability block
                isVthreeDevice = true;
                Log.d("tanyi", "param.getCapability() : " + param.getCapability().getPlatform() + "---" + param.getCapability().getDevType());
            }
            if (null != mListener) {
                // The listener is told only for device types outside 768 to 773 inclusive.
                if (mDevType < 768 || mDevType > 773) {
                    mListener.onVideoFragmentInteraction(0, param);
                }
            }
            mBatteryView.setVisibility(View.VISIBLE);
            // A getSupportCW2015 value of 1 passes 1 as the third argument; any other value passes
            // 0.
            if (param.getSupportCW2015() == 1) {
                mBatteryView.setBatteryPercent(mIsCharging == 1, mbatPercent, 1);
            } else {
                mBatteryView.setBatteryPercent(mIsCharging == 1, mbatPercent, 0);
            }
            mVersionCode = param.getFWVerCode();
            mTFCardFreeMB = param.getSdFreeMB();
            mTFCardTotalMB = param.getSdTotalMB();
            mBtnFWUpgrade.setEnabled(true);
            mBtnTFInfo.setEnabled(true);
            // The lock layouts are shown for model names M6ProL and D1. Nothing here hides them
            // again.
            if (param.getModelName().equals("M6ProL") || param.getModelName().equals("D1")) {
                mLayoutOpenLock.setVisibility(View.VISIBLE);
                mLayoutOpenLockLand1.setVisibility(View.VISIBLE);
            }
            // The lamp layout is shown at once only in portrait. The flag keeps the decision for
            // later. The lamp state query then chains into the LED fill light query.
            if (param.getCapability() != null && param.getCapability().getLedType() == 1) {
                isShowV3OpenLampLayot = true;
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mOpenLampLayout.setVisibility(View.VISIBLE);
                }
                EasyCamGetLampStateCommand easyCamGetLampStateCommand = new EasyCamGetLampStateCommand(
                        mHandle, new ECSetOpenLampParam());
                ECCommander.getInstance().send(easyCamGetLampStateCommand);
            }

            if (param.getSdCardFormatErr() == 1) {
                // SD format errors can be ignored per device. The preference is keyed by mUid in
                // the file "isIgnoreSd".
                final SharedPreferences sharedata = getActivity().getSharedPreferences("isIgnoreSd", 0);
                boolean isIgnore = sharedata.getBoolean(mUid, false);
                if (!isIgnore) {
                    showSdCardTypeErrorDialog();
                }
            }

            Log.d("LinkBell", "Total:" + mTFCardTotalMB + ",Free:" + mTFCardFreeMB);
            if (AppConstants.isLanTestMode) {
                mHandler.sendEmptyMessage(8);
            }
            // PIR info is requested after every successful device info get.
            EasyCamGetPIRInfoCommand easyCamGetPIRInfoCommand = new EasyCamGetPIRInfoCommand(mHandle, new ECPIRInfoParam());
            ECCommander.getInstance().send(easyCamGetPIRInfoCommand);
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell",
                    "ECDevInfoGetCommand onCommandFail, errorCode:" + errorCode);
            // Even on failure, the battery is shown with the last known charge values and a third
            // argument of 0.
            if (getActivity() != null) {
                mBatteryView.setVisibility(View.VISIBLE);
                mBatteryView.setBatteryPercent(mIsCharging == 1, mbatPercent, 0);
            }
        }
    }

    private class EasyCamGetLampStateCommand extends ECGetLampStateCommand {

        public EasyCamGetLampStateCommand(int handle, ECSetOpenLampParam ecSetOpenLampParam) {
            super(handle, ecSetOpenLampParam);
        }

        @Override
        protected void onCommandSuccess(ECGetLampStateCommand command, ECSetOpenLampParam param) {
            super.onCommandSuccess(command, param);
            // The lamp state is stored even when detached. The LED follow-up runs only while
            // attached.
            mlampState = param.getmLampState();
            if (getActivity() != null) {
                EasyCamGetLedLightSettingCommand easyCamGetLedLightSettingCommand = new EasyCamGetLedLightSettingCommand(
                        mHandle, new ECLedFillLightParam());
                ECCommander.getInstance().send(easyCamGetLedLightSettingCommand);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
        }
    }

    /**
     * Sends factory data through the set command. A result of 0 shows a success toast; any other
     * result shows an alert with that code.
     */
    private class EasyCamFactoryDataGetCommand extends ECFactoryDataSetCommand {

        EasyCamFactoryDataGetCommand(int handle,
                                     ECFactoryDataParam ecFactoryDataParam) {
            super(handle, ecFactoryDataParam);
        }

        @Override
        protected void onCommandSuccess(ECFactoryDataSetCommand command, ECFactoryDataParam param) {
            Log.d("LinkBell",
                    "ECFactoryDataSetCommand onCommandSuccess");
            if (getActivity() != null) {
                mProgressDialog.dismiss();
                if (param.getResult() == 0) {
                    ActivtyUtil.openToast(getContext(), "UID烧录成功");
                } else {
                    ActivtyUtil.showAlert(getContext(), "烧录失败", "UID烧录失败，错误码:" + param.getResult(), "OK");
                }

            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell",
                    "ECFactoryDataSetCommand onCommandFail, errorCode:" + errorCode);
            if (getActivity() != null) {
                mProgressDialog.dismiss();
                ActivtyUtil.showAlert(getContext(), "烧录失败", "UID烧录失败，错误码:" + errorCode, "OK");
            }
        }
    }

    private class StationPeerConnector extends ESPeerConnector {

        /**
         * Passed to ESPeerConnector.start as the connect timeout.
         */
        static final int CONNECT_TIMEOUT = 30000;

        /**
         * mStationMac must be set before start, as it is passed to the connector.
         */
        public int start(String uid, String peerPwd) {
            Log.d("LinkBell", "Start station connect to peer:" + uid);
            return super.start(7, uid, mStationMac, peerPwd, CONNECT_TIMEOUT, 1, 1);
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent,
                                       int errCode) {

            Log.d("LinkBell", "station connect success" + errCode);
            // mHandle must be stored before the I-frame request below is built, because that
            // request and every later command are addressed with it.
            if (0 == errCode) {
                mHandle = handle;
                EsStationFrame esStationFrame = new EsStationFrame(mHandle, new EsForceIFrameParam());
                ECCommander.getInstance().send(esStationFrame);
                toDoSuccess(uid, notificationToken, isCharging, batPercent);
            } else {
                Log.d("LinkBell", "station errorCode:" + errCode);
                onConnectFail(errCode, uid);
            }

        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {

        }

        @Override
        protected void onConnectCancelled(String uid, boolean cancelByUser) {
            // A cancellation not made by the user finishes the host activity. A user cancel is
            // reported as failure code -6.
            if (!cancelByUser) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            } else {
                onConnectFail(-6, uid);
            }

        }

    }
}
