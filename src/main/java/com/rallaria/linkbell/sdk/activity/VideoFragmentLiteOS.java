package com.rallaria.linkbell.sdk.activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.rallaria.audio_process.Apm;
import com.rallaria.easycamsdk.ECPIRInfoParam;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easyrecord.EasyRecord;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.decoder.H264Decoder;
import com.rallaria.linkbell.sdk.fragment.DevicePtzControlFragment;
import com.rallaria.linkbell.sdk.fragment.VideoControlOneFragment;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.CircleProgressView;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.linkbell.sdk.widget.BatteryView;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;
import com.rallaria.linkbell.sdk.widget.StreamView;
import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Timer;

/**
 * Live view fragment for one device. It also takes control-panel clicks and PTZ requests through
 * the two listener interfaces it implements.
 */
public class VideoFragmentLiteOS extends Fragment implements VideoControlOneFragment.OnClickListener, DevicePtzControlFragment.DevicePtzControlListener {

  /**
   * Implemented by the host to hear about events from this fragment. nReason tells which event
   * happened, and object carries its data, if any.
   */
  public interface OnFragmentInteractionListener {
    public void onVideoFragmentInteraction(int nReason, Object object);
  }

  /**
   * Callbacks for lamp, alert and LED level changes. Each is handed the new integer value.
   */
  private interface SetLampStateListener {
    public void setLampListener(int lampState);

    public void setAlertListener(int alertState);

    public void setLedValueListener(int ledValue);
  }

  // Forwards messages to the fragment without keeping it alive
  private static class MyHandler extends Handler {
    private WeakReference<VideoFragmentLiteOS> reference;

    MyHandler(VideoFragmentLiteOS fragment) {
      reference = new WeakReference<>(fragment);
    }

    @Override
    public void handleMessage(Message message) {
      VideoFragmentLiteOS fragment = reference.get();
      // The fragment may already be collected. A message that arrives then has no effect.
      if (fragment != null) {
        fragment.handleMsg(message);
      }
    }
  }

  /**
   * Takes frames from mVideoFrameQueue on its own thread until stopped.
   */
  private class VideoQueueProcess extends Thread {
    /**
     * Set from another thread to stop the loop. It is read only between takes, so a thread blocked
     * in take() also needs interrupt() to end.
     */
    boolean interrupt;

    VideoQueueProcess(String name) {
      super(name);
    }

    @Override
    public void run() {
      // The flag is cleared when run begins, so a stop set before the thread starts is ignored.
      interrupt = false;
      while (!interrupt && !isInterrupted()) {
        try {
          // Frames are taken only once the viewer exists and its surface is ready. Until then the
          // loop re-checks at once without blocking, and frames stay queued.
          if (mStreamViewer != null && mStreamViewer.isSurfaceReady()) {
            mVideoFrameQueue.take();
          }
          continue;
        } catch (InterruptedException e) {
        }
        // Reached only from the catch. An interrupt while blocked in take() ends the thread, and
        // its interrupt status has already been cleared by then.
        break;
      }
    }
  }

  /**
   * Takes frames from mAudioFrameQueue on its own thread, and stops the same way as the video
   * loop.
   */
  private class AudioQueueProcess extends Thread {
    boolean interrupt;

    AudioQueueProcess(String name) {
      super(name);
    }

    @Override
    public void run() {
      interrupt = false;
      while (!interrupt && !isInterrupted()) {
        try {
          // Blocks until an audio frame is present. Here interrupt() is the only way out of the
          // wait.
          mAudioFrameQueue.take();
          continue;
        } catch (InterruptedException e) {
        }
        break;
      }
    }
  }

  private class DoorbellPressedBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The broadcast may arrive after the fragment is detached. getActivity() is then null and
      // getString would throw, so nothing is shown.
      if (getActivity() != null) {
        // Only the VENDOR_ZJT build gets its own wording for the doorbell toast.
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ZJT)) {
          ActivtyUtil.openToast(getActivity(), getString(R.string.SomeBodyPressedTheDoorBellZjt));
        } else {
          ActivtyUtil.openToast(getActivity(), getString(R.string.SomeBodyPressedTheDoorBell));
        }
      }
    }
  }


  private ImageView mOpenImage, mOpenAlert;
  private LinearLayout mOpenLampLayout;
  public static final int UPDATE_STATION_DEVICE_IMAGE = 1;


  private static final String ARG_DEVNAME = "DEV_NAME";
  private static final String ARG_ISVTHREEDEVICE = "VTHREEDEVICE";
  private static final String ARG_PRODUCTNAME = "PRODUCTNAME";
  private static final String ARG_MODELNAME = "MODELNAME";
  private static final String ARG_UID = "UID";
  private static final String ARG_USERNAME = "USERNAME";
  private static final String ARG_PASSEORD = "PASSWORD";
  private static final String ARG_MAC = "MAC";
  private static final String ARG_SN = "SN";
  private static final String ARG_DEVTYPE = "DEVTYPE";
  private static final String ARG_MSGTOKEN = "MSGTOKEN";
  private static final String ARG_LOCKID = "LOCKID";
  private static final String ARG_SUPPORTPTZ = "supportPtz";


  /**
   * These are Message.what codes for mHandler. Every value in this group must differ from the
   * others.
   */
  private static final int MSG_ID_UPDATE_OSD = 0;
  private static final int MSG_ID_START_MIC = 1;
  private static final int MSG_ID_RECONNECT = 2;
  private static final int MSG_ID_DOOR_UNLOCK_SUCCESS = 3;
  private static final int MSG_ID_DOOR_UNLOCK_FAIL = 4;
  private static final int MSG_ID_GET_THUMBNAIL = 5;
  private static final int MSG_ID_UPDATE_WIFI_QUALITY = 6;
  private static final int MSG_ID_START_GET_FW_VER = 7;
  private static final int MSG_ID_SYNC_TIME = 8;
  private static final int MSG_ID_UPDATE_SUBSCRIPTION_TIME = 9;
  private static final int MSG_ID_SHOW_PHONE_DECODE_WEAK = 10; //手机硬解能力弱提示

  /**
   * These codes say how a session ends. They must stay distinct from one another.
   */
  private static final int TERMINATE_TYPE_FINISH = 0;
  private static final int TERMINATE_TYPE_END_CALL = 1;
  private static final int TERMINATE_TYPE_FAIL = 2;
  private static final int TERMINATE_TYPE_DO_NOTHING = 3;
  private DevicePtzControlFragment mDevicePtzFragment;
  private VideoControlOneFragment mVideoControlFragment;
  String deviceName;

  private String mUid; //私有参数uid
  private String mModelName;//型号名称
  private String mProductName;//产品名称
  private boolean mPirIsOpen;
  private boolean isVthreeDevice;
  private ECPIRInfoParam mPirInfoParam;


  public static final int COMMAND_ID_SAVE_FW_VER = 0;


  private int dispMode;
  private int lastPointerCount;
  private float mLastX;
  private float mLastY;


  //==============================常量定义
  private final int LIVE_VIDEO_FRAME_BUF_SIZE;
  private final int LIVE_AUDIO_FRAME_BUF_SIZE;
  private final int PERMISION_RECORD_AUDIO;
  //===============================外部组件
  private String mDevName;
  private int mDevType;
  private String mStationMac;
  private String mStationSn;
  private int mVersionCode;
  private int mbatPercent;
  private int mIsCharging;
  private int mWifiQuality;
  private Toast mSnapShotToast;
  private String mUserName;
  private String mPassword;
  private String mMsgToken;
  private String mLockId;
  private int mStreamType;
  private File mRecordFile;
  private int mTFCardTotalMB;
  private int mTFCardFreeMB;
  private int mAudioPayloadType;
  private int mAudioSampleRate;
  private int mAudioChannelCount;
  private int mVideoPayloadType;
  private int mVideoFrameRate;
  private int mVideoWidth;
  private int mVideoHeight;
  private int mAiDetType;

  //==============================音视频解码，渲染
  private ByteBuffer mH264ByteBuffer;
  private ByteBuffer mRGBByteBuffer;
  private ByteBuffer mGopCachBuffer;
  private H264Decoder mH264Decoder;
  private IECVideoFrameQueue mVideoFrameQueue;
  private IECAudioFrameQueue mAudioFrameQueue;
  private VideoCachGopFrameQueue mGopCachFrameQueue;
  private VideoQueueProcess mVideoQueueProcess;
  private AudioQueueProcess mAudioQueueProcess;

  //==============================参数同步
  private int mHandle;
  private boolean mIsTerminating;
  private boolean mNeedFinish;
  private int mNeedSubscribeMessage;
  private boolean mIsForBurnUid;

  //==============================UI组件
  private LoadingDialog mLoadingDialog;
  private ProgressDialog mProgressDialog;

  private StreamView mStreamViewer;
  private RelativeLayout mPlayerContainer;
  private LinearLayout mPlayerControlLandScape;
  private LinearLayout mPlayerControlPortrait;

  private RelativeLayout mLayoutTitleBar; //顶部标题拦
  private RelativeLayout mLayoutVideoOsd;

  private LinearLayout mLayoutAudio;
  private LinearLayout mLayoutEndCall;
  private LinearLayout mLayoutAudioLand;
  private LinearLayout mLayoutEndCallLand;
  private RelativeLayout mLayoutTalkLand;
  private RelativeLayout mLayoutLandScapeTopOperationBar;

  //横屏布局
  private TextView mTxVgaOneLand;
  private TextView mTxVgaTwoLand;

  private LinearLayout mYieyeAudioLayout;
  private LinearLayout mLayoutDevNameBg;
  private LinearLayout mLLvgaLayoutLand;

  /*-----------视频参数相关------------------*/
  private int mReceivedStreamSize;
  private int mVideoFps = 0;


  //=================================录制
  private EasyRecord mMP4Recorder;
  private boolean mIsRecording;
  /**
   * Lock for mMP4Recorder. It is final so that every thread locks the same object.
   */
  private final Object mMP4RecorderSyncObj;

  //================================音频处理
  private boolean mIsAudioRecordThreadRun;
  private Thread mAudioRecordThread;
  private byte mAACBuf[];
  private Apm mApm;
  /**
   * Lock for mApm. It is final for the same reason as mMP4RecorderSyncObj.
   */
  private final Object mApmSyncObj;
  private boolean mIsPlaybackMute;
  private boolean mIsMicrophoneMute;

  /**
   * This is a blank final, like the frame buffer sizes and the lock objects, so every constructor
   * must assign it exactly once.
   */
  private final int MAX_VIDEO_FRAME_SIZE;
  private int mSequence;

  //img
  private FileCache mThumbnailCache;
  private BatteryView mBatteryView;
  private ImageView mIconWifiQuality;
  private ImageView mBtnAudio;
  private SoundPool sp;

  private TextView mTextBitrate;
  private TextView mTextFps;

  private Timer mOSDUpdateTimer;
  private int music;
  private OnFragmentInteractionListener mListener;

  private EasyCamPeerConnector mECPeerConnector;
  private StationPeerConnector mStationPeerConnector;
  private EasyCamApi mEasyCamApi;
  private AVReceivedCallback mAVReceivedCallback;
  private DoorbellPressedBroadcastReceiver mDoorbellPressedBCastReceiver;


  private ImageButton mBtnBack;
  private ImageButton mBtnExitFullScreen;
  private ImageButton mBtnEnterFullScreen;
  private Button mBtnRecord;
  private Button mBtnRecordLand;
  private TextView mTextRecordTimeLand;
  private Button mBtnSnapLand;
  private Button mBtnEndCallLand;
  private Button mBtnAudioLand;
  private Button mBtnTalkLand;
  private TextView mDevNameLandScape;
  private Button mRefreshButton;

  private Button mBtnAudioYieye;

  //! For VGA video format.
  private TextView mTxVgaOne;
  private TextView mTxVgaTwo;

  private ImageView ptzUp;
  private ImageView ptzLeft;
  private ImageView ptzRight;
  private ImageView ptzDown;
  private ImageView mIvLandPtzUp;
  private ImageView mIvLandPtzLeft;
  private ImageView mIvLandPtzRight;
  private ImageView mIvLandPtzDown;
  private View mLandPtzLayout;
  private LinearLayout mBtnHumanLandLayout;
  private Button mBtnHumanLand;
  private LinearLayout mLayoutAudioLandTwo;
  private LinearLayout mLayoutOpenLockLand1;
  private Button mBtnOpenLock1Land;
  private Button mBtnOpenLock2Land;
  private LinearLayout mLayoutOpenLockLand2;
  private Button mBtnAudioLandTwo;


  private LinearLayout mLayoutTestTool;

  private Button mBtnTFInfo;
  private Button mBtnOpenLock1;
  private Button mBtnOpenLock2;
  private Button mBtnSleepNow;
  private Button mBtnFWUpgrade;
  private Button mBtnBurnUid;
  private Button mBtnHuman;
  private LinearLayout mBtnHumanLayout;
  private LinearLayout mLayoutOpenLock;

  private CircleProgressView mTalkCircleProgressView;
  private CircleProgressView mLandTalkCircleProgressView;
  private RelativeLayout mLayoutTalk;
  private LinearLayout mVgaLayout;
  private LinearLayout mLlvgaLayout;
  private LinearLayout mLayoutVgaLand;
  private TextView mTextDevName;
  private RelativeLayout mLoadingLayout;
  private FrameLayout mStreamViewerContainer;

  private int mlampState;
  private int mAlertState;
  private int mLedValue;
  private boolean isRecording;
  private boolean isShowV3OpenLampLayot;

  private ArrayList<Fragment> fragmentArrayList;
  private int supportPtz;
  private MyHandler mHandler;


  private TextView mTextRecordTime;


  private LinearLayout mVpIndicatorLayout;

  private ImageView mIndicatorOne;
  private ImageView mIndicatorTwo;
  private ViewPager mViewPager;


  // 变焦手势操作
  private ScaleGestureDetector mScaleGestureDetector;
  GestureDetector mGestureDetector;
  private View mViewSeperator;
  private Button mBtnEndCall;
  private Button mBtnTalk;
  private Button mBtnSnap;


  private SetLampStateListener mSetLampStateListener;


  private Vibrator mVibrator;


  private Runnable hiddenOsdLayoutThread;
  private Runnable hiddenPlayerControlLandScapeThread;
  private Runnable hideLandScapeTopOperationBarThread;
  private View.OnClickListener mOnClickListener;
  private Runnable RecordAudioRunnable;

}
