package com.rallaria.linkbell.sdk.activity;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import com.rallaria.audio_process.Apm;
import com.rallaria.easycamsdk.AACDecoder;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoGetCommand;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECDevInfoSetCommand;
import com.rallaria.easycamsdk.ECFWUpgradeCommand;
import com.rallaria.easycamsdk.ECFWUpgradeParam;
import com.rallaria.easycamsdk.ECFactoryDataParam;
import com.rallaria.easycamsdk.ECFactoryDataSetCommand;
import com.rallaria.easycamsdk.ECGetLampStateCommand;
import com.rallaria.easycamsdk.ECGetLedFillLightSettingCommand;
import com.rallaria.easycamsdk.ECGetPIRInfoCommand;
import com.rallaria.easycamsdk.ECLedFillLightParam;
import com.rallaria.easycamsdk.ECOpenLockCommand;
import com.rallaria.easycamsdk.ECOpenLockParam;
import com.rallaria.easycamsdk.ECPIRInfoParam;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECSdFormatCommand;
import com.rallaria.easycamsdk.ECSdFormatParam;
import com.rallaria.easycamsdk.ECSetLampStateCommand;
import com.rallaria.easycamsdk.ECSetLedFillLightSettingCommand;
import com.rallaria.easycamsdk.ECSetOpenLampParam;
import com.rallaria.easycamsdk.ECSetPIRInfoCommand;
import com.rallaria.easycamsdk.ECSetPtzCommand;
import com.rallaria.easycamsdk.ECSetPtzParam;
import com.rallaria.easycamsdk.ECStartPlaySirenCommand;
import com.rallaria.easycamsdk.ECStartPlaySirenParam;
import com.rallaria.easycamsdk.ECStopPlaySirenCommand;
import com.rallaria.easycamsdk.ECStopPlaySirenParam;
import com.rallaria.easycamsdk.ECTalkControlCommand;
import com.rallaria.easycamsdk.ECTalkControlParam;
import com.rallaria.easycamsdk.ECVthreeChangeStreamCommand;
import com.rallaria.easycamsdk.ECVthreeChangeStreamParam;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.ESVthreeChangeStreamCommand;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.EsForceIFrameCommand;
import com.rallaria.easycamsdk.EsForceIFrameParam;
import com.rallaria.easycamsdk.IVPRect;
import com.rallaria.easyrecord.EasyRecord;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.LinkBellApplication;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.VideoViewPagerAdapter;
import com.rallaria.linkbell.sdk.decoder.H264Decoder;
import com.rallaria.linkbell.sdk.fragment.DevicePtzControlFragment;
import com.rallaria.linkbell.sdk.fragment.VideoControlOneFragment;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.CircleProgressView;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.ECAudioFrameQueue;
import com.rallaria.linkbell.sdk.util.ECGopVideoCachFrameQueue;
import com.rallaria.linkbell.sdk.util.ECVideoFrameQueue;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.linkbell.sdk.util.ImageFileCache;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.util.SdkVersionUtils;
import com.rallaria.linkbell.sdk.util.SnapshotTask;
import com.rallaria.linkbell.sdk.util.Utility;
import com.rallaria.linkbell.sdk.widget.BatteryView;
import com.rallaria.linkbell.sdk.widget.ButtomDialogView;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;
import com.rallaria.linkbell.sdk.widget.PasswordErrorAlertDialog;
import com.rallaria.linkbell.sdk.widget.RingSeekBar;
import com.rallaria.linkbell.sdk.widget.StreamView;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class VideoFragmentLiteOS extends Fragment implements VideoControlOneFragment.OnClickListener, DevicePtzControlFragment.DevicePtzControlListener {

  /**
   * Implemented by the host context, and onAttach throws if the context does not implement it. In
   * this class it only receives COMMAND_ID_SAVE_FW_VER with the device-info param, and only for
   * device types outside 768..773.
   */
  public interface OnFragmentInteractionListener {
    public void onVideoFragmentInteraction(int nReason, Object object);
  }

  /**
   * Callback that the lamp and siren bottom dialogs install through setmSetLampStateListener, so
   * command callbacks can refresh whichever dialog is open. Values are 1 or 0 for on or off and -1
   * on failure; setLedValueListener gets the confirmed intensity or -1.
   */
  private interface SetLampStateListener {
    public void setLampListener(int lampState);

    public void setAlertListener(int alertState);

    public void setLedValueListener(int ledValue);
  }

  // Forwards messages to the fragment without keeping it alive
  private static class MyHandler extends Handler {
    /**
     * Weak so that a message still queued after the fragment is gone does not keep it alive;
     * handleMessage then drops the message.
     */
    private WeakReference<VideoFragmentLiteOS> reference;

    MyHandler(VideoFragmentLiteOS fragment) {
      reference = new WeakReference<>(fragment);
    }

    @Override
    public void handleMessage(Message message) {
      VideoFragmentLiteOS fragment = reference.get();
      if (fragment != null) {
        fragment.handleMsg(message);
      }
    }
  }

  /**
   * Consumer thread for mVideoFrameQueue. It takes frames only once the StreamView surface is
   * ready, so until then frames wait in the queue, which holds at most 60. The per-frame decode,
   * draw and record work lives in the queue's onTake override.
   */
  private class VideoQueueProcess extends Thread {
    /**
     * Set by onDestroy together with interrupt(), and checked on every pass of the loop.
     */
    boolean interrupt;

    VideoQueueProcess(String name) {
      super(name);
    }

    @Override
    public void run() {
      interrupt = false;
      // Either the flag or the thread's interrupt status ends the loop. An InterruptedException
      // from a blocked take is swallowed and falls through to the break.
      while (!interrupt && !isInterrupted()) {
        try {
          if (mStreamViewer != null && mStreamViewer.isSurfaceReady()) {
            mVideoFrameQueue.take();
          }
          continue;
        } catch (InterruptedException e) {
        }
        break;
      }
    }
  }

  /**
   * Consumer thread for mAudioFrameQueue. Unlike the video thread it does not wait for the
   * surface, so playback and echo-reference processing start as soon as audio frames arrive.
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
          mAudioFrameQueue.take();
          continue;
        } catch (InterruptedException e) {
        }
        break;
      }
    }
  }

  /**
   * Registered by registerBrocast for the action.doorbell_pressed broadcast and unregistered in
   * onDestroy. It shows a toast only while attached to an activity, and one OEM build gets its own
   * string.
   */
  private class DoorbellPressedBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (getActivity() != null) {
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ZJT)) {
          ActivtyUtil.openToast(getActivity(), getString(R.string.SomeBodyPressedTheDoorBellZjt));
        } else {
          ActivtyUtil.openToast(getActivity(), getString(R.string.SomeBodyPressedTheDoorBell));
        }
      }
    }
  }


  /**
   * Lamp and siren icons on the control page; a click opens the matching bottom dialog.
   */
  private ImageView mOpenImage, mOpenAlert;
  private LinearLayout mOpenLampLayout;
  public static final int UPDATE_STATION_DEVICE_IMAGE = 1;


  /**
   * Bundle keys written by newInstance and read back in onCreate. ARG_ISVTHREEDEVICE is read again
   * in VideoControlOnCreateView.
   */
  private static final String ARG_DEVNAME = "DEV_NAME";
  private static final String ARG_ISVTHREEDEVICE = "VTHREEDEVICE";
  private static final String ARG_PRODUCTNAME = "PRODUCTNAME";
  private static final String ARG_MODELNAME = "MODELNAME";
  private static final String ARG_UID = "UID";
  private static final String ARG_USERNAME = "USERNAME";
  private static final String ARG_PASSWORD = "PASSWORD";
  private static final String ARG_MAC = "MAC";
  private static final String ARG_SN = "SN";
  private static final String ARG_DEVTYPE = "DEVTYPE";
  private static final String ARG_MSGTOKEN = "MSGTOKEN";
  private static final String ARG_LOCKID = "LOCKID";
  private static final String ARG_SUPPORTPTZ = "supportPtz";


  /**
   * Message ids dispatched by handleMsg on the main thread. Each one is posted from a timer, a
   * worker thread or a command callback.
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
   * Passed to ECTerminateTask. In its onPostExecute, FINISH closes the activity and END_CALL only
   * hides the loading and refresh views. FAIL shows the refresh button unless mNeedFinish is set,
   * and DO_NOTHING matches none of these branches.
   */
  private static final int TERMINATE_TYPE_FINISH = 0;
  private static final int TERMINATE_TYPE_END_CALL = 1;
  private static final int TERMINATE_TYPE_FAIL = 2;
  private static final int TERMINATE_TYPE_DO_NOTHING = 3;
  private DevicePtzControlFragment mDevicePtzFragment;
  private VideoControlOneFragment mVideoControlFragment;
  String deviceName;

  private String mUid; //私有参数uid
  private String mModelName = "";//型号名称
  private String mProductName = "";//产品名称
  /**
   * Starts true and is replaced by the device's PIR state. While it is false, the human-detection
   * button only shows a toast.
   */
  private boolean mPirIsOpen = true;
  private boolean isVthreeDevice = false;//是否是V3机型
  /**
   * Last PIR settings read from or confirmed by the device. The human-detection toggle edits it in
   * place and sends it back.
   */
  private ECPIRInfoParam mPirInfoParam;


  /**
   * Reason code given to the host listener together with the device-info param.
   */
  public static final int COMMAND_ID_SAVE_FW_VER = 0;


  /**
   * 0 is portrait and 1 is landscape full screen. It is set at view creation and by
   * enterFullScreen and exitFullScreen, and read by tap handling, the VGA buttons, back handling
   * and the recording label.
   */
  private int dispMode = 0;
  /**
   * Pointer count of the previous touch event. A change resets the drag anchor, so adding or
   * lifting a finger does not make the video jump.
   */
  private int lastPointerCount = 0;
  /**
   * Previous average touch position, used as the drag anchor for panning.
   */
  private float mLastX;
  private float mLastY;


  //==============================常量定义
  private final int LIVE_VIDEO_FRAME_BUF_SIZE = 60;
  /**
   * Capacity of the audio queue. The GOP cache queue is also built with this 255.
   */
  private final int LIVE_AUDIO_FRAME_BUF_SIZE = 255;
  /**
   * Request code for the runtime RECORD_AUDIO request in checkAudioPermission.
   */
  private final int PERMISION_RECORD_AUDIO = 0x6f;
  //===============================外部组件
  private String mDevName;
  /**
   * Device type from the arguments. 0x300..0x305, the same range as 768..773, selects the station
   * path: station connector, station logout and serial-number keys for thumbnails and stream type.
   */
  private int mDevType;
  /**
   * Passed to the station connector's start.
   */
  private String mStationMac;
  /**
   * Key for station devices in the StreamType preferences and in thumbnail names.
   */
  private String mStationSn;
  /**
   * Firmware version code from device info, sent as version_code in the firmware check.
   */
  private int mVersionCode;
  /**
   * Battery values from the connect result. They are drawn once device info arrives or fails, and
   * only mIsCharging == 1 counts as charging.
   */
  private int mbatPercent = 0;
  private int mIsCharging = -1;
  /**
   * -1 means unknown and keeps the wifi icon hidden. Otherwise it holds the low 16 bits of a video
   * frame's imageVersion.
   */
  private int mWifiQuality = -1;
  /**
   * Kept so that a new snapshot result cancels the previous toast instead of stacking it.
   */
  private Toast mSnapShotToast;
  private String mUserName;
  private String mPassword;
  private String mMsgToken;
  private String mLockId;
  /**
   * 0 or 1, where 1 is labelled smooth and 0 HD. startConnectToDevice loads it from the StreamType
   * preferences, and a missing value (-1) becomes 0. Afterwards it changes only when a
   * change-stream command succeeds.
   */
  private int mStreamType = 0;//流模式
  /**
   * Current MP4 output file. stopVideoRecording clears it after the file is closed and
   * media-scanned.
   */
  private File mRecordFile;
  /**
   * SD card sizes in MB from device info; here they are only logged.
   */
  private int mTFCardTotalMB;
  private int mTFCardFreeMB;
  /**
   * Payload types start at Integer.MIN_VALUE in onCreate, meaning not yet seen, and take the first
   * frame's value.
   */
  private int mAudioPayloadType;
  private int mAudioSampleRate;
  private int mAudioChannelCount;
  private int mVideoPayloadType;
  /**
   * Set to 15 when the first video frame arrives, not read from the stream.
   */
  private int mVideoFrameRate;
  /**
   * Starts as the first frame's size and then follows the software decoder's output size.
   * createMp4File uses it as the recording size.
   */
  private int mVideoWidth;
  private int mVideoHeight;
  /**
   * Human-detection mode from PIR info. 1 or 2 count as on and 0 as off, and -1 makes the human
   * button report the function as unsupported.
   */
  private int mAiDetType;

  //==============================音视频解码，渲染
  private ByteBuffer mH264ByteBuffer = null;
  /**
   * Software decoder output. It is reallocated whenever the decoded size changes.
   */
  private ByteBuffer mRGBByteBuffer;
  /**
   * Direct buffer used to hand cached GOP frames to the MP4 recorder.
   */
  private ByteBuffer mGopCachBuffer = null;
  /**
   * Software H.264 decoder, used whenever StreamView reports no hardware decoder.
   */
  private H264Decoder mH264Decoder;
  /**
   * Bounded to 60 frames. AVReceivedCallback adds frames and VideoQueueProcess takes them.
   */
  private IECVideoFrameQueue mVideoFrameQueue = new IECVideoFrameQueue(
            LIVE_VIDEO_FRAME_BUF_SIZE);
  /**
   * Field initializers run when the fragment is constructed, so building this queue already
   * creates and starts the AudioTrack and initializes the AAC codec.
   */
  private IECAudioFrameQueue mAudioFrameQueue = new IECAudioFrameQueue(
            LIVE_AUDIO_FRAME_BUF_SIZE);
  private VideoCachGopFrameQueue mGopCachFrameQueue = new VideoCachGopFrameQueue(LIVE_AUDIO_FRAME_BUF_SIZE);
  private VideoQueueProcess mVideoQueueProcess;
  private AudioQueueProcess mAudioQueueProcess;

  //==============================参数同步
  private int mHandle = -1;
  /**
   * True from ECTerminateTask.onPreExecute until onPostExecute. It stops talk data from being
   * sent, keeps the old refresh text in onConnectFail, and makes onStop finish instead of
   * terminating again.
   */
  private boolean mIsTerminating = false;
  /**
   * Set when the user leaves. It keeps the refresh button hidden after a failed termination.
   */
  private boolean mNeedFinish = false;
  /**
   * Nonzero means the push subscription is redone on connect. It is read from database column 6
   * and cleared after a successful subscribe.
   */
  private int mNeedSubscribeMessage = 0;
  /**
   * True while the QR scan activity is open, so onStop does not tear down the session.
   * onActivityResult resets it.
   */
  private boolean mIsForBurnUid = false;

  //==============================UI组件
  private LoadingDialog mLoadingDialog;
  /**
   * Shared by door unlock, UID burn, stream switch and the firmware check; several callbacks
   * dismiss it.
   */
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
  private int mReceivedStreamSize = 0;
  /**
   * Byte and frame counters bumped by the queue threads and reset each second by
   * MSG_ID_UPDATE_OSD.
   */
  private int mVideoFps = 0;


  //=================================录制
  private EasyRecord mMP4Recorder = new EasyRecord();
  /**
   * Checked under mMP4RecorderSyncObj by both queue threads before they write to the recorder.
   */
  private boolean mIsRecording = false;
  /**
   * Guards mMP4Recorder and mIsRecording across the queue threads, stopVideoRecording and
   * onDestroy, which sets the recorder to null.
   */
  private final Object mMP4RecorderSyncObj = new Object();

  //================================音频处理
  private boolean mIsAudioRecordThreadRun = false;
  /**
   * Runs RecordAudioRunnable from onCreateView until onDestroy clears mIsAudioRecordThreadRun and
   * joins it.
   */
  private Thread mAudioRecordThread;
  /**
   * AAC output of the recording encoder, 4096 bytes.
   */
  private byte[] mAACBuf = new byte[4096];
  /**
   * Audio processor for echo cancellation and noise suppression. Played frames go in as the render
   * stream and microphone frames as the capture stream. The playback side locks mApmSyncObj, and
   * onDestroy closes it under that lock.
   */
  private Apm mApm;
  private final Object mApmSyncObj = new Object();
  /**
   * When true, incoming PCM is neither played nor given to the echo canceller.
   */
  private boolean mIsPlaybackMute = false;
  /**
   * Starts muted. The record thread keeps reading and discarding mic data until a talk command
   * succeeds.
   */
  private boolean mIsMicrophoneMute = true;

  /**
   * 512 KiB, the capacity of the direct H.264 and GOP buffers; each frame must fit in it.
   */
  private final int MAX_VIDEO_FRAME_SIZE = 524288;
  /**
   * Talk packet sequence number, incremented for each 320-byte packet sent.
   */
  private int mSequence = 0;

  //img
  private FileCache mThumbnailCache;
  private BatteryView mBatteryView;
  private ImageView mIconWifiQuality;
  private ImageView mBtnAudio;
  /**
   * Plays the shutter click for snapshots. It is released in onDestroy.
   */
  private SoundPool mSoundPool;

  private TextView mTextBitrate;
  private TextView mTextFps;

  /**
   * Fires every second from view creation until onDestroy cancels it.
   */
  private Timer mOSDUpdateTimer;
  private int mClickSoundId;
  private OnFragmentInteractionListener mListener;

  /**
   * One of these is created per connect attempt, chosen by device type. toShowStreamType relies on
   * mECPeerConnector being null when only the station connector was made.
   */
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
  /**
   * mTxVgaTwo shows the current mode and opens or closes mTxVgaOne, which offers the other mode;
   * tapping mTxVgaOne switches the stream. The landscape pair mirrors this.
   */
  private TextView mTxVgaTwo;

  /**
   * Portrait PTZ arrows, handed over by the PTZ page in DevicePtzControlOnCreateView. They stay
   * null until that page builds its view.
   */
  private ImageView ptzUp;
  private ImageView ptzLeft;
  private ImageView ptzRight;
  private ImageView ptzDown;
  /**
   * Landscape PTZ arrows, part of the pad shown only in full screen when supportPtz is 1.
   */
  private ImageView mIvLandPtzUp;
  private ImageView mIvLandPtzLeft;
  private ImageView mIvLandPtzRight;
  private ImageView mIvLandPtzDown;
  /**
   * Landscape PTZ pad, drawn at 55% scale.
   */
  private View mLandPtzLayout;
  private LinearLayout mBtnHumanLandLayout;
  private Button mBtnHumanLand;
  private LinearLayout mLayoutAudioLandTwo;
  private LinearLayout mLayoutOpenLockLand1;
  private Button mBtnOpenLock1Land;
  private Button mBtnOpenLock2Land;
  private LinearLayout mLayoutOpenLockLand2;
  private Button mBtnAudioLandTwo;


  /**
   * Factory test controls, visible only for the test-tool vendor build and only in portrait.
   */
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

  /**
   * Progress rings drawn over the talk buttons while a talk switch is pending.
   */
  private CircleProgressView mTalkCircleProgressView;
  private CircleProgressView mLandTalkCircleProgressView;
  private RelativeLayout mLayoutTalk;
  private LinearLayout mVgaLayout;
  private LinearLayout mLlvgaLayout;
  private LinearLayout mLayoutVgaLand;
  private TextView mTextDevName;
  private RelativeLayout mLoadingLayout;
  private FrameLayout mStreamViewerContainer;

  /**
   * -1 unknown, 1 on, anything else off. It is set by the lamp get and set command callbacks.
   */
  private int mlampState = -1;
  /**
   * 1 after a start-siren success and 0 after a stop. It decides whether the next tap starts or
   * stops the siren.
   */
  private int mAlertState = 0;
  /**
   * LED intensity last read or confirmed; the lamp dialog's ring bar starts from it.
   */
  private int mLedValue = 0;
  /**
   * UI flag that tells rotation which record-time label to show. It is separate from mIsRecording,
   * which gates frame writes.
   */
  private boolean isRecording = false;
  /**
   * Set when device info reports the LED capability. Portrait layouts show the lamp row only while
   * it is set.
   */
  private boolean isShowV3OpenLampLayot = false;//是否显示V3灯

  /**
   * Pages for the control ViewPager: the control page, plus the PTZ page when supportPtz is 1.
   */
  private ArrayList<Fragment> fragmentArrayList = new ArrayList<>();
  /**
   * 1 adds the PTZ page, the page indicator and the landscape PTZ pad.
   */
  private int supportPtz = 0;
  /**
   * Created at construction, so it uses the looper of the thread that constructs the fragment.
   */
  private MyHandler mHandler = new MyHandler(this);


  private TextView mTextRecordTime;


  /**
   * Page dots, shown only when a second (PTZ) page exists and only in portrait.
   */
  private LinearLayout mVpIndicatorLayout;

  private ImageView mIndicatorOne;
  private ImageView mIndicatorTwo;
  private ViewPager mViewPager;


  // 变焦手势操作
  private ScaleGestureDetector mScaleGestureDetector;
  /**
   * Handles single taps and double taps on the stream. A single tap in landscape toggles the
   * bottom controls and top bar with slide animations. A double tap zooms around the touch point
   * while a session exists. The stream view's touch listener feeds this detector first.
   */
  GestureDetector mGestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.d("LinkBell", "onSingleTapConfirmed");
            // In portrait a single tap changes nothing here and just returns the default result.
            if (dispMode != 0) {
                if (mPlayerControlLandScape != null) {
                    if (mPlayerControlLandScape.getVisibility() == View.VISIBLE) {
                        // Visible: cancel any pending hide and run one now.
                        mHandler.removeCallbacks(hiddenPlayerControlLandScapeThread);
                        mHandler.post(hiddenPlayerControlLandScapeThread);
                    } else {
                        // Hidden: cancel a pending hide so it cannot hide the controls just shown,
                        // then animate them in.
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
            // mHandle >= 0 means a session is open; without one the tap goes to the default
            // handler.
            if (mHandle >= 0) {
                mStreamViewer.autoScale(e.getX(), e.getY());
                return true;
            }
            return super.onDoubleTap(e);
        }
    });
  private View mViewSeperator;
  private Button mBtnEndCall;
  private Button mBtnTalk;
  private Button mBtnSnap;


  /**
   * Each dialog replaces this listener, so only the most recently opened lamp or siren dialog
   * receives updates.
   */
  private SetLampStateListener mSetLampStateListener;


  private Vibrator mVibrator;


  /**
   * Posted to mHandler and run on the main thread; each slides its layout out and sets it GONE.
   * enterFullScreen and onDestroy remove pending ones.
   */
  private Runnable hiddenOsdLayoutThread = new Runnable() {
        @Override
        public void run() {
            Utility.translateAnimation(mLayoutVideoOsd, 0f, 0f, 0f, -1f, 400L);
            mLayoutVideoOsd.setVisibility(View.GONE);
        }
    };
  private Runnable hiddenPlayerControlLandScapeThread = new Runnable() {
        @Override
        public void run() {
            Utility.translateAnimation(mPlayerControlLandScape, 0f, 1f, 0f, 0f, 400L);
            mPlayerControlLandScape.setVisibility(View.GONE);
        }
    };
  private Runnable hideLandScapeTopOperationBarThread = new Runnable() {
        @Override
        public void run() {
            Utility.translateAnimation(mLayoutLandScapeTopOperationBar, 0f, 0f, 0f, -1f, 400L);
            mLayoutLandScapeTopOperationBar.setVisibility(View.GONE);
        }
    };
  /**
   * One listener serves every control button in both orientations and on both ViewPager pages. It
   * dispatches by comparing the clicked view with each field, so paired portrait and landscape
   * buttons share a branch.
   */
  private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Refresh repeats the MSG_ID_RECONNECT steps but connects without checking mHandle.
            if (v == mRefreshButton) {
                mRefreshButton.setVisibility(View.GONE);
                mLoadingLayout.setVisibility(View.VISIBLE);
                mStreamViewer.setPause(false);
                startConnectToDevice();
            } else if (v == mBtnEnterFullScreen) {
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
                // With a live session, leaving goes through ECTerminateTask, which finishes the
                // activity after logout; without one, the activity finishes at once.
                mNeedFinish = true;
                if (mHandle >= 0) {
                    terminateConnection(mHandle, TERMINATE_TYPE_FINISH);
                } else if (getActivity() != null) {
                    getActivity().finish();
                }
            } else if (v == mBtnSnap || v == mBtnSnapLand) {
                FragmentActivity activity = getActivity();
                new RxPermissions(activity).request("android.permission.WRITE_EXTERNAL_STORAGE")
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean granted) throws Exception {
                                // Plays the shutter sound and hands the current frame to
                                // doSnapshot, which saves it in the background.
                                if (granted && !v.isSelected()) {
                                    mSoundPool.play(mClickSoundId, 1f, 1f, 0, 0, 1f);
                                    v.setSelected(true);
                                    doSnapshot(mUid, mStreamViewer.getBitmap());
                                    v.setSelected(false);
                                }
                            }
                        });
            } else if (v == mBtnAudio || v == mBtnAudioLand || v == mBtnAudioYieye || v == mBtnAudioLandTwo) {
                // All four audio buttons toggle together, and selected means playback is on. The
                // flag read by the audio queue changes right away.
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
                // Talk needs RECORD_AUDIO. The pressed button is disabled until the talk command's
                // callback re-enables it, and the rings animate with 10000 when opening and 5000
                // when closing.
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
                                    if (!v.isSelected()) {
                                        mTalkCircleProgressView.showAnimation(100, 10000);
                                        mLandTalkCircleProgressView.showAnimation(100, 10000);
                                        // Opening takes two steps. This sends enable false with
                                        // isClose true, and its success callback then sends
                                        // onMicEnabled(true, false). Closing sends (false, false)
                                        // directly.
                                        onMicEnabled(false, true);
                                    } else {
                                        mTalkCircleProgressView.showAnimation(100, 5000);
                                        mLandTalkCircleProgressView.showAnimation(100, 5000);
                                        onMicEnabled(false, false);
                                    }
                                    v.setEnabled(false);
                                } else {
                                    showAudioPermissionError();
                                }
                            }
                        });
            } else if (v == mBtnOpenLock1 || v == mBtnOpenLock1Land) {
                // Lock index 0. Its buttons are disabled and drawn as opened until
                // EasyCamOpenLockCommand reports back, which redraws them as closed and enables
                // them.
                mBtnOpenLock1.setEnabled(false);
                mBtnOpenLock1Land.setEnabled(false);
                mBtnOpenLock1.setBackgroundResource(R.drawable.ic_open_lock_opened);
                mBtnOpenLock1Land.setBackgroundResource(R.drawable.ic_open_lock_opened);
                ECOpenLockParam param = new ECOpenLockParam();
                param.setLock(0);
                EasyCamOpenLockCommand command = new EasyCamOpenLockCommand(mHandle, param);
                ECCommander.getInstance().send(command);
            } else if (v == mBtnOpenLock2 || v == mBtnOpenLock2Land) {
                // Lock index 1. Its buttons are only redrawn as opened, not disabled.
                mBtnOpenLock2.setBackgroundResource(R.drawable.ic_open_lock_opened);
                mBtnOpenLock2Land.setBackgroundResource(R.drawable.ic_open_lock_opened);
                ECOpenLockParam param = new ECOpenLockParam();
                param.setLock(1);
                EasyCamOpenLockCommand command = new EasyCamOpenLockCommand(mHandle, param);
                ECCommander.getInstance().send(command);
            } else if (v == mBtnBurnUid) {
                // Set before starting the scanner so that onStop keeps the session. The result
                // comes back through onActivityResult with request code 1111.
                mIsForBurnUid = true;
                Context context = getContext();
                Intent intent = new Intent(context, QRCodeScan.class);
                intent.putExtra("BURN_UID", true);
                intent.putExtra("DEV_TYPE", mDevType);
                startActivityForResult(intent, 1111);
            } else if (v == mBtnTFInfo) {
                // TF card info button has no action here
            } else if (v == mBtnFWUpgrade) {
                SharedPreferences preferences = getActivity().getSharedPreferences("TEST_TOOL", Context.MODE_PRIVATE);
                if (preferences.getInt("FW_SRC", 0) == 1) {
                    String url = preferences.getString("FW_CUSTOM_SRC_URL", "");
                    if (url.startsWith("http://")) {
                        ECFWUpgradeParam param = new ECFWUpgradeParam();
                        param.setFWDownloadUrl(url);
                        // A negative send() result is treated as failure, and no dialog is shown.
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
                    // Each check gets a new cached pool; the task reports back through
                    // onProgressUpdate.
                    new ECCheckFWUpgradeInfoTask().executeOnExecutor(Executors.newCachedThreadPool());
                }
            } else if (v == mBtnSleepNow) {
                ActivtyUtil.openToast(getContext(), "\u8be5\u529f\u80fd\u6682\u4e0d\u652f\u6301");
            } else if (v == mBtnHuman || v == mBtnHumanLand) {
                // Human detection can only be changed while PIR is on.
                if (!mPirIsOpen) {
                    ActivtyUtil.openToast(getContext(), getString(R.string.enable_pir_firstly_alert));
                    return;
                }
                // Needs a known mode, a V3 device and PIR info. Mode 1 or 2 asks to disable and
                // sends 0, and mode 0 asks to enable and sends 1. Any other value sends -1 with no
                // message. Example: mAiDetType 2 shows the disable prompt, and OK sends detType 0.
                if (mAiDetType != -1 && isVthreeDevice && mPirInfoParam != null) {
                    if (getActivity() != null) {
                        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
                        int detType = 0;
                        if (mAiDetType == 1 || mAiDetType == 2) {
                            builder.setMessage(R.string.people_only_mode_disable_alert_content);
                        } else if (mAiDetType == 0) {
                            builder.setMessage(R.string.people_only_mode_enable_alert_content);
                            detType = 1;
                        } else {
                            detType = -1;
                        }
                        builder.setTitle(R.string.doorbell_setting);
                        final int finalDetType = detType;
                        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The buttons change only when EasyCamSetPIRInfoCommand reports
                                // success.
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
                    // Switching streams needs a V3 device whose PIR info has already been read.
                    if (!isVthreeDevice || mPirInfoParam == null) {
                        ActivtyUtil.openToast(getContext(), getString(R.string.function_not_support_alert));
                        return;
                    }
                    // Landscape toggles the landscape pair; otherwise the portrait pair.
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
                // Choosing the offered mode closes the drop-down and requests the other stream
                // type, 1 when the current is 0 and otherwise 0. mStreamType changes only when the
                // switch succeeds.
                if (dispMode == 1) {
                    mTxVgaOneLand.setVisibility(View.GONE);
                    mTxVgaTwoLand.setBackgroundResource(R.drawable.btn_vga_round_shape);
                } else {
                    mTxVgaOne.setVisibility(View.GONE);
                    mTxVgaTwo.setBackgroundResource(R.drawable.btn_vga_round_shape);
                }
                if (mStreamType != 0) {
                    toSwitchVga(0);
                } else {
                    toSwitchVga(1);
                }
            } else if (v == ptzDown || v == mIvLandPtzDown) {
                // Each arrow sends a single PTZ step in that direction; only a failure is reported
                // to the user.
                ECSetPtzParam param = new ECSetPtzParam();
                param.setmPtzType(ECSetPtzParam.down);
                SetPtzCommand command = new SetPtzCommand(mHandle, param);
                ECCommander.getInstance().send(command);
            } else if (v == ptzUp || v == mIvLandPtzUp) {
                ECSetPtzParam param = new ECSetPtzParam();
                param.setmPtzType(ECSetPtzParam.up);
                SetPtzCommand command = new SetPtzCommand(mHandle, param);
                ECCommander.getInstance().send(command);
            } else if (v == ptzRight || v == mIvLandPtzRight) {
                ECSetPtzParam param = new ECSetPtzParam();
                param.setmPtzType(ECSetPtzParam.right);
                SetPtzCommand command = new SetPtzCommand(mHandle, param);
                ECCommander.getInstance().send(command);
            } else if (v == ptzLeft || v == mIvLandPtzLeft) {
                ECSetPtzParam param = new ECSetPtzParam();
                param.setmPtzType(ECSetPtzParam.left);
                SetPtzCommand command = new SetPtzCommand(mHandle, param);
                ECCommander.getInstance().send(command);
            }
        }
    };
  /**
   * Microphone capture loop on its own thread at urgent-audio priority. It reads 10 ms frames of
   * 16 kHz mono 16-bit PCM (160 samples, 320 bytes), runs echo cancellation, and sends them as
   * talk data while the mic is unmuted and a session is live. Frames read while muted are
   * discarded, so the recorder keeps draining.
   */
  private Runnable RecordAudioRunnable = new Runnable() {

        private final int AEC_FRAME_SIZE = 160; // Number of short numbers
        private AudioRecord mRecorder;
        private int mAudioBufSize;

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                // The recorder's internal buffer is twice the platform minimum for this format.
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
                        // A zero-byte read or a generic error ends capture for the rest of the
                        // fragment's life.
                        if (ret == 0 || ret == AudioRecord.ERROR) {
                            break;
                        }

                        if (!mIsMicrophoneMute) {
                            // The little-endian bytes are converted to shorts for the audio
                            // processor.
                            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(data);

                            // A fixed stream delay of 30 is set before each capture frame is
                            // processed.
                            mApm.SetStreamDelay(30);
                            mApm.ProcessCaptureStream(data, 0);

                            if (mEasyCamApi != null && mHandle >= 0 && !mIsTerminating) {
                                // Processed samples are written back into the same byte array, so
                                // the device receives the echo-cancelled audio.
                                ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(data);

                                mEasyCamApi.sendTalkData(mHandle, bytes, bytes.length, 0, mSequence);
                                // One sequence number per 320-byte packet.
                                mSequence++;
                            }
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Stops and releases the recorder whether the loop ended normally or threw.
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
     * Used by MSG_ID_SYNC_TIME; its success and fail callbacks do nothing.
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
     * Replaces the listener of any previously opened dialog.
     */
    public void setmSetLampStateListener(SetLampStateListener mSetLampStateListener) {
        this.mSetLampStateListener = mSetLampStateListener;
    }


    /**
     * Called by the control page once its view exists, after onCreateView has bound this
     * fragment's own views. It takes the page's controls by index, applies vendor and device-type
     * visibility, wires clicks, disables actions until connected, lays out for the current
     * orientation and connects if no session exists.
     */
    @Override
    public void VideoControlOnCreateView() {
        // Indices 1..24 must match the order in which the control page exposes its views.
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

        // In this vendor build, talk is shown, end call is hidden, playback is unmuted, and the
        // device generation comes from the arguments. Non-V3 devices lose human detection, the VGA
        // drop-downs and the portrait audio button, and use the alternate audio button instead.
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
            mLayoutTalkLand.setVisibility(View.VISIBLE);
            mLayoutEndCall.setVisibility(View.GONE);
            mLayoutEndCallLand.setVisibility(View.GONE);
            mIsPlaybackMute = false;
            if (getArguments() != null) {
                // The argument holds the raw value; only 300 counts as V3.
                int v300 = getArguments().getInt(ARG_ISVTHREEDEVICE);
                isVthreeDevice = v300 == 300 ? true : false;
            } else {
                Log.d("tanyi", "getArguments is null");
            }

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
            // This vendor build shows both lock buttons in both orientations, plus talk.
            mLayoutOpenLock.setVisibility(View.VISIBLE);
            mLayoutOpenLockLand1.setVisibility(View.VISIBLE);
            mLayoutOpenLockLand2.setVisibility(View.VISIBLE);
            mLayoutTalk.setVisibility(View.VISIBLE);
            mLayoutTalkLand.setVisibility(View.VISIBLE);
            mLayoutEndCall.setVisibility(View.GONE);
            mLayoutEndCallLand.setVisibility(View.GONE);

        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_PHILIPS_BELL)) {
            // This vendor build shows talk and the lock row but hides human detection.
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

            // Two specific model names also get the first lock button.
            if (mModelName != null && (mModelName.equals("M6ProL") || mModelName.equals("D1"))) {
                mLayoutOpenLock.setVisibility(View.VISIBLE);
                mLayoutOpenLockLand1.setVisibility(View.VISIBLE);
            }
            // Device types 9 and 10 get no audio or talk: playback is muted and those controls are
            // hidden.
            if (9 == mDevType || 10 == mDevType) {
                mIsPlaybackMute = true;
                mLayoutAudio.setVisibility(View.GONE);
                mLayoutAudioLand.setVisibility(View.GONE);
                mLayoutTalk.setVisibility(View.GONE);
                mLayoutTalkLand.setVisibility(View.GONE);
            }
        }

        // Test controls are only for the test-tool build; all other builds hide them.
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

        mBtnRecord.setEnabled(false);
        mBtnRecordLand.setEnabled(false);
        mBtnSnap.setEnabled(false);
        mBtnSnapLand.setEnabled(false);
        mBtnAudio.setEnabled(false);
        mBtnAudioYieye.setEnabled(false);
        mBtnAudioLand.setEnabled(false);
        mBtnAudioLandTwo.setEnabled(false);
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

        // This vendor build also keeps its lock buttons disabled until connected.
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ANGOO)) {
            mBtnOpenLock1.setEnabled(false);
            mBtnOpenLock1Land.setEnabled(false);
            mBtnOpenLock2.setEnabled(false);
            mBtnOpenLock2Land.setEnabled(false);
        }


        // Repeats the full-screen or portrait layout for the orientation at creation time, since
        // onConfigurationChanged reacts only to later changes.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mPlayerControlPortrait.setVisibility(View.GONE);
            mPlayerControlLandScape.setVisibility(View.VISIBLE);
            mLayoutTitleBar.setVisibility(View.GONE);
            mLayoutVideoOsd.setVisibility(View.GONE);
            mLayoutLandScapeTopOperationBar.setVisibility(View.GONE);
            mTextDevName.setVisibility(View.GONE);
            mViewSeperator.setVisibility(View.GONE);
            if (mLayoutDevNameBg != null) {
                mLayoutDevNameBg.setVisibility(View.GONE);
            }
            dispMode = 1;
            if (!LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_PHILIPS_BELL)) {
                mLayoutVgaLand.setVisibility(View.VISIBLE);
            }
            mVgaLayout.setVisibility(View.GONE);
            mOpenLampLayout.setVisibility(View.GONE);
            mViewPager.setVisibility(View.GONE);
            mVpIndicatorLayout.setVisibility(View.GONE);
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
        // The session can outlive this page view, so connecting starts only when none exists.
        if (mHandle < 0) {
            startConnectToDevice();
        } else {
            Log.e("LinkBell", "handle:" + mHandle + ", no need to connect");
        }

    }


    /**
     * Receives the PTZ page's arrows when that page builds its view and routes them through the
     * shared click listener.
     */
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
     * Runs on the main thread for messages forwarded by MyHandler. Most cases check getActivity()
     * first, because a message can arrive after the activity is gone.
     */
    public void handleMsg(Message msg) {
        switch (msg.what) {
            case MSG_ID_START_MIC: // start the microphone
                Log.d("LinkBell", "Start MIC");
                if (getActivity() == null) {
                    return;
                }
                onMicEnabled(true, false);
                break;
            // Bytes from the last second times 8 / 1000 give kbps: 250000 bytes shows 2000kbps.
            // Both counters restart after each tick.
            case MSG_ID_UPDATE_OSD:
                // Get stream size and Fps
                if (getActivity() != null) {
                    mTextBitrate.setText(String.format(
                            Locale.getDefault(),
                            "%dkbps",
                            mReceivedStreamSize * 8 / 1000));
                    mTextFps.setText(String.format(
                            Locale.getDefault(),
                            "%dfps",
                            mVideoFps));
                    mReceivedStreamSize = 0;
                    mVideoFps = 0;
                }
                break;
            case MSG_ID_START_GET_FW_VER: // query device info
                if (getActivity() != null) {
                    // The reply continues setup: battery, lamp state, SD card check and PIR info.
                    EasyCamDevInfoGetCommand devInfoGetCommand = new EasyCamDevInfoGetCommand(mHandle, new ECDevInfoParam());
                    ECCommander.getInstance().send(devInfoGetCommand);
                }
                break;
            case MSG_ID_SYNC_TIME:
                // 获取时区、时间（精确到秒）、语言，设置到设备上
                ECDevInfoParam param = new ECDevInfoParam();
                // Language maps to a device code: zh, de, fr and iw (Java's legacy code for
                // Hebrew), and any other language falls back to US English.
                String language = Locale.getDefault().getLanguage();
                TimeZone timeZone = TimeZone.getDefault();

                switch (language) {
                    case "zh": {
                        param.setLangCode(ECDevInfoParam.LANGUAGE_CODE_CN_SIMPLE);
                        break;
                    }
                    case "de": {
                        param.setLangCode(ECDevInfoParam.LANGUAGE_CODE_DE);
                        break;
                    }
                    case "fr": {
                        param.setLangCode(ECDevInfoParam.LANGUAGE_CODE_FR);
                        break;
                    }
                    case "iw": {
                        param.setLangCode(ECDevInfoParam.LANGUAGE_CODE_HE);
                        break;
                    }
                    default: {
                        param.setLangCode(ECDevInfoParam.LANGUAGE_CODE_US);
                        break;
                    }
                }

                Calendar calendar = Calendar.getInstance();
                // Seconds since the epoch, narrowed to int.
                int curTime = (int) (calendar.getTimeInMillis() / 1000);
                param.setUtcTimeSec(curTime);
                // Raw offset in seconds without daylight saving; UTC+8 gives 28800.
                int curTimeZone = timeZone.getRawOffset() / 1000;
                param.setTimeZone(curTimeZone);

                DevInfoSetCommand setCommand = new DevInfoSetCommand(mHandle, param);
                ECCommander.getInstance().send(setCommand);
                break;
            case MSG_ID_RECONNECT: // reload the stream
                if (getActivity() == null) {
                    return;
                }
                mRefreshButton.setVisibility(View.GONE);
                mLoadingLayout.setVisibility(View.VISIBLE);
                mStreamViewer.setPause(false);
                // Connects only without a session. The refresh button path connects
                // unconditionally.
                if (mHandle < 0) {
                    startConnectToDevice();
                }
                break;
            case MSG_ID_DOOR_UNLOCK_SUCCESS: // door unlocked
                if (getActivity() != null) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    Toast.makeText(getActivity(), getString(R.string.door_unlock_success), Toast.LENGTH_SHORT).show();
                }
                break;
            case MSG_ID_DOOR_UNLOCK_FAIL: // door unlock failed
                if (getActivity() != null) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    Toast.makeText(getActivity(), getString(R.string.door_unlock_fail), Toast.LENGTH_SHORT).show();
                }
                break;
            case MSG_ID_GET_THUMBNAIL: // save a large thumbnail of the current frame
                if (getActivity() != null) {
                    if (mStreamViewer != null) {
                        Bitmap bmp = mStreamViewer.getImage(1280, 720);
                        if (bmp != null && mThumbnailCache != null) {
                            // Station types name the thumbnail by serial number and other types by
                            // UID; onStop checks the same names. The frame is taken at 1280x720.
                            if (mDevType >= 768 && mDevType <= 773) {
                                mThumbnailCache.saveBitmap(bmp, "Thumbnail_" + mStationSn + "_large", false);
                            } else {
                                mThumbnailCache.saveBitmap(bmp, "Thumbnail_" + mUid + "_large", false);
                            }
                        }
                    }
                }
                break;
            case MSG_ID_UPDATE_WIFI_QUALITY: // show wifi quality
                if (getActivity() != null) {
                    if (mWifiQuality != -1) {
                        mIconWifiQuality.setVisibility(View.VISIBLE);
                        // 90 and up gives four bars, 80 three, 60 two, 50 one, and below that
                        // none. Example: 85 shows ic_wifi_3.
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
                // 9 is also MSG_ID_UPDATE_SUBSCRIPTION_TIME: a failed push subscription during a
                // working session (mHandle >= 0) must not end the live view.
                if (getActivity() != null && mHandle < 0) {
                    Bundle bundle = msg.getData();
                    int errorCode = bundle.getInt("errorCode");
                    // The UID from the message is only passed on; the field keeps its value.
                    String uid = bundle.getString("mUid");
                    onConnectFail(errorCode, uid);
                }
                break;
            case MSG_ID_SHOW_PHONE_DECODE_WEAK: // decoder too weak
                showDecodeWeakDialog();
                break;

        }
    }

	/**
	 * Packs the device parameters into the argument bundle. VThreeDevice is stored raw, with 300
	 * marking V3, and supportPtz 1 later adds the PTZ page.
	 */
	public static VideoFragmentLiteOS newInstance(String devName, String uid,
												  String userName, String password, String lockId, int devType,
												  String msgToken,String productName, String modelName,String MAC,String SN,
												  int VThreeDevice,int supportPtz) {
		VideoFragmentLiteOS fragment = new VideoFragmentLiteOS();
		Bundle args = new Bundle();
		args.putString(ARG_DEVNAME, devName);
		args.putString(ARG_UID, uid);
		args.putString(ARG_USERNAME, userName);
		args.putString(ARG_PASSWORD, password);
		args.putString(ARG_LOCKID, lockId);
		args.putInt(ARG_DEVTYPE, devType);
		args.putString(ARG_MSGTOKEN, msgToken);
		args.putString(ARG_PRODUCTNAME, productName);
		args.putString(ARG_MODELNAME, modelName);
		args.putString(ARG_MAC, MAC);
		args.putString(ARG_SN, SN);
		args.putInt(ARG_ISVTHREEDEVICE, VThreeDevice);
		args.putInt(ARG_SUPPORTPTZ,supportPtz);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Copies the arguments into fields and initializes the MP4 recorder once; onDestroy
	 * deinitializes it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {

			mDevName = getArguments().getString(ARG_DEVNAME);
			mUid = getArguments().getString(ARG_UID);
			mUserName = getArguments().getString(ARG_USERNAME);
			mPassword = getArguments().getString(ARG_PASSWORD);
			mLockId = getArguments().getString(ARG_LOCKID);
			mDevType = getArguments().getInt(ARG_DEVTYPE);
			mMsgToken = getArguments().getString(ARG_MSGTOKEN);
			mProductName= getArguments().getString(ARG_PRODUCTNAME);
			mModelName=	getArguments().getString(ARG_MODELNAME);
			mStationMac=getArguments().getString(ARG_MAC);
			mStationSn=getArguments().getString(ARG_SN);
			supportPtz=getArguments().getInt(ARG_SUPPORTPTZ);
			Log.d("LinkBell", "VideoFragment onCreate, uid:" + mUid
					+ ",userName:" + mUserName + ",mStationMac:" +mStationMac+ ",mStationSn:" +mStationSn);
		}
		// Integer.MIN_VALUE marks a payload type not yet seen.
		mVideoPayloadType = Integer.MIN_VALUE;
		mAudioPayloadType = Integer.MIN_VALUE;
		mMP4Recorder.initialize();
	}

	/**
	 * Binds views, builds the ViewPager pages, creates dialogs, sound and the OSD timer, and adds
	 * the StreamView. It also allocates the decode buffers, configures the audio processor and
	 * starts the mic, video and audio threads. Connecting starts later, from
	 * VideoControlOnCreateView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_video, container, false);

		mViewSeperator = rootView.findViewById(R.id.view_seperator);

		mLoadingLayout = rootView.findViewById(R.id.player_loading_layout);
		mRefreshButton = rootView.findViewById(R.id.player_fail_refresh);

		mLayoutLandScapeTopOperationBar = rootView.findViewById(R.id.layout_live_video_top_operation_bar);
		mBtnExitFullScreen = rootView.findViewById(R.id.btn_live_video_exit_full_screen);
		mDevNameLandScape = rootView.findViewById(R.id.tv_dev_name_landscape);
		mBtnBack = rootView.findViewById(R.id.btn_live_view_back);

		mBtnEnterFullScreen = rootView.findViewById(R.id.btn_live_video_enter_full_screen);
		mBtnRecordLand = rootView.findViewById(R.id.btn_record_land);
		mLayoutEndCallLand = rootView.findViewById(R.id.layout_end_call_land);
		mBtnEndCallLand = rootView.findViewById(R.id.btn_end_call_land);
		mBtnAudioLand = rootView.findViewById(R.id.btn_audio_land);
		mLayoutAudioLand = rootView.findViewById(R.id.layout_audio_land);
		mBtnSnapLand = rootView.findViewById(R.id.btn_snap_land);
		mLayoutTalkLand = rootView.findViewById(R.id.layout_talk_land);
		mBtnTalkLand = rootView.findViewById(R.id.btn_talk_land);
		mLayoutOpenLockLand1 = rootView.findViewById(R.id.layout_open_lock1_land);
		mLayoutOpenLockLand2 = rootView.findViewById(R.id.layout_open_lock2_land);
		mBtnOpenLock1Land = rootView.findViewById(R.id.btn_open_lock1_land);
		mBtnOpenLock2Land = rootView.findViewById(R.id.btn_open_lock2_land);

		mTextDevName = rootView.findViewById(R.id.tv_connected_device_name);
		mTextBitrate = rootView.findViewById(R.id.tv_bitrate);
		mTextFps = rootView.findViewById(R.id.tv_video_fps);
		mIconWifiQuality = rootView.findViewById(R.id.iv_wifi_quality);
		mBatteryView = rootView.findViewById(R.id.bv_battery);
		mTextRecordTimeLand = rootView.findViewById(R.id.tv_record_time_land);
		mLayoutTestTool = rootView.findViewById(R.id.layout_player_controller_test_tool);
		mBtnBurnUid = rootView.findViewById(R.id.btn_burn_uid);
		mBtnTFInfo = rootView.findViewById(R.id.btn_tf_info);
		mBtnFWUpgrade = rootView.findViewById(R.id.btn_fw_upgrade);
		mBtnSleepNow = rootView.findViewById(R.id.btn_sleep_now);
		mLayoutTitleBar = rootView.findViewById(R.id.layout_video_fragment_title_bar);
		mPlayerContainer = rootView.findViewById(R.id.layout_player_container);
		mStreamViewerContainer = rootView.findViewById(R.id.layout_player);

		mPlayerControlPortrait = rootView.findViewById(R.id.layout_player_controller_portrait);
		mPlayerControlLandScape = rootView.findViewById(R.id.layout_player_controller_landscape);
		mLayoutVideoOsd = rootView.findViewById(R.id.layout_video_osd);
		mLayoutDevNameBg = rootView.findViewById(R.id.layout_connected_device_name);

		
		mBtnHumanLand = rootView.findViewById(R.id.btn_human_land);
		mBtnHumanLandLayout = rootView.findViewById(R.id.layout_human_detection_land);
		mLayoutVgaLand = rootView.findViewById(R.id.ll_btn_vga_land_layout);
		mLLvgaLayoutLand = rootView.findViewById(R.id.ll_vga_layout_land);
		mTxVgaOneLand = rootView.findViewById(R.id.tx_vga_one_land);
		mTxVgaTwoLand = rootView.findViewById(R.id.tx_vga_two_land);

		mLandTalkCircleProgressView = rootView.findViewById(R.id.btn_talk_land_CircleProgressView);

		mViewPager =rootView.findViewById(R.id.myControlViewPager);
		mVpIndicatorLayout=rootView.findViewById(R.id.ll_viewpager_indicator);
		mIndicatorOne=rootView.findViewById(R.id.iv_Indicator_one);
		mIndicatorTwo=rootView.findViewById(R.id.iv_Indicator_two);
		mLayoutAudioLandTwo = rootView.findViewById(R.id.layout_audio_land_two);
		mBtnAudioLandTwo = rootView.findViewById(R.id.btn_audio_land_two);
		mBtnAudioLandTwo.setOnClickListener(mOnClickListener);
		// Highlights the dot for the selected page: 0 is the control page, anything else the PTZ
		// page.
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				if(position==0){
					mIndicatorOne.setImageResource(R.drawable.viewpager_ring_shape_press);
					mIndicatorTwo.setImageResource(R.drawable.viewpager_ring_shape_normal);
				}else{
					mIndicatorOne.setImageResource(R.drawable.viewpager_ring_shape_normal);
					mIndicatorTwo.setImageResource(R.drawable.viewpager_ring_shape_press);
				}

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// The landscape PTZ pad is drawn at 55% of its layout size.
		mLandPtzLayout = rootView.findViewById(R.id.land_ptz_layout);
		mLandPtzLayout.setScaleX(0.55f);
		mLandPtzLayout.setScaleY(0.55f);
		mIvLandPtzDown = rootView.findViewById(R.id.ptz_down);
		mIvLandPtzUp = rootView.findViewById(R.id.ptz_up);
		mIvLandPtzLeft = rootView.findViewById(R.id.ptz_left);
		mIvLandPtzRight = rootView.findViewById(R.id.ptz_right);
		rootView.findViewById(R.id.ptz_conter).setOnClickListener(mOnClickListener);
		mIvLandPtzDown.setOnClickListener(mOnClickListener);
		mIvLandPtzUp.setOnClickListener(mOnClickListener);
		mIvLandPtzLeft.setOnClickListener(mOnClickListener);
		mIvLandPtzRight.setOnClickListener(mOnClickListener);


		
		
		// Thumbnail cache, written on MSG_ID_GET_THUMBNAIL and checked in onStop.
		mThumbnailCache = new FileCache(getActivity());
		mLoadingDialog = new LoadingDialog.Builder(getActivity())
				.setCancelable(false).create();

		mVideoControlFragment =VideoControlOneFragment.newInstance("1","2");
		mVideoControlFragment.setmOnClickListener(this);
		fragmentArrayList.add(mVideoControlFragment);

		if(1==supportPtz) {
			mDevicePtzFragment = DevicePtzControlFragment.newInstance("4", "5");
			mDevicePtzFragment.setDevicePtzControlListener(this);
			fragmentArrayList.add(mDevicePtzFragment);
		}
		// Child fragment manager, so the pages are nested inside this fragment.
		VideoViewPagerAdapter videoViewPagerAdapter = new VideoViewPagerAdapter(this.getChildFragmentManager(), fragmentArrayList);
		mViewPager.setAdapter(videoViewPagerAdapter);
		WindowManager wm = this.getActivity().getWindowManager();
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mViewPager.getLayoutParams();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		// The ViewPager takes a third of the screen height, so 2400 px gives 800 px;
		// exitFullScreen repeats this.
		lp.height = (int)((float)dm.heightPixels/3);
		mViewPager.setLayoutParams(lp);
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		// Up to 10 sounds can play at once on the system stream. load() returns the sound ID kept
		// in mClickSoundId, and the sample loads asynchronously.
		mSoundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		mClickSoundId = mSoundPool.load(getActivity(), R.raw.camera_click, 1);
		mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		registerBrocast();
		// First run is immediate, then every 1000 ms. The task runs on the timer thread, so it
		// only posts a message.
		mOSDUpdateTimer = new Timer();
		mOSDUpdateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(MSG_ID_UPDATE_OSD);
			}
		}, 0, 1000);
		mTextDevName.setText(mDevName);

		mDevNameLandScape.setText(mDevName);
		// Frames are drawn through an RGB_565 bitmap.
		mStreamViewer = new StreamView(this.getActivity(), Bitmap.Config.RGB_565);

		mStreamViewerContainer.addView(mStreamViewer, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mStreamViewer.setVisibility(View.GONE);
		// The tap detector sees each event first, and only events it does not consume reach the
		// scale detector. Then one- or multi-finger drags pan the video using the average pointer
		// position.
		mStreamViewer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mGestureDetector != null) {
					if (!mGestureDetector.onTouchEvent(event)) {
						if (mScaleGestureDetector != null) {
							mScaleGestureDetector.onTouchEvent(event);
						}
					}
				}
				int pointerCount = event.getPointerCount();
				float sumX = 0;
				float sumY = 0;
				for (int i = 0; i < pointerCount; i ++) {
					sumX += event.getX(i);
					sumY += event.getY(i);
				}
				float averageX = sumX / pointerCount;
				float averageY = sumY / pointerCount;

				// When the finger count changes, the anchor moves to the new average, so the jump
				// in average is not taken as a drag.
				if (pointerCount != lastPointerCount) {
					mLastX = averageX;
					mLastY = averageY;
				}
				lastPointerCount = pointerCount;

				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					float dx = averageX - mLastX;
					float dy = averageY - mLastY;
					double moveLength = Math.sqrt(dx * dx + dy * dy);
					// Moves of 5 px or less are ignored but the anchor still advances. Example: dx
					// 3 and dy 4 give a length of 5, which does not pan.
					if (moveLength > 5) {
						if (mStreamViewer.enableMoveVideo()) {
							mStreamViewer.moveVideo(dx, dy);
						}
					}

					mLastX = averageX;
					mLastY = averageY;
					break;
				// Cancel or up resets the pointer count and falls through to default.
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:

					lastPointerCount = 0;
				default:
					break;
				}
				// Always consumes the event, so the view keeps receiving the gesture.
				return true;
			}
		});
		// Software decoder used when the view reports no hardware decoder.
		mH264Decoder = new H264Decoder(1);
		mH264ByteBuffer = ByteBuffer
				.allocateDirect(MAX_VIDEO_FRAME_SIZE);
		mGopCachBuffer = ByteBuffer
				.allocateDirect(MAX_VIDEO_FRAME_SIZE);
		try {
			// If this throws, mApm stays null. The record thread's first processing call then
			// throws into its catch and capture ends; the playback side checks for null.
			mApm = new Apm(true, true, true, false, true, true, false);
			mApm.HighPassFilter(true);
			mApm.AECClockDriftCompensation(true);
			mApm.AECMSetSuppressionLevel(Apm.AECM_RoutingMode.Speakerphone);
			mApm.AECM(true);
			mApm.NSSetLevel(Apm.NS_Level.Low);
			mApm.NS(true);
			mApm.VAD(false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The mic thread starts now and runs for the life of the view; the mute flag decides
		// whether captured audio is used.
		mIsAudioRecordThreadRun = true;
		mAudioRecordThread = new Thread(RecordAudioRunnable);
		mAudioRecordThread.start();
		if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ZJT)) {
			mBatteryView.setVisibility(View.GONE);
		}

		mLoadingLayout.setVisibility(View.VISIBLE);
		// Queue consumer threads. They run until onDestroy sets their flags, interrupts and joins
		// them.
		mVideoQueueProcess = new VideoQueueProcess("LIVE_VIDEO");
		mVideoQueueProcess.start();

		mAudioQueueProcess = new AudioQueueProcess("LIVE_AUDIO");
		mAudioQueueProcess.start();
		// Global flag set while this page exists; onDestroy clears it.
		LinkBellApplication.isInVideoPage = true;
		// Pinch zoom: begin and end bracket the gesture for StreamView. onScale returns false, so
		// the detector's scale factor keeps accumulating from the last accepted event.
		mScaleGestureDetector = new ScaleGestureDetector(getActivity(), new ScaleGestureDetector.OnScaleGestureListener() {

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				if (mStreamViewer != null) {
					mStreamViewer.onScaleEnd();
				}
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				if (mStreamViewer != null) {
					mStreamViewer.onScaleStart(detector.getFocusX(), detector.getFocusY());
				}
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				if (mStreamViewer != null) {
					mStreamViewer.scaleVideo(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				}
				return false;
			}
		});
		return rootView;
	}

    /**
     * Switches between the full-screen and portrait layouts according to the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) {
            enterFullScreen();
        } else {
            exitFullScreen();
        }
    }

    /**
     * The receiver is registered on the activity and unregistered in onDestroy.
     */
    private void registerBrocast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.doorbell_pressed");
        mDoorbellPressedBCastReceiver = new DoorbellPressedBroadcastReceiver();
        getActivity().registerReceiver(mDoorbellPressedBCastReceiver, filter);
    }


    /**
     * Landscape layout: the player fills the screen; portrait controls, title, OSD, lock row, lamp
     * row and ViewPager are hidden; the landscape controls and top bar are shown; and an active
     * record-time label moves to the landscape copy.
     */
    private void enterFullScreen() {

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

        // Pending hides are cancelled so the controls just shown stay up.
        mHandler.removeCallbacks(hiddenOsdLayoutThread);
        mHandler.removeCallbacks(hiddenPlayerControlLandScapeThread);
        mLayoutVideoOsd.setVisibility(View.GONE);
        mTextDevName.setVisibility(View.GONE);
        mViewSeperator.setVisibility(View.GONE);
        if (mLayoutDevNameBg != null) {
            mLayoutDevNameBg.setVisibility(View.GONE);
        }

        // Lets the view refit the video to its new size.
        mStreamViewer.onOrientationChanged();
        mOpenLampLayout.setVisibility(View.GONE);
        if (!LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_PHILIPS_BELL)) {
            mLayoutVgaLand.setVisibility(View.VISIBLE);
        }
        mVgaLayout.setVisibility(View.GONE);
        if (isRecording) {
            mTextRecordTimeLand.setVisibility(View.VISIBLE);
            mTextRecordTime.setVisibility(View.GONE);
        }
        mViewPager.setVisibility(View.GONE);
        if (1 == supportPtz) {
            mLandPtzLayout.setVisibility(View.VISIBLE);
            mVpIndicatorLayout.setVisibility(View.GONE);
        }

        mLayoutAudioLandTwo.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses enterFullScreen and sizes the ViewPager to a third of the screen height again.
     */
    private void exitFullScreen() {
        dispMode = 0;

        WindowManager windowManager = getActivity().getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);


        RelativeLayout.LayoutParams LP = (RelativeLayout.LayoutParams) mViewPager.getLayoutParams();
        LP.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        LP.height = (int) (metrics.heightPixels / 3.0f);
        mViewPager.setLayoutParams(LP);

        // Show title and control buttons
        mLayoutTitleBar.setVisibility(View.VISIBLE);

        mPlayerControlPortrait.setVisibility(View.VISIBLE);

        // Only one model name, or one vendor build, shows the lock row again here.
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


    /**
     * Handles the UID burn scan (request 1111). It finds the scanned UID in the burn file named in
     * the TEST_TOOL preferences and sends that line's factory data to the device. Lines hold four
     * comma-separated fields, and empty lines are skipped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared first, so any result, including a cancel, restores normal teardown in onStop.
        mIsForBurnUid = false;
        if (requestCode == 1111) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        String uid = bundle.getString("UID");
                        Log.d("LinkBell", "Burn UID:" + uid);
                        String filePath = getActivity().getSharedPreferences("TEST_TOOL", Context.MODE_PRIVATE).getString("UID_BURN_FILE_PATH", "");
                        // Without a configured file path, nothing is burned.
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
                                if (line.length() == 0) {
                                    continue;
                                }

                                String[] args = line.split(",");
                                // A line with the wrong field count shows an alert and marks
                                // found, which suppresses the not-found alert, and scanning
                                // continues with the next line.
                                if (args.length != 4) {
                                    ActivtyUtil.showAlert(getContext(), "UID烧录失败", "UID烧录文件格式错误", "OK");
                                    uidFound = true;
                                    continue;
                                }
                                if (!args[0].equals(uid)) {
                                    continue;
                                }

                                Log.d("LinkBell", "UID:" + args[0]);
                                mProgressDialog.setMessage("正在烧录UID");
                                mProgressDialog.show();
                                ECFactoryDataParam param = new ECFactoryDataParam();
                                param.setP2PUid(args[0]);
                                param.setP2PPwd(args[1]);
                                param.setWiPNKey(args[2]);
                                param.setLicense(args[3]);
                                EasyCamFactoryDataSetCommand cmd = new EasyCamFactoryDataSetCommand(mHandle, param);
                                // The progress dialog stays up until EasyCamFactoryDataSetCommand
                                // reports; a negative send result closes it at once.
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

    /**
     * Leaving the screen ends the session unless the scanner is open. With no session, or one
     * already terminating, the activity finishes now; otherwise termination finishes it after
     * logout. A thumbnail is also requested if none is cached.
     */
    @Override
    public void onStop() {
        Log.d("LinkBell", "VideoFragment onStop");

        if (!mIsForBurnUid) {
            if (mHandle < 0 || mIsTerminating) {
                Log.d("LinkBell", "Finish activity");
                if (getActivity() != null) {
                    getActivity().finish();
                }
            } else {
                terminateConnection(mHandle, TERMINATE_TYPE_FINISH);
            }
        }

        if (mThumbnailCache != null) {
            boolean isThumbnailAbsent;
            // 0x300..0x305 is the same station range as 768..773 elsewhere.
            if (mDevType >= 0x300 && mDevType <= 0x305) {
                isThumbnailAbsent = null == mThumbnailCache.getBitmap("Thumbnail_" + mStationSn + "_large");
            } else {
                isThumbnailAbsent = null == mThumbnailCache.getBitmap("Thumbnail_" + mUid + "_large");
            }

            if (isThumbnailAbsent) {
                // The message runs later on the main thread; the handler case checks getActivity()
                // before it grabs a frame.
                mHandler.sendEmptyMessage(MSG_ID_GET_THUMBNAIL);
            }
        }

        super.onStop();
    }

    /**
     * Teardown order matters. The timer and handler work stop first, then recording, then the
     * stream callback is detached so no new frames arrive. The queue threads are stopped and
     * joined before the AudioTrack and codec they use are released. The mic thread is joined
     * before the audio processor it uses is closed, and the recorder is deinitialized last.
     */
    @Override
    public void onDestroy() {
        Log.d("LinkBell", "VideoFragment onDestroy");
        if (mDoorbellPressedBCastReceiver != null) {
            getActivity().unregisterReceiver(mDoorbellPressedBCastReceiver);
            mDoorbellPressedBCastReceiver = null;
        }
        // The OSD timer is stopped first so it posts no more ticks. Pending UI messages and
        // auto-hide tasks are removed so none run against a destroyed fragment.
        mOSDUpdateTimer.cancel();
        mSoundPool.release();
        mHandler.removeMessages(MSG_ID_UPDATE_OSD);
        mHandler.removeMessages(MSG_ID_RECONNECT);
        mHandler.removeMessages(MSG_ID_START_MIC);
        mHandler.removeCallbacks(hiddenOsdLayoutThread);
        mHandler.removeCallbacks(hiddenPlayerControlLandScapeThread);
        stopVideoRecording();

        if (mEasyCamApi != null) {
            mEasyCamApi.setAVStreamCallback(null);
            mEasyCamApi = null;
        }

        // Muting first makes the mic thread discard its data and the audio queue skip playback
        // during teardown.
        mIsMicrophoneMute = true;
        mIsPlaybackMute = true;

        mVideoFrameQueue.clear();
        // The flag and the interrupt together end the loop, including a take() that is blocked.
        mVideoQueueProcess.interrupt();
        mVideoQueueProcess.interrupt = true;

        mAudioFrameQueue.clear();
        mAudioQueueProcess.interrupt = true;
        mAudioQueueProcess.interrupt();

        mGopCachFrameQueue.clear();

        // Joining guarantees no onTake is still running when the queue's audio resources are
        // released below.
        try {
            mVideoQueueProcess.join();
            mAudioQueueProcess.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mAudioFrameQueue.release();
        // Ends the mic loop; join waits for its recorder to stop and be released.
        mIsAudioRecordThreadRun = false;
        if (mAudioRecordThread != null) {
            try {
                mAudioRecordThread.join();
                mAudioRecordThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        synchronized (mApmSyncObj) {
            if (mApm != null) {
                mApm.close();
                mApm = null;
            }
        }

        // The recorder is set to null under the lock, so queue threads that check it under the
        // same lock stop writing.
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

    /**
     * Called by the host. In landscape, back returns to portrait; otherwise it takes the same exit
     * path as end call.
     */
    public void onBackPressed() {
        if (dispMode == 1) {
            if (getActivity() != null) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        } else {
            mNeedFinish = true;
            if (mHandle < 0) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            } else {
                terminateConnection(mHandle, TERMINATE_TYPE_FINISH);
            }
        }
    }

    /**
     * Sets both record buttons first, starts or stops recording, and rolls the selection back if
     * that fails. A success vibrates for 50 ms.
     */
    private void toRecord(View view) {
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


    /**
     * Offers to open this app's details settings page; if that intent throws, the general settings
     * page opens instead.
     */
    private void showAudioPermissionError() {
        CustomAlertDialog.Builder alertBuilder = new CustomAlertDialog.Builder(getActivity());
        alertBuilder.setTitle(R.string.doorbell_main_self_start_check_alert_title);
        alertBuilder.setMessage(Paths.getAppName(getActivity()) + getString(R.string.authority_request_microphone_android));
        alertBuilder.setNegativeButton(R.string.doorbell_main_enable_self_start_alert_go_setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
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
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Returns true if already granted. Otherwise it fires the runtime request with
     * PERMISION_RECORD_AUDIO and returns false without waiting for the answer.
     */
    private boolean checkAudioPermission() {
        int permission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // No microphone permission yet, request it
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO},
                    PERMISION_RECORD_AUDIO);
            return false;
        }
        return true;
    }

    /**
     * Siren dialog. A tap starts siren type 1 with repeat -1, or stops it when mAlertState is 1,
     * and shows loading with the button disabled until the listener reports.
     */
    private void showOpenAlertDialog() {
        final ButtomDialogView buttomDialogView = new ButtomDialogView(getActivity(), R.layout.open_alert_dialog_layout, true, true);
        buttomDialogView.show();
        final ImageView mOpenAlertImage = buttomDialogView.findViewById(R.id.ima_dialog_open_alert);
        final RelativeLayout mOpenAlertLoadinglayout = buttomDialogView.findViewById(R.id.open_alert_loading_layout);

        mOpenAlertImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mOpenAlertLoadinglayout.setVisibility(View.VISIBLE);
                mOpenAlertImage.setEnabled(false);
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
        // Result 1 selects the icon, 0 clears it, and -1 only re-enables it.
        setmSetLampStateListener(new SetLampStateListener() {
            @Override
            public void setAlertListener(int value) {
                mOpenAlertLoadinglayout.setVisibility(View.GONE);
                mOpenAlertImage.setEnabled(true);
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

    /**
     * Lamp dialog. The switch toggles the lamp, and the ring bar sets LED intensity when released.
     * Each send shows loading and disables the controls until the listener reports. The bar is
     * usable only while the lamp is on, and the panel is drawn at half alpha when it is off.
     */
    private void showOpenLampDialog() {
        ButtomDialogView buttomDialogView = new ButtomDialogView(getActivity(), R.layout.open_lamp_dialog_layout, true, true);
        buttomDialogView.show();
        RingSeekBar mRingSeekBar = buttomDialogView.findViewById(R.id.RingSeekBar_open_lamp_light_value);
        ImageView mOpenLampImage = buttomDialogView.findViewById(R.id.ima_dialog_open_lamp);
        ImageView lampTimeView = buttomDialogView.findViewById(R.id.ima_dialog_open_lamp_time);
        final RelativeLayout lampLayout = buttomDialogView.findViewById(R.id.dialog_open_lamp_rl);
        RelativeLayout mLoading = buttomDialogView.findViewById(R.id.open_lamp_loading_layout);
        if (mlampState == 1) {
            mRingSeekBar.setEnabled(true);
            lampLayout.setAlpha(1.0f);
            mOpenLampImage.setSelected(true);
        } else {
            mOpenLampImage.setSelected(false);
            mRingSeekBar.setEnabled(false);
            lampLayout.setAlpha(0.5f);
        }
        lampTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != getActivity()) {
                    ActivtyUtil.openToast(getActivity(), getString(R.string.station_sdcard_format_tips));
                }

            }
        });
        mOpenLampImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoading.setVisibility(View.VISIBLE);
                mOpenLampImage.setEnabled(false);
                mRingSeekBar.setEnabled(false);
                ECSetOpenLampParam param = new ECSetOpenLampParam();
                // Requests the opposite of the cached state: 1 becomes 0, and anything else,
                // including -1 for unknown, becomes 1.
                if (mlampState == 1) {
                    param.setmLampState(0);
                } else {
                    param.setmLampState(1);
                }
                EasyCamOnOffLampCommand command = new EasyCamOnOffLampCommand(mHandle, param);
                ECCommander.getInstance().send(command);
            }
        });
        setmSetLampStateListener(new SetLampStateListener() {
            @Override
            public void setAlertListener(int result) {

            }

            @Override
            public void setLampListener(int result) {
                mLoading.setVisibility(View.GONE);
                mOpenLampImage.setEnabled(true);
                if (result == 1) {
                    mOpenLampImage.setSelected(true);
                    mRingSeekBar.setEnabled(true);
                    lampLayout.setAlpha(1.0f);
                } else if (result == 0) {
                    mOpenLampImage.setSelected(false);
                    mRingSeekBar.setEnabled(false);
                    lampLayout.setAlpha(0.5f);
                }
            }

            // A -1 result means failure. It re-enables the controls but leaves the bar where the
            // user put it.
            @Override
            public void setLedValueListener(int result) {
                mLoading.setVisibility(View.GONE);
                mOpenLampImage.setEnabled(true);
                mRingSeekBar.setEnabled(true);
                if (result != -1) {
                    mRingSeekBar.setProgress(result);
                }
            }
        });
        // One param object is reused for every release and carries the latest progress.
        final ECLedFillLightParam ecLedFillLightParam = new ECLedFillLightParam();
        ecLedFillLightParam.setmIntensity(mLedValue);
        mRingSeekBar.setProgress(mLedValue);
        mRingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {


            }

            // Only the release sends a command, so a drag produces one request.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.e("lampdev", "onStopTrackingTouch progress" + seekBar.getProgress());
                mLoading.setVisibility(View.VISIBLE);
                mOpenLampImage.setEnabled(false);
                mRingSeekBar.setEnabled(false);
                ecLedFillLightParam.setmIntensity(seekBar.getProgress());
                EasyCamSetLedFillLightSettingCommand command = new EasyCamSetLedFillLightSettingCommand(mHandle, ecLedFillLightParam);
                ECCommander.getInstance().send(command);
            }
        });
    }

    /**
     * mStreamType is not updated here. The dialog is shown only if it exists and isn't already
     * up.
     */
    private void toSwitchVga(int streamType) {
        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.setMessage(getString(R.string.video_mode_alert));
            mProgressDialog.show();
        }
        ECVthreeChangeStreamParam param = new ECVthreeChangeStreamParam();
        param.setmStreamType(streamType);
        if(mDevType >= 0x300 && mDevType <= 0x305) {
            EsVthreeChangeStreamCommand command = new EsVthreeChangeStreamCommand(mHandle, param);
            ECCommander.getInstance().send(command);
        }else {
            MyECVthreeChangeStreamCommand command = new MyECVthreeChangeStreamCommand(mHandle, param);
            ECCommander.getInstance().send(command);
        }
    }

    /**
     * Creates a new connector for the device kind and loads the saved stream type, keyed by serial
     * number for stations and by UID otherwise. It updates the labels and stores the handle
     * returned by start(). The battery stays hidden until device info arrives.
     */
    private void startConnectToDevice() {
        Log.d("LinkBell", "Start connect to device");
        mBatteryView.setVisibility(View.GONE);
        SharedPreferences sharedPreferences =  getActivity().getSharedPreferences("StreamType",Context.MODE_PRIVATE);
        mEasyCamApi = EasyCamApi.getInstance();

        if (mDevType >=  0x300 && mDevType <= 0x305) {
            mStationPeerConnector = new StationPeerConnector();
            // -1 when no type was ever saved for this device.
            mStreamType = sharedPreferences.getInt(mStationSn, -1);
            toShowStreamType();
            if (!mStationPeerConnector.isConnecting()) {
                mHandle = mStationPeerConnector.start(mUid, mPassword);
            }
        } else {
            mECPeerConnector = new EasyCamPeerConnector();
            mStreamType = sharedPreferences.getInt(mUid, -1);
            toShowStreamType();
            if (!mECPeerConnector.isConnecting()) {
                mHandle = mECPeerConnector.start(mUid, mPassword);
            }
        }
    }

    /**
     * Applies the saved type. 1 is passed to whichever connector exists, with the current mode
     * labelled smooth. Anything else, including -1, becomes 0 and is labelled HD without telling
     * the connector.
     */
    private void toShowStreamType() {
        if(mStreamType == 1){
            // For a station device only the station connector is made, so the else branch reaches
            // it.
            if(mECPeerConnector != null){
                mECPeerConnector.setmStreamType(mStreamType);
            }else {
                mStationPeerConnector.setmStreamType(mStreamType);
            }
            mTxVgaOne.setText(R.string.video_mode_hd);
            mTxVgaOneLand.setText(R.string.video_mode_hd);
            mTxVgaTwo.setText(R.string.video_mode_smooth);
            mTxVgaTwoLand.setText(R.string.video_mode_smooth);
        }else {
            mStreamType = 0;
            mTxVgaOne.setText(R.string.video_mode_smooth);
            mTxVgaOneLand.setText(R.string.video_mode_smooth);
            mTxVgaTwo.setText(R.string.video_mode_hd);
            mTxVgaTwoLand.setText(R.string.video_mode_hd);
        }
    }

    /**
     * Drops every queued command before teardown so nothing queued reaches this handle after
     * termination starts. Each call builds a new cached thread pool for the terminate task.
     */
    private synchronized void terminateConnection(int handle, int terminateType) {
            ECCommander.getInstance().dropAllCommand();
            Log.d("LinkBell", "terminateConnection");
            new ECTerminateTask(handle).executeOnExecutor(Executors.newCachedThreadPool(),new Integer[]{terminateType});
    }
    /**
     * Shown when device info reports the wrong SD card type. Ignore stores true under the UID in
     * isIgnoreSd, so the dialog is not shown again; format opens the confirmation dialog.
     */
    private void showSdCardTypeErrorDialog() {
        if(null!=getActivity()) {
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getContext());
            builder.setTitle(R.string.doorbell_main_self_start_check_alert_title);
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = layoutInflater.inflate(R.layout.dialog_sd_card_type_error_layout, null);
            builder.setContentView(layout);
            builder.setNegativeButton(getString(R.string.ignore_title), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    SharedPreferences.Editor editor = getActivity().getSharedPreferences("isIgnoreSd",
                            Context.MODE_PRIVATE).edit();
                    editor.putBoolean(mUid,true);
                    editor.apply();
                }
            });
            builder.setPositiveButton(getString(R.string.remote_sd_card_format), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    showFormatSdDialog();
                }
            });
            final CustomAlertDialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * 格式化dialog
     */
    private void showFormatSdDialog() {
        // Confirmation before formatting. Start shows loading until EasyCamSdFormatCommand
        // reports.
        if (getActivity() != null) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Dialog);
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = layoutInflater.inflate(R.layout.dialog_new_format_sd_layout, null);
            Button btStart = layout.findViewById(R.id.station_format_btn_start);
            Button btCancel = layout.findViewById(R.id.station_format_btn_cancel);
            builder.setView(layout);
            final AlertDialog formatDialog = builder.create();
            formatDialog.setCancelable(false);

            formatDialog.show();

            btStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    formatDialog.dismiss();
                    if (mLoadingDialog != null) {
                        mLoadingDialog.toShow();
                    }
                    EasyCamSdFormatCommand command = new EasyCamSdFormatCommand(mHandle, new ECSdFormatParam());
                    ECCommander.getInstance().send(command);
                }
            });
            btCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    formatDialog.dismiss();
                }
            });
        }
    }


    /**
     * 截图保存
     *
     * @param uid
     * @param bitmap
     */
    public void doSnapshot(String uid, Bitmap bitmap) {
        // Shrinks a copy of the frame toward the bottom-right corner (scale 1 to 0.2 over 1 s,
        // pivot at 100% of its own size) and removes it after 2 s. Meanwhile Snapshot saves the
        // bitmap in the background.
        final ImageView imageView = new ImageView(getActivity());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(layoutParams);
        imageView.setImageBitmap(bitmap);
        AnimationSet animationSet = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.2f, 1.0f,
                0.2f, ScaleAnimation.RELATIVE_TO_SELF, 1.0f,
                ScaleAnimation.RELATIVE_TO_SELF, 1.0f);
        animationSet.addAnimation(scaleAnimation);
        animationSet.setDuration(1000);
        animationSet.setFillAfter(true);
        imageView.setAnimation(animationSet);
        mStreamViewerContainer.addView(imageView);
        imageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mStreamViewerContainer.removeView(imageView);
            }
        }, 2000);
        new Snapshot(getActivity(), uid, bitmap).executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
    }

    /**
     * 对讲
     *
     * @param enabled
     */
    protected boolean onMicEnabled(boolean enabled, boolean isClose) {
        // Always returns true; the outcome arrives later in TalkOnOffControlCommand.
        Log.d("LinkBell", "onMicEnabled, enabled:" + enabled + ",handle:" + mHandle);

        ECTalkControlParam param = new ECTalkControlParam();
        param.setIsEnable(enabled);
        param.setmIsClose(isClose);
        TalkOnOffControlCommand command = new TalkOnOffControlCommand(mHandle, param);
        ECCommander.getInstance().send(command);
        return true;
    }

    /**
     * Starting creates an MP4 named from the UID and the current time, using the current video
     * size and 16000. It flushes the GOP cache into the file, then sets mIsRecording so the queue
     * threads append. Returns false if the directory or the file cannot be created.
     */
    private boolean onRecordEnabled(View view, boolean enabled) {
        if (enabled) {
            Log.d("LinkBell", "Start record");
            File dir = Paths.getRecordingDirectory(getContext(), Paths.getAppName(getContext()));
            if (dir == null) {
                Log.e("LinkBell", "Get record directory fail");
                Toast.makeText(getContext(), R.string.GettingFilePathFail, Toast.LENGTH_SHORT).show();
                return false;
            }
            String fileName = Paths.getFormattedName(mUid, "mp4", System.currentTimeMillis());
            mRecordFile = new File(dir, fileName);

            String filePathUtf8 = mRecordFile.getAbsolutePath();
            int ret = mMP4Recorder.createMp4File(filePathUtf8, mVideoWidth,mVideoHeight, 16000);
            if (ret == 0) {
                mGopCachFrameQueue.todrainTo();
                startRecordingTimer();
                mIsRecording = true;
            } else {
                mIsRecording = false;
                return false;
            }
        } else {
            Log.d("LinkBell", "Stop record");
            stopVideoRecording();
        }
        return true;
    }

    /**
     * Stops the timer and closes the file under the lock. When SdkVersionUtils.checkedAndroid_Q()
     * is true, it copies the file to a public path, then media-scans it. It is also called from
     * onDestroy and release, and a null mRecordFile skips the copy and scan.
     */
    private void stopVideoRecording() {
        stopRecordingTimer();
        synchronized (mMP4RecorderSyncObj){
            if(mMP4Recorder != null){
                mMP4Recorder.closeMp4File();
            }
            mIsRecording = false;
        }
        if (mRecordFile != null) {
            if(SdkVersionUtils.checkedAndroid_Q()){
                ImageFileCache.copyPrivateToPublicpath(getActivity(),mRecordFile.getPath(),mRecordFile.getName(),false);
            }
            Paths.mediaScan(getContext(), mRecordFile);
            mRecordFile = null;
        }
    }

    /**
     * The label shows for the current orientation; rotation swaps it using isRecording.
     */
    private void startRecordingTimer(){
        isRecording = true;
        // The timer is static, so a second schedule while one runs is ignored.
        RecordingTimer.schedule(mTextRecordTime,mTextRecordTimeLand);
        if(dispMode == 0){
            mTextRecordTime.setVisibility(View.VISIBLE);
        }else {
            mTextRecordTimeLand.setVisibility(View.VISIBLE);
        }
    }

    private void stopRecordingTimer(){
        isRecording = false;
        RecordingTimer.stop();
        mTextRecordTime.setVisibility(View.GONE);
        mTextRecordTimeLand.setVisibility(View.GONE);
    }

    /**
     * Public hook for the host to close any recording in progress.
     */
    public void release(){
        stopVideoRecording();
    }

    /**
     * The host must implement OnFragmentInteractionListener, or attach throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Maps a login result code to a message, hides loading and terminates the session with
     * TERMINATE_TYPE_FAIL. An authorization failure asks for a new password instead.
     */
    private void onConnectFail(int reason, String addr) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        String msg;
        switch (reason) {
            case ECPeerConnector.LOGIN_RESULT_TIMEOUT:
                msg = getString(R.string.Timeout);
                break;
            case ECPeerConnector.LOGIN_RESULT_FAIL_UNKOWN:
                msg = getString(R.string.Unknown_Reason);
                break;
            case ECPeerConnector.LOGIN_RESULT_RESULT_FORMAT_ERROR:
                msg = getString(R.string.Unknown_Reason);
                break;
            case ECPeerConnector.LOGIN_RESULT_EXCEED_MAX_CONNECTION:
                // Too many connections gives an empty message, so the refresh button reads only
                // the comma and the refresh text.
                msg = "";
                break;
            case ECPeerConnector.LOGIN_RESULT_AUTH_FAIL:
                msg = getString(R.string.Unauthorized);
                break;
            case ECPeerConnector.LOGIN_RESULT_CONNECT_FAIL:
                msg = getString(R.string.Camera_Offline);
                break;
            default:
                msg = getString(R.string.Unknown_Reason);
                break;
        }
        Log.d("LinkBell", "Connect fail:"+ msg);
        mLoadingLayout.setVisibility(View.GONE);
        // An unauthorized result tears down the connection with TERMINATE_TYPE_FAIL and asks for a
        // new password instead of updating the refresh text.
        if (reason == ECPeerConnector.LOGIN_RESULT_AUTH_FAIL) {
            terminateConnection(mHandle, TERMINATE_TYPE_FAIL);
            PasswordErrorAlertDialog.Builder builder = new PasswordErrorAlertDialog.Builder(getContext());
            builder.setTitle(R.string.PasswordErrorPrompt);
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = layoutInflater.inflate(R.layout.password_error_edit, null);
            builder.setContentView(layout);
            // Retry reads the subscription flag from column 6 and saves the new password with the
            // device row, storing station types as type 14. It then posts MSG_ID_RECONNECT, which
            // connects only once termination has reset mHandle to -1.
            builder.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    DevListDatabaseHelper dbHelper = new DevListDatabaseHelper(getContext());
                    if (mUid != null) {
                        Cursor cursor = null;
                        try {
                            cursor = dbHelper.query(mUid);
                            cursor.moveToFirst();
                            mNeedSubscribeMessage = cursor.getInt(6);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    EditText editText = layout.findViewById(R.id.et_password_error_edit_password);
                    String pw = editText.getText().toString().trim();
                    ContentValues cv = new ContentValues();
                    if(mDevType >= 0x300 && mDevType <= 0x305) {
                        cv.put("devType", 14);
                    }else {
                        cv.put("devType", mDevType);
                    }
                    cv.put("devName", mDevName);
                    cv.put("uid", mUid);
                    cv.put("userName", mUserName);
                    cv.put("password", pw);
                    cv.put("notification", 0);
                    cv.put("lockId", mLockId);
                    cv.put("msgToken", mMsgToken);
                    mPassword = pw;
                    try {
                        dbHelper.update(cv, mUid);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        dbHelper.close();
                    }
                    mHandler.sendEmptyMessage(MSG_ID_RECONNECT);
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mRefreshButton.setText(String.format(Locale.getDefault(), "%s,%s",
                            getString(R.string.Unauthorized), getString(R.string.Refresh)));
                }
            });
            PasswordErrorAlertDialog myAlertDialog = builder.create();
            myAlertDialog.setCancelable(false);
            myAlertDialog.setCanceledOnTouchOutside(false);
            myAlertDialog.show();
        } else {
            // While a termination is running, the refresh button keeps its old text.
            if(!mIsTerminating) {
                mRefreshButton.setText(String.format(Locale.getDefault(), "%s,%s", msg, getString(R.string.Refresh)));
            }
            terminateConnection(mHandle, TERMINATE_TYPE_FAIL);
        }
    }

    /**
     * Runs after a successful login. It stores the battery values and compares the stored push
     * token (column 8) with the new one, resubscribing in a background thread if it changed while
     * subscribed (column 6 nonzero). Then it requests device info, registers the A/V callback and
     * enables the controls.
     */
    private void toDoSuccess(final String tempUid, final int tempToken, final int isCharging, final int batPercent) {
        DevListDatabaseHelper dbHelper;
        this.mIsCharging = isCharging;
        this.mbatPercent = batPercent;
        dbHelper = new DevListDatabaseHelper(getContext());
        Cursor cursor = dbHelper.query(mUid);
        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            // Columns: 8 stored token, 6 subscription flag, 2 device name.
            int storedToken = cursor.getInt(8);
            int subscrip = cursor.getInt(6);
            deviceName = cursor.getString(2);
            cursor.close();
            // Example: stored token 5, new token 7, subscription 1 leads to resubscription.
            if(storedToken != tempToken && subscrip != 0){
                mNeedSubscribeMessage = 1;
            }
        }
        final ContentValues contentValue = new ContentValues();
        contentValue.put("reserve2", tempToken);
        // LAN test mode never subscribes.
        if(!AppConstants.isLanTestMode && mNeedSubscribeMessage != 0){
            new Thread(new Runnable() {
                public void run() {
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
                    // The row, with the new token and notification state, is written on this
                    // worker thread, and the helper is closed afterwards.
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
        mHandler.sendEmptyMessage(MSG_ID_START_GET_FW_VER);

        // Registering the callback starts frame delivery into the queues.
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
        mBtnAudioLand.setEnabled(true);
        mBtnAudioLandTwo.setEnabled(true);
        mBtnAudioLandTwo.setSelected(true);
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
        // Playback starts on, with the buttons selected, except for one vendor build and the
        // listed device types, which start muted.
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
            mIsPlaybackMute = true;
            mBtnAudio.setSelected(false);
            mBtnAudioYieye.setSelected(false);
            mBtnAudioLand.setSelected(false);
            mBtnAudioLandTwo.setSelected(false);
        }else{
            if(mDevType == 0 || 11 == mDevType || 12 == mDevType
                    || 770 == mDevType || 771 == mDevType || 772 == mDevType
                    || 16 == mDevType || 17 == mDevType || 18 == mDevType
                    || 773 == mDevType){
                mIsPlaybackMute = true;
                mBtnAudio.setSelected(false);
                mBtnAudioYieye.setSelected(false);
                mBtnAudioLand.setSelected(false);
                mBtnAudioLandTwo.setSelected(false);
            }
        }
    }

    /**
     * Reads the stream fully in 1 KB chunks and decodes it with the platform default charset. Any
     * exception returns null, which then makes the caller's JSON parse throw into its catch.
     */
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
            return new String(bts);		//将数组转成字符串

        }catch (Exception e) {
            return null;
        }
    }

    /**
     * Applies a confirmed stream type: dismisses the progress dialog, relabels, and saves the type
     * under the serial number for stations or the UID otherwise.
     */
    private void toChangeStreamSucces(ECVthreeChangeStreamParam param){
        if (getActivity() != null) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mStreamType = param.getmStreamType();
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
            // startConnectToDevice reads this value back on the next connect.
            SharedPreferences spsSettings = getActivity().getSharedPreferences("StreamType", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = spsSettings.edit();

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
        // OK requests stream type 1, the mode labelled smooth.
        if (getActivity() != null) {
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
            builder.setMessage(R.string.phone_decode_weak_message);
            builder.setTitle(R.string.doorbell_main_self_start_check_alert_title);
            builder.setPositiveButton(R.string.btn_ok,
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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

    /**
     * Audio queue whose onTake plays 16 kHz mono PCM through an AudioTrack in 320-byte (10 ms)
     * frames and gives each played frame to the echo canceller as its reference. While recording
     * it also encodes the PCM to AAC for the MP4. The constructor creates the AudioTrack and the
     * codec, and release() frees them.
     */
    private class IECAudioFrameQueue extends ECAudioFrameQueue {
        private int mAudioTrackMinBufSize;
        private AudioTrack mAudioTrack;
        private final Object mAudioTrackSyncObj = new Object();
        private boolean mGetAudioPayloadType;
        /**
         * Collects PCM until a full AAC input frame of aacEncFrameLen bytes is available.
         */
        private byte[] encPcmBuf = new byte[4096];
        private int encPcmBufLen = 0;
        private int aacEncFrameLen = 0;
        private final Object aacCodecSyncObj = new Object();
        /**
         * Checked under aacCodecSyncObj, so encoding never runs after release() has deinitialized
         * the codec.
         */
        private boolean aacCodecInited;
        private ByteBuffer mAACByteBuffer = ByteBuffer.allocateDirect(4096);

        IECAudioFrameQueue(int capacity) {
            super(capacity);
            // Mono 16-bit output, matching the 16 kHz mono PCM the queue delivers.
            this.mAudioTrackMinBufSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The buffer is twice the minimum size.
            this.mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    this.mAudioTrackMinBufSize * 2, AudioTrack.MODE_STREAM);
            this.mAudioTrack.play();

            // init returns the AAC input frame length in bytes, used to slice encPcmBuf.
            this.aacEncFrameLen = AACDecoder.getInstance().init(16000, 1);
            aacCodecInited =  true;
        }

        /**
         * Called from onDestroy after the consumer thread has been joined.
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

        private final int AEC_FRAME_SIZE = 160;
        private byte[] mAudioBuf = new byte[4096];    // 存放多余的单声道PCM帧数据
        private int mAudioBufSize = 0;
        short[] aecTmpIn = new short[AEC_FRAME_SIZE];     // 回声消除用

        /**
         * Appends the input to mAudioBuf, plays whole 320-byte frames, and moves the remainder to
         * the front for the next call. Example: 100 left over plus 640 in makes 740, so two frames
         * play and 100 are kept. Input that would bring the buffer to 4096 or more is dropped, and
         * nothing happens without a session.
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
                for (int remain = mAudioBufSize; remain >= frame_size; remain -= frame_size) {
                    // Muted frames are still consumed, so the buffer does not grow.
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
                                    mApm.ProcessRenderStream(aecTmpIn, 0);        // 回声参考信号
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    pos += frame_size;
                }

                // Example: 740 bytes with pos 640 moves the last 100 bytes to index 0.
                System.arraycopy(mAudioBuf, pos, mAudioBuf, 0, mAudioBufSize - pos);       // 剩余的PCM数据存放到缓存前
                mAudioBufSize -= pos;
            }
        }

        /**
         * Returns true on every path. While the activity is finishing, frames are taken and
         * ignored; otherwise they count toward the bitrate, play, and feed the recorder.
         */
        @Override
        protected boolean onTake(byte[] buf, int len, int payloadType, long timestamp, int cseq) {
            if ((getActivity() != null && getActivity().isFinishing())) {
                return true;
            }

            if (!mGetAudioPayloadType) {
                mGetAudioPayloadType = true;
                mAudioPayloadType = payloadType;

            }
            mReceivedStreamSize += len;

            processPCMAudioData(buf, len, 16000, 1);

            synchronized (mMP4RecorderSyncObj) {
                if (mMP4Recorder != null && mIsRecording && mAACBuf != null && getActivity() != null) {
                    // A chunk is copied only if it keeps the buffer under 4096 bytes. Then every
                    // whole AAC input frame is encoded and the rest shifted down. Example: frame
                    // length 2048 and buffer 2560 encode one frame and keep 512.
                    if (this.encPcmBufLen + len < encPcmBuf.length) {
                        System.arraycopy(buf, 0, encPcmBuf, this.encPcmBufLen, len);
                        this.encPcmBufLen += len;
                    }

                    while (this.encPcmBufLen >= this.aacEncFrameLen) {
                        int outAACLen = 0;
                        synchronized(aacCodecSyncObj) {
                            if (aacCodecInited) {
                                outAACLen = AACDecoder.getInstance().encode(encPcmBuf, this.aacEncFrameLen, mAACBuf);
                            }
                        }
                        if (outAACLen > 0) {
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

                    mGopCachBuffer.rewind();
                    mGopCachBuffer.put(buf, 0, len);
                    synchronized (mMP4RecorderSyncObj) {
                        if (mMP4Recorder != null) {
                            mMP4Recorder.writeVideoData(mGopCachBuffer, len, timestamp);
                        }
                    }

                    // Each frame is added back, so the cache still holds the current group after
                    // draining.
                    mGopCachFrameQueue.add(buf, len, timestamp);
                }
            } else {
                Log.e("VideoFragmentLiteOS", "SparseArray is null");
            }
        }

    }

    private class IECVideoFrameQueue extends ECVideoFrameQueue {
        /**
         * Until a frame with frameIdx 1 arrives, frames are counted but not drawn or recorded.
         */
        private boolean mNeedWaitIDR = true;
        private boolean mGetVideoPayloadType;
        private boolean mHasThumbnailSaved = false;

        IECVideoFrameQueue(int initialCapacity) {
            super(initialCapacity);
        }

        @Override
        protected boolean onTake(byte[] data, int byteCount, int payloadType, long timeStamp, int frameIdx,
                                 int imageWidth, int imageHeight, int imageVersion, int notificationType,
                                 int notificationCode, int fillLightState, IVPRect[] vpRects) {
            if (!mGetVideoPayloadType) {
                mGetVideoPayloadType = true;
                mVideoPayloadType = payloadType;
                // The frame rate is fixed at 15 rather than read from the stream.
                mVideoFrameRate = 15;
                mVideoWidth = imageWidth;
                mVideoHeight = imageHeight;
            }

            // Low 16 bits carry the Wi-Fi signal quality
            if (imageVersion != 0) {
                // Example: imageVersion 0x0003005A gives quality 0x5A = 90, four bars. Only a
                // change posts an update.
                if (mWifiQuality != (imageVersion & 0xFFFF)) {
                    mWifiQuality = imageVersion & 0xFFFF;
                    mHandler.sendEmptyMessage(MSG_ID_UPDATE_WIFI_QUALITY);
                }
            }

            mReceivedStreamSize += byteCount;
            mVideoFps++;

            if (mNeedWaitIDR) {
                if (frameIdx != 1) {
                    Log.d("LinkBell", "Wait IDR frame");
                    return true;
                }
                mNeedWaitIDR = false;
            }
            ((Buffer) mH264ByteBuffer).rewind();
            // Copies the frame into the direct buffer that the software decoder and the recorder
            // read from; it must fit in 524288 bytes.
            mH264ByteBuffer.put(data, 0, byteCount);


            if (mStreamViewer.isSurfaceReady()) {
                if (mStreamViewer.isHWDecoderSupported()) {
                    // A hardware decode failure switches the view to forced software decoding.
                    if (!mStreamViewer.hardDecodeImage(data, byteCount, imageWidth, imageHeight)) {
                        Log.w("LinkBell", "Change to software decoder");
                        mStreamViewer.setForceSoftwareDecode(true);
                    }
                }
                if (!mStreamViewer.isHWDecoderSupported()) {
                    // A size different from mVideoWidth and mVideoHeight gets a new software
                    // decoder.
                    if (mVideoWidth != imageWidth || mVideoHeight != imageHeight) {
                        if (null != mH264Decoder)
                            mH264Decoder = null;
                        mH264Decoder = new H264Decoder(1);
                    }

                    mH264Decoder.consumeNalUnitsFromDirectBuffer(mH264ByteBuffer, byteCount, timeStamp);
                    int width = mH264Decoder.getWidth();
                    int height = mH264Decoder.getHeight();

                    // The output buffer is reallocated when it is missing or the decoded size
                    // differs. A negative output size drops the frame and returns false.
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

                    // The first frame drawn in software schedules a thumbnail save one second
                    // later.
                    if (mHasThumbnailSaved == false) {
                        mHandler.sendEmptyMessageDelayed(MSG_ID_GET_THUMBNAIL, 1000L);
                        mHasThumbnailSaved = true;
                    }
                }
            }

            // Frames go to the MP4 only while recording, under the recorder lock.
            synchronized (mMP4RecorderSyncObj) {
                if (mMP4Recorder != null && mIsRecording) {
                    mMP4Recorder.writeVideoData(mH264ByteBuffer, byteCount, timeStamp);
                }
            }
            return true;
        }
    }

    /**
     * Force-I-frame command for station devices. It is sent after connecting and after a
     * successful stream switch.
     */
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
            super.onCommandSuccess(command, param);
            EsStationFrame esStationFrame = new EsStationFrame(
                    mHandle, new EsForceIFrameParam());
            ECCommander.getInstance().send(esStationFrame);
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
     * Stream switch for non-station types; success applies the new type, and failure closes the
     * dialog and shows a toast.
     */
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
     * The device-info reply drives the rest of setup. It marks V3 when a capability block exists
     * and forwards the info to the host for non-station types. It shows the battery, stores
     * firmware and SD sizes, enables the test buttons and shows the lock row for two model names.
     * It starts the lamp query for the LED capability, warns about the SD type, syncs time in LAN
     * test mode and requests PIR info.
     */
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
            if (getActivity() == null) {
                return;
            }
            if (param.getCapability() != null) {
                // Only V3 devices report a capability block
                isVthreeDevice = true;
                Log.d("tanyi", "param.getCapability() : " + param.getCapability().getPlatform() + "---" + param.getCapability().getDevType());
            }
            if (null != mListener) {
                if (mDevType < 768 || mDevType > 773) {
                    mListener.onVideoFragmentInteraction(COMMAND_ID_SAVE_FW_VER, param);
                }
            }
            mBatteryView.setVisibility(View.VISIBLE);
            // supportCW2015 1 changes the last argument of the battery view from 0 to 1.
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
            if (param.getModelName().equals("M6ProL") || param.getModelName().equals("D1")) {
                mLayoutOpenLock.setVisibility(View.VISIBLE);
                mLayoutOpenLockLand1.setVisibility(View.VISIBLE);
            }
            if (param.getCapability() != null && param.getCapability().getLedType() == ECDevInfoParam.LEDTYPE) {
                isShowV3OpenLampLayot = true;
                // Shown now only in portrait; in landscape exitFullScreen shows it later through
                // isShowV3OpenLampLayot.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mOpenLampLayout.setVisibility(View.VISIBLE);
                }
                EasyCamGetLampStateCommand easyCamGetLampStateCommand = new EasyCamGetLampStateCommand(
                        mHandle, new ECSetOpenLampParam());
                ECCommander.getInstance().send(easyCamGetLampStateCommand);
            }

            if (param.getSdCardFormatErr() == ECDevInfoParam.SD_CARD_TYPE_ERROR) {
                final SharedPreferences sharedata = getActivity().getSharedPreferences("isIgnoreSd", Context.MODE_PRIVATE);
                boolean isIgnore = sharedata.getBoolean(mUid, false);
                if (!isIgnore) {
                    showSdCardTypeErrorDialog();
                }
            }

            Log.d("LinkBell", "Total:" + mTFCardTotalMB + ",Free:" + mTFCardFreeMB);
            if (AppConstants.isLanTestMode) {
                mHandler.sendEmptyMessage(MSG_ID_SYNC_TIME);
            }
            EasyCamGetPIRInfoCommand easyCamGetPIRInfoCommand = new EasyCamGetPIRInfoCommand(mHandle, new ECPIRInfoParam());
            ECCommander.getInstance().send(easyCamGetPIRInfoCommand);
        }

        /**
         * On failure the battery is still drawn, with 0 as the last argument.
         */
        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell",
                    "ECDevInfoGetCommand onCommandFail, errorCode:" + errorCode);
            if (getActivity() != null) {
                mBatteryView.setVisibility(View.VISIBLE);
                mBatteryView.setBatteryPercent(mIsCharging == 1, mbatPercent, 0);
            }
        }
    }

    /**
     * Stores the lamp state, then queries the LED intensity, so the lamp dialog can start with
     * both values.
     */
    private class EasyCamGetLampStateCommand extends ECGetLampStateCommand {

        public EasyCamGetLampStateCommand(int handle, ECSetOpenLampParam ecSetOpenLampParam) {
            super(handle, ecSetOpenLampParam);
        }

        @Override
        protected void onCommandSuccess(ECGetLampStateCommand command, ECSetOpenLampParam param) {
            super.onCommandSuccess(command, param);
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
     * Reports the UID burn result; result 0 means success, and any other value is shown as an
     * error code.
     */
    private class EasyCamFactoryDataSetCommand extends ECFactoryDataSetCommand {

        EasyCamFactoryDataSetCommand(int handle,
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

        static final int CONNECT_TIMEOUT = 30000;

        public int start(String uid, String peerPwd) {
            Log.d("LinkBell", "Start station connect to peer:" + uid);
            return super.start(7, uid, mStationMac, peerPwd, CONNECT_TIMEOUT, 1, 1);
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent,
                                       int errCode) {

            Log.d("LinkBell", "station connect success" + errCode);
            if (LOGIN_RESULT_SUCCESS == errCode) {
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
        protected void onConnectCancelled(String uid, boolean isTimeout) {
            // A cancellation that is not a timeout finishes the host activity. A timeout is
            // reported as failure code -6.
            if (!isTimeout) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            } else {
                onConnectFail(LOGIN_RESULT_TIMEOUT, uid);
            }

        }

    }


    /**
     * Camera connect with the local broadcast address from BroastAddr and a 30 s timeout. Here the
     * handle comes from start(), and the result callback does not store it.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {

        final static int CONNECT_TIMEOUT = 30000; // in millisecond

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            return super.start(7, uid, password, BroastAddr.getAddr(getActivity()), CONNECT_TIMEOUT, 1, 1);
        }

        @Override
        protected
        void onPreparedConnection(int handle, String peerId) {

        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errCode) {
            // Success is applied only while attached; failures always go to onConnectFail, which
            // checks attachment itself.
            if (errCode == LOGIN_RESULT_SUCCESS) {
                if (getActivity() != null) {
                    toDoSuccess(uid, notificationToken, isCharging, batPercent);
                }
            }
            else {
                onConnectFail(errCode, uid);
            }
        }

        @Override
        protected void onConnectCancelled(String peerId, boolean isTimeout) {
            // A cancel that is not a timeout closes the activity. A timeout is reported as
            // connect failure -6.
            if (!isTimeout) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
            else {
                onConnectFail(LOGIN_RESULT_TIMEOUT, peerId);
            }
        }
    }

    /** Logs out from the camera in the background */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        /**
         * Captured at creation, so the logout targets the session that was live when termination
         * began.
         */
        final private int mLocalHandle;
        private int mType = 0;

        private ECTerminateTask(int localHandle) {
            mLocalHandle = localHandle;
        }

        /**
         * Runs on the main thread before logout. Setting mIsTerminating stops talk data and keeps
         * a later onStop from terminating again.
         */
        @Override
        protected void onPreExecute() {
            mIsTerminating = true;
            mRefreshButton.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
        }

        /**
         * Logout is a blocking call, so it runs on the background thread. Station types use the
         * station logout.
         */
        @Override
        protected Void doInBackground(Integer... params) {
            int ret;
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

        /**
         * Back on the main thread, it clears the handle and the flag, then acts according to the
         * terminate type.
         */
        @Override
        protected void onPostExecute(Void v) {
            mHandle = -1;
            if (getActivity() != null && mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            mIsTerminating = false;
            if (mType == TERMINATE_TYPE_FINISH) {
                if (getActivity() != null) {
                    getActivity().finish();
                }

            }
            else if (mType == TERMINATE_TYPE_END_CALL) {
                mLoadingLayout.setVisibility(View.GONE);
                mRefreshButton.setVisibility(View.GONE);
            }
            else if (mType == TERMINATE_TYPE_FAIL) {
                mLoadingLayout.setVisibility(View.GONE);
                if (!mNeedFinish) {
                    mRefreshButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Result 0 means the image was saved; any other code is appended to the failure toast.
     */
    private class Snapshot extends SnapshotTask {
        private Snapshot(Context context, String file, Bitmap bm) throws NullPointerException {
            super(context, file, bm);
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (getActivity() == null) {
                return;
            }

            if (mSnapShotToast != null) {
                mSnapShotToast.cancel();
            }

            if (result == 0) {
                mSnapShotToast = Toast.makeText(getActivity(), getActivity().getString(R.string.Snapshot_OK), Toast.LENGTH_SHORT);
                mSnapShotToast.show();
            }
            else {
                String msg = getActivity().getString(R.string.Snapshot_Fail) + "(" + result + ")";
                Log.e("LinkBell", "Snap fail:" + msg);

                mSnapShotToast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
                mSnapShotToast.show();
            }
            mBtnSnap.setSelected(false);
            mBtnSnapLand.setSelected(false);
        }
    }

    /**
     * Talk replies. A close-step success sends the enable request. Otherwise the buttons are
     * re-enabled, the rings hidden and the result applied: OpenTalkResult 1 or -1 counts as
     * accepted, and any other value means busy.
     */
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
                // The portrait and landscape controls are always updated together.
                mBtnTalk.setEnabled(true);
                mBtnTalkLand.setEnabled(true);
                mTalkCircleProgressView.setVisibility(View.INVISIBLE);
                mLandTalkCircleProgressView.setVisibility(View.INVISIBLE);
                // Example: enable true with result 1 unmutes the microphone and selects the
                // buttons. Enable true with result 0 keeps it muted, clears the buttons and shows
                // the busy toast.
                if (mParam.getOpenTalkResult() == 1 || mParam.getOpenTalkResult() == -1){
                    // Mute is the inverse of the state the device confirmed.
                    mIsMicrophoneMute = !mParam.getIsEnable();
                    if (getActivity() != null) {
                        mBtnTalk.setSelected(mParam.getIsEnable());
                        mBtnTalkLand.setSelected(mParam.getIsEnable());
                    }
                } else {
                    // Busy: the requested state did not take, so the microphone stays as it was.
                    mIsMicrophoneMute = mParam.getIsEnable();
                    if (getActivity() != null) {
                        mBtnTalk.setSelected(!mParam.getIsEnable());
                        mBtnTalkLand.setSelected(!mParam.getIsEnable());
                        ActivtyUtil.openToast(getContext(), getString(R.string.talk_is_busy));
                    }
                }
            }

        }

        /**
         * When the close step fails, the enable request is still sent. Otherwise the buttons
         * revert to the opposite of the request and the error code is shown.
         */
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
        /**
         * Static, so only one recording timer exists at a time; stop() cancels it and clears the
         * slot.
         */
        private static Timer sTimer = null;
        private int recTime = 0;
        private TextView disp;
        private TextView dispLand;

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

        /**
         * Runs on the timer thread, starting at 0 right away, and posts the text to both labels.
         * Example: recTime 3725 shows REC 01:02:05.
         */
        @Override
        public void run() {
            int hour = recTime/3600;
            int min =  recTime%3600/60;
            int sec = recTime%3600%60;

            final String time = String.format(Locale.getDefault(), "REC %02d:%02d:%02d", hour, min, sec);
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

    /**
     * Library callback for incoming frames. It adds video to mVideoFrameQueue and the GOP cache,
     * and audio to mAudioFrameQueue. A full queue throws IllegalStateException, which is caught
     * and logged.
     */
    private class AVReceivedCallback implements EasyCamApi.EasyCamAVStreamCallback {
        private boolean isAddFrameError = false;
        /**
         * The decode-weak dialog is offered at most once per callback instance, and only for V3
         * devices on stream type 0.
         */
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
                if (isNeedShowDecodeWeakDialog && isVthreeDevice && mStreamType == 0) {
                    isNeedShowDecodeWeakDialog = false;
                    mHandler.sendEmptyMessage(MSG_ID_SHOW_PHONE_DECODE_WEAK);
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

        /**
         * Audio frames are simply dropped when the queue is full.
         */
        @Override
        public void receiveAudioStream(int localHandle, byte[] audioData, int audioLength, int streamPos, long timestamp) {
            try {
                mAudioFrameQueue.add(audioData, audioLength, streamPos, timestamp, 0);
            } catch (IllegalStateException e) {
                Log.d("LinkBell", "audio queue is full");
            }
        }

    }

    /**
     * Success passes to the base class; failure shows a toast while attached.
     */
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

            if (getActivity() != null) {
                ActivtyUtil.openToast(getActivity(), getString(R.string.doorbell_setting_set_param_fail));
            }
        }
    }

    /**
     * Success reports 0 to the siren dialog and clears mAlertState; failure reports -1 and shows a
     * toast.
     */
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

    /**
     * Success reports the siren type sent (1) to the dialog, which treats 1 as on.
     */
    private class EasyCamStartPlaySirenCommand extends ECStartPlaySirenCommand {

        public EasyCamStartPlaySirenCommand(int localHandle, ECStartPlaySirenParam initialParam) {
            super(localHandle, initialParam);
        }

        @Override
        protected void onCommandSuccess(ECStartPlaySirenCommand sender, ECStartPlaySirenParam mParam) {
            super.onCommandSuccess(sender, mParam);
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

    /**
     * Stores the intensity only while attached; it seeds the lamp dialog's ring bar.
     */
    private class EasyCamGetLedLightSettingCommand extends ECGetLedFillLightSettingCommand {

        public EasyCamGetLedLightSettingCommand(int localHandle, ECLedFillLightParam initialParam) {
            super(localHandle, initialParam);
        }

        @Override
        protected void onCommandSuccess(ECGetLedFillLightSettingCommand sender, ECLedFillLightParam mParam) {
            if(getActivity() != null) {
                Log.e("LampDebug","get lamp value" + mParam.getmIntensity());
                mLedValue = mParam.getmIntensity();
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "GetLEDFillLightSetting onCommandFail, errorCode:" + errorCode);
        }
    }

    /**
     * Success updates mLedValue and passes the intensity to the dialog, which moves the bar;
     * failure passes -1.
     */
    private class EasyCamSetLedFillLightSettingCommand extends ECSetLedFillLightSettingCommand {

        public EasyCamSetLedFillLightSettingCommand(int localHandle, ECLedFillLightParam initialParam) {
            super(localHandle, initialParam);
        }

        @Override
        protected void onCommandSuccess(ECSetLedFillLightSettingCommand sender, ECLedFillLightParam mParam) {
            mLedValue = mParam.getmIntensity();
            if (mSetLampStateListener != null) {
                mSetLampStateListener.setLedValueListener(mParam.getmIntensity());
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (getActivity() != null) {
                if (mSetLampStateListener != null) {
                    mSetLampStateListener.setLedValueListener(-1);
                }
                ActivtyUtil.openToast(getActivity(), getString(R.string.doorbell_setting_set_param_fail));
            }
        }
    }
    /**
     * Asks the firmware server with product, model, version code, UID and language, and reports
     * back through publishProgress. The case code comes first; for an upgrade it is followed by
     * the version name, download URL and release note.
     */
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
                String checkUrl = AppConstants.FW_SERVER_ADDR + "/fw/check.php?product_name="
                        + mProductName;
                checkUrl += "&model_name=";
                checkUrl += mModelName;
                checkUrl += "&version_code=";
                checkUrl += mVersionCode;

                checkUrl += "&uid=";
                checkUrl += mUid;

                checkUrl += "&lg=";
                // Languages ending in zh send cn; all others send en.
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
                    // has_new_version 1 reads the upgrade details, and any other value means up to
                    // date. A missing key throws and is reported as a failure.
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

        /**
         * Runs on the main thread; values[0] selects the case. In the upgrade dialog, OK sends
         * ECFWUpgradeCommand with the URL in values[2].
         */
        @Override
        protected void onProgressUpdate(Object... values) {
            mProgressDialog.dismiss();

            int updateCase = (Integer) values[0];

            switch (updateCase) {
                case CASE_CHECK_FW_INFO_FAIL: {
                    if (getActivity() != null) {
                        showErrorDialog(getString(R.string.doorbell_setting_dev_info_get_ota_info_fail));
                    }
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

                        // The message is built as the intro text, V plus the version, a blank
                        // line, the release note, a blank line and the closing text.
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
                                ECFWUpgradeParam upgradeParam = new ECFWUpgradeParam();
                                upgradeParam.setFWDownloadUrl((String) values[2]);
                                ECFWUpgradeCommand command = new ECFWUpgradeCommand(mHandle,
                                        upgradeParam);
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

        /**
         * Shows a single-button error dialog only while attached.
         */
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

    /**
     * Stores the confirmed lamp state and tells the dialog. A failure reports -1, which re-enables
     * the switch without changing its selection.
     */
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

    /**
     * Closes the loading dialog and shows a toast: success only when the format result equals
     * SD_FORMAT_RESULT_SUCCESS.
     */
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

    /**
     * Success and failure both redraw the lock's buttons as closed and enabled, choosing the pair
     * by lock index 0 or 1.
     */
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

    /**
     * Stores the PIR state and params. When PIR is off a toast says so and mAiDetType keeps its
     * previous value; otherwise the human buttons are selected for mode 1 or 2.
     */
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

    /**
     * Success stores the confirmed params and reselects the human buttons for mode 1 or 2; failure
     * shows a toast.
     */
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
}
