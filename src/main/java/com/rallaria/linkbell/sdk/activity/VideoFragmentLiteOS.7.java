package com.rallaria.linkbell.sdk.activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.rallaria.audio_process.Apm;
import com.rallaria.easycamsdk.AACDecoder;
import com.rallaria.easycamsdk.ECVthreeChangeStreamParam;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easyrecord.EasyRecord;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.fragment.DevicePtzControlFragment;
import com.rallaria.linkbell.sdk.fragment.VideoControlOneFragment;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.ECAudioFrameQueue;
import com.rallaria.linkbell.sdk.util.ECGopVideoCachFrameQueue;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.StreamView;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Live-view fragment for one device: shows the stream, plays and echo-references its 16 kHz audio,
 * and feeds audio and cached video into an MP4 recorder while recording is on.
 */
public class VideoFragmentLiteOS extends Fragment implements VideoControlOneFragment.OnClickListener, DevicePtzControlFragment.DevicePtzControlListener {
    String deviceName;
    private AVReceivedCallback mAVReceivedCallback;
    private Apm mApm;       //降噪用
    private int mAudioPayloadType;
    private ImageView mBtnAudio;
    private Button mBtnAudioLand;
    private Button mBtnAudioYieye;
    private Button mBtnBurnUid;
    private Button mBtnHuman;
    private Button mBtnHumanLand;
    private Button mBtnOpenLock1;
    private Button mBtnOpenLock1Land;
    private Button mBtnOpenLock2;
    private Button mBtnOpenLock2Land;
    private Button mBtnRecord;
    private Button mBtnRecordLand;
    private Button mBtnSleepNow;
    private Button mBtnSnap;
    private Button mBtnSnapLand;
    private Button mBtnTalk;
    private Button mBtnTalkLand;
    private int mDevType;
    private EasyCamApi mEasyCamApi;
    private ByteBuffer mGopCachBuffer;
    private RelativeLayout mLoadingLayout;
    private String mMsgToken;
    private ProgressDialog mProgressDialog;
    private Button mRefreshButton;
    private String mStationSn;
    private StreamView mStreamViewer;
    private TextView mTxVgaOne;

    private TextView mTxVgaOneLand;
    private TextView mTxVgaTwo;
    private TextView mTxVgaTwoLand;
    private String mUid;
    private LinearLayout mVgaLayout;
    private int mIsCharging;
    private int mbatPercent;
    private int mStreamType;
    private int mHandle;
    private int mNeedSubscribeMessage;
    private int mReceivedStreamSize;
    private EasyRecord mMP4Recorder;
    private boolean mIsRecording;
    private final Object mMP4RecorderSyncObj;
    private byte[] mAACBuf;
    private final Object mApmSyncObj;
    private boolean mIsPlaybackMute;
    private VideoCachGopFrameQueue mGopCachFrameQueue;
    private MyHandler mHandler;

    private void toDoSuccess(final String tempUid, final int tempToken, final int mIsCharging2, final int batPercent) {
        DevListDatabaseHelper dbHelper;
        this.mIsCharging = mIsCharging2;
        this.mbatPercent = batPercent;
        dbHelper = new DevListDatabaseHelper(getContext());
        // Columns are read by index: 8 is compared with the new token, 6 is the subscription flag
        // and 2 is the device name.
        Cursor cursor = dbHelper.query(mUid);
        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            int notification = cursor.getInt(8);
            int subscrip = cursor.getInt(6);
            deviceName = cursor.getString(2);
            cursor.close();
            // Subscribe again only when the stored token differs from the new one and the
            // subscription flag is set. mNeedSubscribeMessage is not cleared here, so a value set
            // earlier still counts.
            if(notification != tempToken && subscrip != 0){
                mNeedSubscribeMessage = 1;
            }
        }
        final ContentValues contentValue = new ContentValues();
        // The new token is stored only when the worker thread below runs and writes contentValue.
        contentValue.put("reserve2", tempToken);
        if(!AppConstants.isLanTestMode && mNeedSubscribeMessage != 0){
            // The worker thread fills in the notification flag, updates the row and closes
            // dbHelper itself. The rest of this method does not wait for it.
            new Thread(new Runnable() {
                public void run() {
                    // Any nonzero result counts as failure: the row gets notification 0 and
                    // message 9 carries errorCode -1.
                    if (EasyCamApi.getInstance().subscribeMessage(tempUid,AppConstants.getAppName(tempUid), AppConstants.getPushArg(tempUid), mMsgToken, deviceName, tempToken) != 0) {
                        contentValue.put("notification", 0);
                        Message msgToast = mHandler.obtainMessage();
                        msgToast.what = 9;
                        Bundle data = new Bundle();
                        data.putInt("errorCode", -1);
                        data.putString("mUid", tempUid);
                        msgToast.setData(data);
                        mHandler.sendMessage(msgToast);
                    } else {
                        contentValue.put("notification", 1);
                        contentValue.put("subscriptionTime", String.valueOf(System.currentTimeMillis()));
                        mNeedSubscribeMessage = 0;  //订阅成功
                    }
                    try{
                        dbHelper.update(contentValue, mUid);
                    }catch (Exception e){
                        e.printStackTrace();
                    }finally {
                        dbHelper.close();
                    }
                }
            }).start();
        }
        // Message 7 is sent whether or not a subscription was started or has finished.
        mHandler.sendEmptyMessage(7);

        mAVReceivedCallback=new AVReceivedCallback();
        if (mEasyCamApi != null) {
            mEasyCamApi.setAVStreamCallback(mAVReceivedCallback);
        }
        mStreamViewer.setVisibility(View.VISIBLE);
        mLoadingLayout.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.GONE);
        mRefreshButton.setVisibility(View.GONE);
        mBtnRecord.setEnabled(true);
        mBtnRecordLand.setEnabled(true);
        mBtnSnap.setEnabled(true);
        mBtnSnapLand.setEnabled(true);
        mBtnAudio.setEnabled(true);
        mBtnAudio.setSelected(true);
        mBtnAudioLand.setSelected(true);
        mBtnAudioYieye.setEnabled(true);
        mBtnAudioYieye.setSelected(true);
        mBtnSnapLand.setEnabled(true);
        mBtnTalk.setEnabled(true);
        mBtnTalkLand.setEnabled(true);
        mBtnBurnUid.setEnabled(true);
        mBtnSleepNow.setEnabled(true);
        mBtnHumanLand.setEnabled(true);
        mBtnHuman.setEnabled(true);
        mVgaLayout.setEnabled(true);
        mTxVgaTwo.setEnabled(true);
        mTxVgaTwoLand.setEnabled(true);
        if (mBtnOpenLock1 != null) {
            mBtnOpenLock1.setEnabled(true);
            mBtnOpenLock1Land.setEnabled(true);
        }
        if (mBtnOpenLock2 != null) {
            mBtnOpenLock2.setEnabled(true);
            mBtnOpenLock2Land.setEnabled(true);
        }
        // The YLT vendor build and the listed device types start with playback muted. The audio
        // buttons are deselected to match mIsPlaybackMute.
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
            mIsPlaybackMute = true;
            mBtnAudio.setSelected(false);
            mBtnAudioYieye.setSelected(false);
            mBtnAudioLand.setSelected(false);
        }else{
            if(mDevType == 0 || 11 == mDevType || 12 == mDevType
                    || 770 == mDevType || 771 == mDevType || 772 == mDevType
                    || 16 == mDevType || 17 == mDevType || 18 == mDevType
                    || 773 == mDevType){
                mIsPlaybackMute = true;
                mBtnAudio.setSelected(false);
                mBtnAudioYieye.setSelected(false);
                mBtnAudioLand.setSelected(false);
            }
        }
    }

    private String streamToString(InputStream input){
        try{
            ByteArrayOutputStream output = new ByteArrayOutputStream();	//建流，输出流

            byte[] buffer = new byte[1024];
            int len = 0;
            while((len = input.read(buffer)) != -1){
                output.write(buffer,0,len);
            }

            output.close();
            input.close();

            byte[] bts = output.toByteArray();	//拿到了字节数组
            String _str = new String(bts);		//将数组转成字符串
            return _str;

        }catch (Exception e) {
            // Any read or close error gives null rather than a partial string.
            return null;
        }
    }

    private void toChangeStreamSucces(ECVthreeChangeStreamParam param){
        if (getActivity() != null) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mStreamType = param.getmStreamType();
            // Stream type 1 puts HD in the first slot and smooth in the second. Any other value
            // swaps them.
            if (mStreamType == 1) {
                mTxVgaOne.setText(R.string.video_mode_hd);
                mTxVgaOneLand.setText(R.string.video_mode_hd);
                mTxVgaTwo.setText(R.string.video_mode_smooth);
                mTxVgaTwoLand.setText(R.string.video_mode_smooth);
            } else {
                mTxVgaOne.setText(R.string.video_mode_smooth);
                mTxVgaTwo.setText(R.string.video_mode_hd);
                mTxVgaOneLand.setText(R.string.video_mode_smooth);
                mTxVgaTwoLand.setText(R.string.video_mode_hd);
            }
            SharedPreferences spsSettings = getActivity().getSharedPreferences("StreamType", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = spsSettings.edit();

            // Types 768 to 773 store the chosen stream under mStationSn. All others store it under
            // mUid.
            if(mDevType >= 768 && mDevType <= 773){
                editor.putInt(mStationSn, mStreamType);
            }else {
                editor.putInt(mUid, mStreamType);
            }
            editor.apply();
        }
    }

    //解码能力不足的提示弹框
    private void showDecodeWeakDialog(){
        if (getActivity() != null) {
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
            builder.setMessage(R.string.phone_decode_weak_message);
            builder.setTitle(R.string.doorbell_main_self_start_check_alert_title);
            builder.setPositiveButton(R.string.btn_ok,
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming requests stream 1. Cancel keeps the current stream.
                            toSwitchVga(1);
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton(R.string.btn_cancel,
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
    }

    @Override
    public void VideoControlOnClick(View v, int id) {
    }

    private interface SetLampStateListener {
        void setAlertListener(int lampMode);

        void setLampListener(int lampMode);

        void setLedValueListener(int ledValue);
    }

    private class IECAudioFrameQueue extends ECAudioFrameQueue {
        private int mAudioTrackMinBufSize;
        private AudioTrack mAudioTrack;
        private final Object mAudioTrackSyncObj = new Object();
        private boolean mGetAudioPayloadType;
        private byte[] encPcmBuf = new byte[4096];
        private int encPcmBufLen = 0;
        private int aacEncFrameLen = 0;
        private final Object aacCodecSyncObj = new Object();
        private boolean aacCodecInited;
        private ByteBuffer mAACByteBuffer = ByteBuffer.allocateDirect(4096);

        IECAudioFrameQueue(int capacity) {
            super(capacity);
            // 4 and 2 are AudioFormat.CHANNEL_OUT_MONO and ENCODING_PCM_16BIT, matching the 16 kHz
            // mono PCM the queue delivers.
            this.mAudioTrackMinBufSize = AudioTrack.getMinBufferSize(16000, 4, 2);
            // Stream type 3 (STREAM_MUSIC) in streaming mode 1. The buffer is twice the minimum
            // size.
            this.mAudioTrack = new AudioTrack(3, 16000, 4, 2, this.mAudioTrackMinBufSize * 2, 1);
            this.mAudioTrack.play();

            // init returns the PCM byte count the encoder consumes per AAC frame. onTake cuts the
            // PCM into chunks of that length.
            this.aacEncFrameLen = AACDecoder.getInstance().init(16000, 1);
            aacCodecInited =  true;
        }

        /**
         * Each resource is torn down under the same lock onTake uses, so no write or encode runs
         * on a stopped track or a deinitialised codec.
         */
        void release() {
            synchronized (this.mAudioTrackSyncObj) {
                if (this.mAudioTrack != null) {
                    this.mAudioTrack.stop();
                    this.mAudioTrack.release();
                    this.mAudioTrack = null;
                }
            }
            synchronized (aacCodecSyncObj) {
                AACDecoder.getInstance().deinit();
                aacCodecInited = false;
            }
        }

        /**
         * 160 samples at 16 kHz is 10 ms, or 320 bytes of 16-bit PCM, which matches frame_size
         * below.
         */
        private final int AEC_FRAME_SIZE = 160;
        private byte[] mAudioBuf = new byte[4096];    // 存放多余的单声道PCM帧数据
        private int mAudioBufSize = 0;
        short[] aecTmpIn = new short[AEC_FRAME_SIZE];     // 回声消除用

        /**
         * Nothing is done while mHandle is negative. A chunk is appended only if the total stays
         * under 4096 bytes; otherwise the whole chunk is dropped.
         */
        private void processPCMAudioData(byte[] input, int inputLen, int sampleRate, int channels) {
            if (mHandle >= 0) {
                if (mAudioBufSize + inputLen < 4096) {
                    System.arraycopy(input, 0, mAudioBuf, mAudioBufSize, inputLen);
                    mAudioBufSize += inputLen;
                }
                int pos = 0;
                // 320字节，一个 10ms的帧
                int frame_size = 320;
                // Only whole 320-byte frames are consumed. For example, 700 buffered bytes give
                // two frames (640 bytes) and leave 60 bytes for the next call.
                for (int remain = mAudioBufSize; remain >= frame_size; remain -= frame_size) {
                    // When muted, frames are still consumed, but they are not played and not
                    // passed to echo cancellation.
                    if (!mIsPlaybackMute) {
                        synchronized (mAudioTrackSyncObj) {
                            if (mAudioTrack != null) {
                                mAudioTrack.write(mAudioBuf, pos, frame_size);
                            }
                        }

                        // aec处理
                        ByteBuffer output_buffer = ByteBuffer.wrap(mAudioBuf, pos, frame_size);
                        output_buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(aecTmpIn);
                        try {
                            synchronized(mApmSyncObj) {
                                if (mApm != null) {
                                    // The played frame is the far-end reference for echo
                                    // cancellation. Errors are swallowed so playback continues.
                                    mApm.ProcessRenderStream(aecTmpIn, 0);        // 回声参考信号
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    pos += frame_size;
                }

                // The unconsumed tail moves to the front so the next chunk appends after it.
                System.arraycopy(mAudioBuf, pos, mAudioBuf, 0, mAudioBufSize - pos);       // 剩余的PCM数据存放到缓存前
                mAudioBufSize -= pos;
            }
        }

        @Override
        protected boolean onTake(byte[] buf, int len, int payloadType, long timestamp, int cseq) {
            // Once the activity is finishing, frames are accepted and discarded.
            if ((getActivity() != null && getActivity().isFinishing())) {
                return true;
            }

            // Only the first frame's payload type is recorded.
            if (!mGetAudioPayloadType) {
                mGetAudioPayloadType = true;
                mAudioPayloadType = payloadType;

            }
            mReceivedStreamSize += len;

            processPCMAudioData(buf, len, 16000, 1);

            synchronized (mMP4RecorderSyncObj) {
                if (mMP4Recorder != null && mIsRecording && mAACBuf != null && getActivity() != null) {
                    // A chunk that would overflow the 4096-byte PCM buffer is dropped from the
                    // recording.
                    if (this.encPcmBufLen + len < encPcmBuf.length) {
                        System.arraycopy(buf, 0, encPcmBuf, this.encPcmBufLen, len);
                        this.encPcmBufLen += len;
                    }

                    // The encoder is fed exact aacEncFrameLen chunks. Any remainder is shifted to
                    // the front and waits for more data.
                    while (this.encPcmBufLen >= this.aacEncFrameLen) {
                        int outAACLen = 0;
                        synchronized(aacCodecSyncObj) {
                            // After release the codec is skipped, but the PCM is still consumed,
                            // so the loop ends.
                            if (aacCodecInited) {
                                outAACLen = AACDecoder.getInstance().encode(encPcmBuf, this.aacEncFrameLen, mAACBuf);
                            }
                        }
                        if (outAACLen > 0) {
                            // The direct buffer is rewound so each AAC frame is written from
                            // offset 0.
                            mAACByteBuffer.rewind();
                            mAACByteBuffer.put(mAACBuf, 0, outAACLen);
                            mMP4Recorder.writeAudioData(mAACByteBuffer, outAACLen, this.aacEncFrameLen);
                        }

                        this.encPcmBufLen -= this.aacEncFrameLen;
                        System.arraycopy(encPcmBuf, this.aacEncFrameLen, encPcmBuf, 0, this.encPcmBufLen);
                    }
                }
            }
            return true;
        }
    }

    private class VideoCachGopFrameQueue extends ECGopVideoCachFrameQueue {

        VideoCachGopFrameQueue(int capacity) {
            super(capacity);
        }

        @Override
        protected void onDrainTo(ArrayList<SparseArray<Object>> elems) {
            if (elems.size() > 0) {
                for (SparseArray<Object> sa: elems) {
                    byte[] buf = (byte[])sa.get(0);
                    int len = ((Integer) sa.get(1)).intValue();
                    long timestamp = ((Long) sa.get(2)).longValue();

                    // The shared buffer is rewound and overwritten for every frame. Its capacity
                    // must be at least len, or put throws BufferOverflowException.
                    mGopCachBuffer.rewind();
                    mGopCachBuffer.put(buf, 0, len);
                    synchronized (mMP4RecorderSyncObj) {
                        if (mMP4Recorder != null) {
                            mMP4Recorder.writeVideoData(mGopCachBuffer, len, timestamp);
                        }
                    }

                    // After being written to the recorder, each drained frame is added back to
                    // mGopCachFrameQueue, in the same order.
                    mGopCachFrameQueue.add(buf, len, timestamp);
                }
            } else {
                Log.e("VideoFragmentLiteOS", "SparseArray is null");
            }
        }

    }
}
