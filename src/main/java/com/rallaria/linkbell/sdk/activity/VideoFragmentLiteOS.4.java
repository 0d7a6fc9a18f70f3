package com.rallaria.linkbell.sdk.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.rallaria.audio_process.Apm;
import com.rallaria.easyrecord.EasyRecord;
import com.rallaria.linkbell.sdk.LinkBellApplication;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.VideoViewPagerAdapter;
import com.rallaria.linkbell.sdk.decoder.H264Decoder;
import com.rallaria.linkbell.sdk.fragment.DevicePtzControlFragment;
import com.rallaria.linkbell.sdk.fragment.VideoControlOneFragment;
import com.rallaria.linkbell.sdk.util.CircleProgressView;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.linkbell.sdk.widget.BatteryView;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;
import com.rallaria.linkbell.sdk.widget.StreamView;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Live video screen for one device. It inflates the player and its control pages, and starts the
 * decoder buffers, audio processing, the OSD timer and the audio and video worker threads.
 */
public class VideoFragmentLiteOS extends Fragment implements
		VideoControlOneFragment.OnClickListener,
		DevicePtzControlFragment.DevicePtzControlListener {

	private String mDevName, mLockId;
	private String mUid, mUserName, mPassword;
	private int mDevType;
	private String mMsgToken;
	private String mProductName, mModelName;

	private boolean mIsAudioRecordThreadRun;

	private TextView mDevNameLandScape, mTextDevName, mTextBitrate, mTextFps,
			mTextRecordTimeLand;

	private Button mRefreshButton, mBtnRecordLand, mBtnAudioLand,
			mBtnAudioLandTwo, mBtnOpenLock1Land, mBtnEndCallLand,
			mBtnOpenLock2Land, mBtnTalkLand, mBtnSnapLand,
			mBtnBurnUid, mBtnTFInfo, mBtnFWUpgrade, mBtnSleepNow,
			mBtnHumanLand;
	private ImageButton mBtnEnterFullScreen, mBtnBack, mBtnExitFullScreen;
	private ImageView mIconWifiQuality;
	private Thread mAudioRecordThread;
	private BatteryView mBatteryView;
	private LinearLayout mBtnHumanLandLayout, mLayoutVgaLand,
			mLayoutAudioLandTwo;
	private LinearLayout mLayoutDevNameBg, mLLvgaLayoutLand, mLayoutTestTool,
			mLayoutEndCallLand;
	private LinearLayout mLayoutAudioLand, mLayoutOpenLockLand1,
			mLayoutOpenLockLand2,
			mPlayerControlPortrait, mPlayerControlLandScape;
	private TextView mTxVgaOneLand, mTxVgaTwoLand;
	private RelativeLayout mLayoutTalkLand, mLayoutVideoOsd,
			mLayoutTitleBar, mPlayerContainer,
			mLoadingLayout, mLayoutLandScapeTopOperationBar;
	private FrameLayout mStreamViewerContainer;

	private StreamView mStreamViewer;
	private View mViewSeperator;

	private H264Decoder mH264Decoder;
	private ByteBuffer mH264ByteBuffer;
	private ByteBuffer mGopCachBuffer;

	private int mVideoPayloadType;
	private int mAudioPayloadType;

	private Timer mOSDUpdateTimer;
	private Apm mApm;
	private Vibrator mVibrator;
	private int music;
	private SoundPool sp;
	private LoadingDialog mLoadingDialog;
	private CircleProgressView mLandTalkCircleProgressView;
	private EasyRecord mMP4Recorder;
	private FileCache mThumbnailCache;

	private float mLastX;
	private float mLastY;
	private int lastPointerCount;
	private VideoQueueProcess mVideoQueueProcess;
	private AudioQueueProcess mAudioQueueProcess;
	private ProgressDialog mProgressDialog;
	private ScaleGestureDetector mScaleGestureDetector;
	GestureDetector mGestureDetector;
	private ViewPager mViewPager;
	private ArrayList<Fragment> fragmentArrayList;
	private VideoControlOneFragment mVideoControlFragment;
	private DevicePtzControlFragment mDevicePtzFragment;
	private ImageView mIndicatorOne,mIndicatorTwo;
	private int supportPtz;
	private LinearLayout mVpIndicatorLayout;
	private View mLandPtzLayout;
	private ImageView mIvLandPtzDown,mIvLandPtzUp,mIvLandPtzLeft,mIvLandPtzRight;
	private String mStationMac,mStationSn;
	private MyHandler mHandler;
	private View.OnClickListener mOnClickListener;
	private Runnable RecordAudioRunnable;

	/**
	 * The bundle keys written here must match those read in onCreate.
	 */
	public static VideoFragmentLiteOS newInstance(String devName, String uid,
												  String userName, String password, String lockId, int devType,
												  String msgToken,String productName, String modelName,String MAC,String SN,
												  int VThreeDevice,int supportPtz) {
		VideoFragmentLiteOS fragment = new VideoFragmentLiteOS();
		Bundle args = new Bundle();
		args.putString("DEV_NAME", devName);
		args.putString("UID", uid);
		args.putString("USERNAME", userName);
		args.putString("PASSWORD", password);
		args.putString("LOCKID", lockId);
		args.putInt("DEVTYPE", devType);
		args.putString("MSGTOKEN", msgToken);
		args.putString("PRODUCTNAME", productName);
		args.putString("MODELNAME", modelName);
		args.putString("MAC", MAC);
		args.putString("SN", SN);
		args.putInt("VTHREEDEVICE", VThreeDevice);
		args.putInt("supportPtz",supportPtz);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Worker thread that takes frames from mVideoFrameQueue once the stream view reports a ready
	 * surface.
	 */
	private class VideoQueueProcess extends Thread {
		VideoQueueProcess(String threadName) {
			super(threadName);
		}

		boolean interrupt;

		@Override
		public void run() {
			interrupt = false;
			// The loop ends when the interrupt field is set or the thread is interrupted; an
			// interrupt during take() also ends it through the catch.
			while (interrupt == false && !isInterrupted()) {
				try {
					// Drain frames from the queue once the surface is ready
					if (mStreamViewer != null && mStreamViewer.isSurfaceReady()) {
						mVideoFrameQueue.take();
					}
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments every field keeps its default: strings stay null and supportPtz stays
		// 0, so no PTZ page is shown.
		if (getArguments() != null) {

			mDevName = getArguments().getString("DEV_NAME");
			mUid = getArguments().getString("UID");
			mUserName = getArguments().getString("USERNAME");
			mPassword = getArguments().getString("PASSWORD");
			mLockId = getArguments().getString("LOCKID");
			mDevType = getArguments().getInt("DEVTYPE");
			mMsgToken = getArguments().getString("MSGTOKEN");
			mProductName= getArguments().getString("PRODUCTNAME");
			mModelName=	getArguments().getString("MODELNAME");
			mStationMac=getArguments().getString("MAC");
			mStationSn=getArguments().getString("SN");
			supportPtz=getArguments().getInt("supportPtz");
			Log.d("LinkBell", "VideoFragment onCreate, uid:" + mUid
					+ ",userName:" + mUserName + ",mStationMac:" +mStationMac+ ",mStationSn:" +mStationSn);
		}
		// Integer.MIN_VALUE is the not-yet-set marker for both payload types.
		mVideoPayloadType = Integer.MIN_VALUE;
		mAudioPayloadType = Integer.MIN_VALUE;
		mMP4Recorder.initialize();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment returns the view and the framework attaches
		// it.
		View rootView = inflater.inflate(R.layout.fragment_video, container, false);

		mViewSeperator = rootView.findViewById(R.id.view_seperator);

		mLoadingLayout = (RelativeLayout) rootView.findViewById(R.id.player_loading_layout);
		mRefreshButton = (Button) rootView.findViewById(R.id.player_fail_refresh);

		mLayoutLandScapeTopOperationBar = (RelativeLayout) rootView.findViewById(R.id.layout_live_video_top_operation_bar);
		mBtnExitFullScreen = (ImageButton) rootView.findViewById(R.id.btn_live_video_exit_full_screen);
		mDevNameLandScape = (TextView) rootView.findViewById(R.id.tv_dev_name_landscape);
		mBtnBack = (ImageButton) rootView.findViewById(R.id.btn_live_view_back);

		mBtnEnterFullScreen = (ImageButton) rootView.findViewById(R.id.btn_live_video_enter_full_screen);
		mBtnRecordLand = (Button) rootView.findViewById(R.id.btn_record_land);
		mLayoutEndCallLand = (LinearLayout) rootView.findViewById(R.id.layout_end_call_land);
		mBtnEndCallLand = (Button) rootView.findViewById(R.id.btn_end_call_land);
		mBtnAudioLand = (Button) rootView.findViewById(R.id.btn_audio_land);
		mLayoutAudioLand = (LinearLayout) rootView.findViewById(R.id.layout_audio_land);
		mBtnSnapLand = (Button) rootView.findViewById(R.id.btn_snap_land);
		mLayoutTalkLand = (RelativeLayout) rootView.findViewById(R.id.layout_talk_land);
		mBtnTalkLand = (Button) rootView.findViewById(R.id.btn_talk_land);
		mLayoutOpenLockLand1 = (LinearLayout) rootView.findViewById(R.id.layout_open_lock1_land);
		mLayoutOpenLockLand2 = (LinearLayout) rootView.findViewById(R.id.layout_open_lock2_land);
		mBtnOpenLock1Land = (Button) rootView.findViewById(R.id.btn_open_lock1_land);
		mBtnOpenLock2Land = (Button) rootView.findViewById(R.id.btn_open_lock2_land);

		mTextDevName = (TextView) rootView.findViewById(R.id.tv_connected_device_name);
		mTextBitrate = (TextView) rootView.findViewById(R.id.tv_bitrate);
		mTextFps = (TextView) rootView.findViewById(R.id.tv_video_fps);
		mIconWifiQuality = (ImageView) rootView.findViewById(R.id.iv_wifi_quality);
		mBatteryView = (BatteryView) rootView.findViewById(R.id.bv_battery);
		mTextRecordTimeLand = (TextView) rootView.findViewById(R.id.tv_record_time_land);
		mLayoutTestTool = (LinearLayout) rootView.findViewById(R.id.layout_player_controller_test_tool);
		mBtnBurnUid = (Button) rootView.findViewById(R.id.btn_burn_uid);
		mBtnTFInfo = (Button) rootView.findViewById(R.id.btn_tf_info);
		mBtnFWUpgrade = (Button) rootView.findViewById(R.id.btn_fw_upgrade);
		mBtnSleepNow = (Button) rootView.findViewById(R.id.btn_sleep_now);
		mLayoutTitleBar = (RelativeLayout) rootView.findViewById(R.id.layout_video_fragment_title_bar);
		mPlayerContainer = (RelativeLayout) rootView.findViewById(R.id.layout_player_container);
		mStreamViewerContainer = (FrameLayout) rootView.findViewById(R.id.layout_player);

		mPlayerControlPortrait = (LinearLayout) rootView.findViewById(R.id.layout_player_controller_portrait);
		mPlayerControlLandScape = (LinearLayout) rootView.findViewById(R.id.layout_player_controller_landscape);
		mLayoutVideoOsd = (RelativeLayout) rootView.findViewById(R.id.layout_video_osd);
		mLayoutDevNameBg = (LinearLayout) rootView.findViewById(R.id.layout_connected_device_name);

		
		mBtnHumanLand = (Button) rootView.findViewById(R.id.btn_human_land);
		mBtnHumanLandLayout = (LinearLayout) rootView.findViewById(R.id.layout_human_detection_land);
		mLayoutVgaLand = (LinearLayout) rootView.findViewById(R.id.ll_btn_vga_land_layout);
		mLLvgaLayoutLand = (LinearLayout) rootView.findViewById(R.id.ll_vga_layout_land);
		mTxVgaOneLand = (TextView) rootView.findViewById(R.id.tx_vga_one_land);
		mTxVgaTwoLand = (TextView) rootView.findViewById(R.id.tx_vga_two_land);

		mLandTalkCircleProgressView = (CircleProgressView) rootView.findViewById(R.id.btn_talk_land_CircleProgressView);

		mViewPager =rootView.findViewById(R.id.myControlViewPager);
		mVpIndicatorLayout=rootView.findViewById(R.id.ll_viewpager_indicator);
		mIndicatorOne=rootView.findViewById(R.id.iv_Indicator_one);
		mIndicatorTwo=rootView.findViewById(R.id.iv_Indicator_two);
		mLayoutAudioLandTwo = (LinearLayout) rootView.findViewById(R.id.layout_audio_land_two);
		mBtnAudioLandTwo = (Button) rootView.findViewById(R.id.btn_audio_land_two);
		mBtnAudioLandTwo.setOnClickListener(mOnClickListener);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Position 0 highlights the first dot; any other position highlights the second.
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

		mLandPtzLayout = (View) rootView.findViewById(R.id.land_ptz_layout);
		// The scale only changes how the PTZ pad is drawn, about its pivot. Its layout bounds and
		// touch area keep the full size.
		mLandPtzLayout.setScaleX(0.55f);
		mLandPtzLayout.setScaleY(0.55f);
		mIvLandPtzDown = (ImageView) rootView.findViewById(R.id.ptz_down);
		mIvLandPtzUp = (ImageView) rootView.findViewById(R.id.ptz_up);
		mIvLandPtzLeft = (ImageView) rootView.findViewById(R.id.ptz_left);
		mIvLandPtzRight = (ImageView) rootView.findViewById(R.id.ptz_right);
		rootView.findViewById(R.id.ptz_conter).setOnClickListener(mOnClickListener);
		mIvLandPtzDown.setOnClickListener(mOnClickListener);
		mIvLandPtzUp.setOnClickListener(mOnClickListener);
		mIvLandPtzLeft.setOnClickListener(mOnClickListener);
		mIvLandPtzRight.setOnClickListener(mOnClickListener);


		
		
		mThumbnailCache = new FileCache(getActivity());
		mLoadingDialog = new LoadingDialog.Builder(getActivity())
				.setCancelable(false).create();

		mVideoControlFragment =VideoControlOneFragment.newInstance("1","2");
		mVideoControlFragment.setmOnClickListener(this);
		fragmentArrayList.add(mVideoControlFragment);

		// The PTZ page is added only when supportPtz is exactly 1; any other value leaves the
		// pager with one page.
		if(1==supportPtz) {
			mDevicePtzFragment = DevicePtzControlFragment.newInstance("4", "5");
			mDevicePtzFragment.setDevicePtzControlListener(this);
			fragmentArrayList.add(mDevicePtzFragment);
		}
		VideoViewPagerAdapter videoViewPagerAdapter = new VideoViewPagerAdapter(this.getChildFragmentManager(), fragmentArrayList);
		mViewPager.setAdapter(videoViewPagerAdapter);
		WindowManager wm = this.getActivity().getWindowManager();
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mViewPager.getLayoutParams();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		// The control pager takes a third of the screen height, truncated; a 1920 px display gives
		// 640 px.
		lp.height = (int)((float)dm.heightPixels/3);
		mViewPager.setLayoutParams(lp);
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		// Up to 10 sounds can play at once on the system stream. load() returns the sound ID kept
		// in music, and the sample loads asynchronously.
		sp = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		music = sp.load(getActivity(), R.raw.camera_click, 1);
		mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		registerBrocast();
		mOSDUpdateTimer = new Timer();
		// The timer runs on its own thread, so each tick only posts message 0 to the handler. The
		// first tick is immediate, then one every 1000 ms.
		mOSDUpdateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(0);
			}
		}, 0, 1000);
		mTextDevName.setText(mDevName);

		mDevNameLandScape.setText(mDevName);
		// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888. The viewer starts hidden.
		mStreamViewer = new StreamView(this.getActivity(), Bitmap.Config.RGB_565);

		mStreamViewerContainer.addView(mStreamViewer, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mStreamViewer.setVisibility(View.GONE);
		// Touch handling feeds the gesture detectors first, then pans the video by the movement of
		// the averaged pointer position.
		mStreamViewer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The scale detector is fed only when a gesture detector exists and did not
				// consume the event.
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
				// Every MotionEvent carries at least one pointer, so the division never divides by
				// zero.
				float averageX = sumX / pointerCount;
				float averageY = sumY / pointerCount;

				// When a finger is added or lifted the average point jumps, so the anchor is reset
				// to it. One finger at (100,100) plus a second at (300,100) moves the average to
				// (200,100), which would otherwise read as a 100 px drag.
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
					// Panning needs the averaged finger position to move more than 5 px since the
					// previous event; dx=3, dy=4 gives exactly 5 and is ignored. mLastX/mLastY are
					// still updated below, so small steps never add up and a very slow drag does
					// not pan.
					if (moveLength > 5) {
						if (mStreamViewer.enableMoveVideo()) {
							mStreamViewer.moveVideo(dx, dy);
						}
					}

					mLastX = averageX;
					mLastY = averageY;
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:

					// Clearing the count makes the first event of the next gesture re-anchor. This
					// case falls through to default, which only breaks.
					lastPointerCount = 0;
				default:
					break;
				}
				// Always returning true keeps this view receiving the rest of each gesture,
				// including the ACTION_MOVE events used for panning.
				return true;
			}
		});
		mH264Decoder = new H264Decoder(1);
		// Each buffer holds 524288 bytes (512 KiB) outside the Java heap. Capacity is fixed, so a
		// put of more data than remains throws BufferOverflowException.
		mH264ByteBuffer = ByteBuffer
				.allocateDirect(524288);
		mGopCachBuffer = ByteBuffer
				.allocateDirect(524288);
		// Audio processing setup errors are only printed. If the constructor throws, mApm stays
		// null; if a later call throws, the remaining settings are skipped.
		try {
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

		// The run flag is set before start(), so the new thread sees true from its first check.
		mIsAudioRecordThreadRun = true;
		mAudioRecordThread = new Thread(RecordAudioRunnable);
		mAudioRecordThread.start();
		if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ZJT)) {
			mBatteryView.setVisibility(View.GONE);
		}

		mLoadingLayout.setVisibility(View.VISIBLE);
		mVideoQueueProcess = new VideoQueueProcess("LIVE_VIDEO");
		mVideoQueueProcess.start();

		mAudioQueueProcess = new AudioQueueProcess("LIVE_AUDIO");
		mAudioQueueProcess.start();
		LinkBellApplication.isInVideoPage = true;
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
				// Returning true accepts the pinch so onScale and onScaleEnd follow.
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				if (mStreamViewer != null) {
					mStreamViewer.scaleVideo(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				}
				// Returning false makes ScaleGestureDetector keep measuring from the span at
				// onScaleBegin. scaleVideo therefore gets the total factor since the pinch began,
				// not a step from the previous event.
				return false;
			}
		});
		return rootView;
	}

}
