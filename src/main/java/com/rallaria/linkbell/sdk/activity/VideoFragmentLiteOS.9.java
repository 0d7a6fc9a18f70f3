package com.rallaria.linkbell.sdk.activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECGetLampStateCommand;
import com.rallaria.easycamsdk.ECGetLedFillLightSettingCommand;
import com.rallaria.easycamsdk.ECLedFillLightParam;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECSetLedFillLightSettingCommand;
import com.rallaria.easycamsdk.ECSetOpenLampParam;
import com.rallaria.easycamsdk.ECSetPtzCommand;
import com.rallaria.easycamsdk.ECSetPtzParam;
import com.rallaria.easycamsdk.ECStartPlaySirenCommand;
import com.rallaria.easycamsdk.ECStartPlaySirenParam;
import com.rallaria.easycamsdk.ECStopPlaySirenCommand;
import com.rallaria.easycamsdk.ECStopPlaySirenParam;
import com.rallaria.easycamsdk.ECTalkControlCommand;
import com.rallaria.easycamsdk.ECTalkControlParam;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.EsForceIFrameCommand;
import com.rallaria.easycamsdk.EsForceIFrameParam;
import com.rallaria.easycamsdk.IVPRect;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.fragment.DevicePtzControlFragment;
import com.rallaria.linkbell.sdk.fragment.VideoControlOneFragment;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.CircleProgressView;
import com.rallaria.linkbell.sdk.util.SnapshotTask;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This fragment shows a live camera stream and sends talk, siren, lamp, LED and PTZ commands over
 * the session in mHandle.
 */
public class VideoFragmentLiteOS extends Fragment implements VideoControlOneFragment.OnClickListener, DevicePtzControlFragment.DevicePtzControlListener{

    private Button mBtnSnap;
    private Button mBtnSnapLand;
    private Button mBtnTalk;
    private Button mBtnTalkLand;
    private int mDevType;
    private CircleProgressView mLandTalkCircleProgressView;
    private RelativeLayout mLoadingLayout;
    private ProgressDialog mProgressDialog;
    private Button mRefreshButton;
    private SetLampStateListener mSetLampStateListener;
    private Toast mSnapShotToast;
    private CircleProgressView mTalkCircleProgressView;
    private boolean isVthreeDevice;
    private int mStreamType;
    /**
     * This is -1 once a logout has finished.
     */
    private int mHandle;
    private boolean mIsTerminating;
    private boolean mNeedFinish;
    private boolean mIsMicrophoneMute;
    /**
     * mVideoFrameQueue and mAudioFrameQueue signal a full queue by throwing IllegalStateException
     * on add.
     */
    private IECVideoFrameQueue mVideoFrameQueue;
    private IECAudioFrameQueue mAudioFrameQueue;
    private VideoCachGopFrameQueue mGopCachFrameQueue;
    private int mlampState;
    private int mAlertState;
    private int mLedValue;
    private MyHandler mHandler;


    private class EasyCamPeerConnector extends ECPeerConnector {

        /**
         * 30000 ms is 30 s.
         */
        final static int CONNECT_TIMEOUT = 30000; // in millisecond

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            return super.start(7, uid, password, BroastAddr.getAddr(getActivity()), CONNECT_TIMEOUT, 1, 1);
        }

        @Override
        protected
        void onPreparedConnection(int mDevType, String peerId) {

        }

        @Override
        protected void onConnectResult(int mSessionID, String strEid, int notificationToken, int mIsCharging, int mbatPercent, int mResult) {
            // A result of 0 means success, but it is dropped if the fragment is detached. Failures
            // go to onConnectFail even when detached.
            if (mResult == 0) {
                if (getActivity() != null) {
                    toDoSuccess(strEid, notificationToken, mIsCharging, mbatPercent);
                }
            }
            else {
                onConnectFail(mResult, strEid);
            }
        }

        @Override
        protected void onConnectCancelled(String peerId, boolean isUnexpected) {
            // A cancel that was expected closes the activity. An unexpected one is reported as
            // connect failure -6.
            if (!isUnexpected) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
            else {
                onConnectFail(-6, peerId);
            }
        }
    }

    /** Logs out from the camera in the background */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        final private int mLocalHandle;
        private int mType = 0;

        private ECTerminateTask(int localHandle) {
            // The handle is captured here, so the session logged out is the one current at
            // creation, even if mHandle changes before the task runs.
            mLocalHandle = localHandle;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background logout starts. The flag stays true until
            // onPostExecute.
            mIsTerminating = true;
            mRefreshButton.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Integer... params) {
            int ret;
            // The caller must pass a type, or params[0] throws. 0 finishes the activity, 1 hides
            // loading and refresh, 2 hides loading and shows refresh unless mNeedFinish is set.
            mType = params[0];

            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);

			/* mHandle will be set to -1 at onPostExecute() */

            // Station device types log out through the station API
            if (mDevType >= 768 && mDevType <= 773) {
                ret = EasyCamApi.getInstance().logoutStation(mLocalHandle);
            }
            else {
                ret = EasyCamApi.getInstance().logOut(mLocalHandle);
            }
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // The handle is cleared only after logout returns, and this runs on the UI thread.
            mHandle = -1;
            if (getActivity() != null && mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            mIsTerminating = false;
            if (mType == 0) {
                if (getActivity() != null) {
                    getActivity().finish();
                }

            }
            else if (mType == 1) {
                mLoadingLayout.setVisibility(View.GONE);
                mRefreshButton.setVisibility(View.GONE);
            }
            else if (mType == 2) {
                mLoadingLayout.setVisibility(View.GONE);
                if (!mNeedFinish) {
                    mRefreshButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private class Snapshot extends SnapshotTask {
        /**
         * The NullPointerException in the declaration comes from the SnapshotTask constructor.
         */
        private Snapshot(Context context, String file, Bitmap bm) throws NullPointerException {
            super(context, file, bm);
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (getActivity() == null) {
                return;
            }

            // Cancels the previous toast so quick repeated snapshots don't queue several messages.
            if (mSnapShotToast != null) {
                mSnapShotToast.cancel();
            }

            if (result == 0) {
                mSnapShotToast = Toast.makeText(getActivity(), getActivity().getString(R.string.Snapshot_OK), Toast.LENGTH_SHORT);
                mSnapShotToast.show();
            }
            else {
                // A nonzero result is shown in brackets, for example "(3)".
                String msg = getActivity().getString(R.string.Snapshot_Fail) + "(" + result + ")";
                Log.e("LinkBell", "Snap fail:" + msg);

                mSnapShotToast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
                mSnapShotToast.show();
            }
            // Both snapshot buttons are deselected whatever the result.
            mBtnSnap.setSelected(false);
            mBtnSnapLand.setSelected(false);
        }
    }

    private class TalkOnOffControlCommand extends ECTalkControlCommand {
        TalkOnOffControlCommand(int handle, ECTalkControlParam initialParam) {
            super(handle, initialParam);
        }

        @Override
        protected void onCommandSuccess(ECTalkControlCommand sender, ECTalkControlParam mParam) {
            Log.d("LinkBell", "Talk on off success, enalbe:" + mParam.getIsEnable());
            if (mParam.ismIsClose()) {
                onMicEnabled(true, false);
            }else {
                // Mute is the inverse of the state the device confirmed. The portrait and
                // landscape controls are always updated together.
                mIsMicrophoneMute = !mParam.getIsEnable();
                mBtnTalk.setEnabled(true);
                mBtnTalkLand.setEnabled(true);
                mTalkCircleProgressView.setVisibility(View.INVISIBLE);
                mLandTalkCircleProgressView.setVisibility(View.INVISIBLE);
                // An open talk result of 1 or -1 keeps the requested state. Any other value
                // reverts both buttons and reports the talk channel as busy.
                if (mParam.getOpenTalkResult() == 1 || mParam.getOpenTalkResult() == -1){
                    if (getActivity() != null) {
                        mBtnTalk.setSelected(mParam.getIsEnable());
                        mBtnTalkLand.setSelected(mParam.getIsEnable());
                    }
                } else {
                    if (getActivity() != null) {
                        mBtnTalk.setSelected(!mParam.getIsEnable());
                        mBtnTalkLand.setSelected(!mParam.getIsEnable());
                        ActivtyUtil.openToast(getContext(), getString(R.string.talk_is_busy));
                    }
                }
            }

        }

        @Override
        protected void onCommandFail(int errorCode, ECTalkControlParam mParam) {
            if (getActivity() != null) {
                if (mParam.ismIsClose()) {
                    onMicEnabled(true, false);
                }else {
                    mTalkCircleProgressView.setVisibility(View.INVISIBLE);
                    mLandTalkCircleProgressView.setVisibility(View.INVISIBLE);
                    mBtnTalk.setEnabled(true);
                    mBtnTalkLand.setEnabled(true);
                    // On failure, both buttons are set back to the opposite of the state that was
                    // requested.
                    mBtnTalk.setSelected(!mParam.getIsEnable());
                    mBtnTalkLand.setSelected(!mParam.getIsEnable());
                    String msg =  getString(R.string.talk_do_failed) + "(" + errorCode + ")";
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /** Shows the elapsed recording time, updated once per second */
    private static class RecordingTimer extends TimerTask {
        private static Timer sTimer = null;
        private int recTime = 0;
        private TextView disp;
        private TextView dispLand;

        /**
         * One static timer serves every instance. A second call while it runs does nothing and
         * ignores the views it is given. After stop(), a new task starts counting from zero.
         */
        private static void schedule(TextView recTimeView, TextView recTimeViewLand) {
            if (sTimer == null) {
                sTimer = new Timer();
                sTimer.schedule(new RecordingTimer(recTimeView, recTimeViewLand), 0, 1000);
            }
        }

        public static void stop() {
            if (sTimer != null) {
                sTimer.cancel();
                sTimer = null;
            }
        }

        private RecordingTimer(TextView disp, TextView dispLand) {
            this.disp = disp;
            this.dispLand = dispLand;
        }

        @Override
        public void run() {
            // The time is formatted before recTime is incremented, so the first tick at delay 0
            // shows 00:00:00. For example, recTime 3725 gives 1 h, 2 min, 5 s, shown as "REC
            // 01:02:05".
            int hour = recTime/3600;
            int min =  recTime%3600/60;
            int sec = recTime%3600%60;

            final String time = String.format(Locale.getDefault(), "REC %02d:%02d:%02d", hour, min, sec);
            // run() is called on the Timer's own thread, so the text is posted to each view's UI
            // queue.
            disp.post(new Runnable() {
                @Override
                public void run() {
                    disp.setText(time);
                }
            });

            dispLand.post(new Runnable() {
                @Override
                public void run() {
                    dispLand.setText(time);
                }
            });

            recTime++;
        }
    }

    private class AVReceivedCallback implements EasyCamApi.EasyCamAVStreamCallback {
        private boolean isAddFrameError = false;
        private boolean isNeedShowDecodeWeakDialog = true;

        @Override
        public void receiveVideoStream(int localHandle,
                                       byte[] videoData, int videoLen, int streamPos, long timestamp,
                                       final int frameType, int width, int height, int frameRate,
                                       int audioType, int audioTimeInterval, IVPRect[] aIvpRect) {

            try {
                if (!isAddFrameError) {
                    mVideoFrameQueue.add(videoData, videoLen, streamPos, timestamp, frameType, width, height, frameRate, 0, audioType, audioTimeInterval, aIvpRect);
                }
                else {
                    // After the queue was full, frames are dropped until the next I frame
                    if (frameType == 1 /* I Frame */) {
                        isAddFrameError = false;
                        mVideoFrameQueue.add(videoData, videoLen, streamPos, timestamp, frameType, width, height, frameRate, 0, audioType, audioTimeInterval, aIvpRect);
                    }
                }

            } catch (IllegalStateException e) {
                // The handler gets message 10 at most once per callback instance, and only for a
                // V3 device on stream type 0. isAddFrameError is set for every overflow, so later
                // non-I frames are skipped.
                if (isNeedShowDecodeWeakDialog && isVthreeDevice && mStreamType == 0) {
                    isNeedShowDecodeWeakDialog = false;
                    mHandler.sendEmptyMessage(10);
                }
                isAddFrameError = true;
                Log.d("LinkBell", "video queue is full");
            } finally {
                try {
                    if (frameType == 1) {
                        mGopCachFrameQueue.clear();
                    }

                    mGopCachFrameQueue.add(videoData, videoLen, timestamp);
                } catch (IllegalStateException e) {
                    Log.d("LinkBell", "mGopCachFrameQueue  is full");
                    /* We don't need to do something. */
                }
            }


        }

        @Override
        public void receiveAudioStream(int localHandle, byte[] audioData, int audioLength, int streamPos, long timestamp) {
            try {
                // A full audio queue drops the frame without retry.
                mAudioFrameQueue.add(audioData, audioLength, streamPos, timestamp, 0);
            } catch (IllegalStateException e) {
                Log.d("LinkBell", "audio queue is full");
            }
        }

    }

    private class SetPtzCommand extends ECSetPtzCommand {

        public SetPtzCommand(int localHandle, ECSetPtzParam param) {
            super(localHandle, param);
        }

        @Override
        protected void onCommandSuccess(ECSetPtzCommand sender, ECSetPtzParam mParam) {
            super.onCommandSuccess(sender, mParam);
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);

            // The base failure handling runs first. The toast is shown only while attached.
            if (getActivity() != null) {
                ActivtyUtil.openToast(getActivity(), getString(R.string.doorbell_setting_set_param_fail));
            }
        }
    }

    private class EsStationFrame extends EsForceIFrameCommand {
        public EsStationFrame(int localHandle, EsForceIFrameParam param) {
            super(localHandle, param);
        }
    }

    private class EasyStopPlaySirenCommand extends ECStopPlaySirenCommand {
        public EasyStopPlaySirenCommand(int localHandle, ECStopPlaySirenParam initialParam) {
            super(localHandle, initialParam);
        }

        @Override
        protected void onCommandSuccess(ECStopPlaySirenCommand sender, ECStopPlaySirenParam mParam) {
            super.onCommandSuccess(sender, mParam);
            if (mSetLampStateListener != null) {
                mSetLampStateListener.setAlertListener(0);
            }
            // Unlike the failure path, this updates the listener and the state even when the
            // fragment is detached.
            mAlertState = 0;

        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            if (getActivity() != null) {
                if (mSetLampStateListener != null) {
                    mSetLampStateListener.setAlertListener(-1);
                }
                ActivtyUtil.openToast(getActivity(), getString(R.string.doorbell_setting_set_param_fail));
            }
        }
    }

    private class EasyCamStartPlaySirenCommand extends ECStartPlaySirenCommand {

        public EasyCamStartPlaySirenCommand(int localHandle, ECStartPlaySirenParam initialParam) {
            super(localHandle, initialParam);
        }

        @Override
        protected void onCommandSuccess(ECStartPlaySirenCommand sender, ECStartPlaySirenParam mParam) {
            super.onCommandSuccess(sender, mParam);
            // mAlertState is 1 while the siren is playing and 0 after a successful stop. The
            // listener gets the siren type on start, 0 on stop, and -1 on a failure.
            mAlertState = 1;
            if (mSetLampStateListener != null) {
                mSetLampStateListener.setAlertListener(mParam.getSirenType());
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            if (getActivity() != null) {
                if (mSetLampStateListener != null) {
                    mSetLampStateListener.setAlertListener(-1);
                }
                ActivtyUtil.openToast(getActivity(), getString(R.string.doorbell_setting_set_param_fail));
            }
        }
    }

    private class EasyCamGetLedLightSettingCommand extends ECGetLedFillLightSettingCommand {

        public EasyCamGetLedLightSettingCommand(int localHandle, ECLedFillLightParam initialParam) {
            super(localHandle, initialParam);
        }

        @Override
        protected void onCommandSuccess(ECGetLedFillLightSettingCommand sender, ECLedFillLightParam mParam) {
            if(getActivity() != null) {
                Log.e("LampDebug","get lamp value" + mParam.getmIntensity());
                // The intensity is stored only while the fragment is attached.
                mLedValue = mParam.getmIntensity();
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "GetLEDFillLightSetting onCommandFail, errorCode:" + errorCode);
        }
    }

    private class EasyCamSetLedFillLightSettingCommand extends ECSetLedFillLightSettingCommand {

        public EasyCamSetLedFillLightSettingCommand(int localHandle, ECLedFillLightParam initialParam) {
            super(localHandle, initialParam);
        }

        @Override
        protected void onCommandSuccess(ECSetLedFillLightSettingCommand sender, ECLedFillLightParam mParam) {
            // Success stores the intensity and reports it. Failure reports -1 instead.
            mLedValue = mParam.getmIntensity();
            if (mSetLampStateListener != null) {
                mSetLampStateListener.setLedValueListener(mParam.getmIntensity());
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (getActivity() != null) {
                if (mSetLampStateListener != null) {
                    // -1 tells the listener the LED change failed.
                    mSetLampStateListener.setLedValueListener(-1);
                }
                ActivtyUtil.openToast(getActivity(), getString(R.string.doorbell_setting_set_param_fail));
            }
        }
    }

    /** Reads the lamp state, then requests the LED fill light setting */
    private class EasyCamGetLampStateCommand extends ECGetLampStateCommand {

        public EasyCamGetLampStateCommand(int localHandle, ECSetOpenLampParam initialParam) {
            super(localHandle, initialParam);
        }

        @Override
        protected void onCommandSuccess(ECGetLampStateCommand sender, ECSetOpenLampParam mParam) {
            super.onCommandSuccess(sender, mParam);
            // The lamp state is stored even if the fragment is detached. Only the chained LED
            // request needs it attached.
            mlampState = mParam.getmLampState();
            if (getActivity() != null) {
                // Uses the mHandle field as it is at this moment, not the handle this command was
                // created with, and only while the fragment is attached.
                EasyCamGetLedLightSettingCommand easyCamGetLedLightSettingCommand = new EasyCamGetLedLightSettingCommand(mHandle, new ECLedFillLightParam());
                ECCommander.getInstance().send(easyCamGetLedLightSettingCommand);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
        }
    }

}
