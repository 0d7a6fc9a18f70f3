package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jeek.calendar.widget.calendar.OnCalendarClickListener;
import com.jeek.calendar.widget.calendar.month.MonthCalendarView;
import com.rallaria.easycamsdk.AACDecoder;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECGetRecordListCommand;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECRecordBitmapCommand;
import com.rallaria.easycamsdk.ECRecordBitmapParam;
import com.rallaria.easycamsdk.ECRecordListParam;
import com.rallaria.easycamsdk.ECSdFormatCommand;
import com.rallaria.easycamsdk.ECSdFormatParam;
import com.rallaria.easycamsdk.ECStartPlayRecordCommand;
import com.rallaria.easycamsdk.ECStartPlayRecordParam;
import com.rallaria.easycamsdk.ECStopPlayRecordCommand;
import com.rallaria.easycamsdk.ECStopPlayRecordParam;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.EcGetThumbnailsCommand;
import com.rallaria.easycamsdk.EsMessageGetThumbnailsParam;
import com.rallaria.easycamsdk.IVPRect;
import com.rallaria.easyrecord.EasyRecord;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.RecyclerViewVthreeRemoteSdAdapter;
import com.rallaria.linkbell.sdk.decoder.H264Decoder;
import com.rallaria.linkbell.sdk.model.RemoteVideoListItemInfo;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DateUtils;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.DevPlayBackDatabaseHelper;
import com.rallaria.linkbell.sdk.util.ECAudioFrameQueue;
import com.rallaria.linkbell.sdk.util.ECVideoFrameQueue;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.linkbell.sdk.util.ImageFileCache;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.util.StringUtil;
import com.rallaria.linkbell.sdk.util.Utility;
import com.rallaria.linkbell.sdk.util.VideoAndAudioCacheUtils;
import com.rallaria.linkbell.sdk.widget.ButtomDialogView;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;
import com.rallaria.linkbell.sdk.widget.PlayPauseView;
import com.rallaria.linkbell.sdk.widget.StreamView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

public class VthreeRemoteSdCardActivity extends SwipeBackBaseActivity {
    /**
     * Message codes dispatched by handleMsg; MSG_GET_THUMBNAIL_SUCCESS below reuses the value 0,
     * which stays distinct because 1 to 4 are taken by these four codes.
     */
    private static final int MSG_ID_SHOW_REPLAY_ICON = 1;
    private static final int MSG_ID_UPDATE_VIDEO_TIME = 2;
    private static final int MSG_ID_UPDATE_SEEKBAR = 3;
    private static final int MSG_ID_DOWNVIDEOSUCCESS = 4;
    /**
     * Passed to ECTerminateTask; only TERMINATE_TYPE_FINISH makes its onPostExecute close the
     * screen, any other type leaves it open after logout.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;
    private static final int MSG_GET_THUMBNAIL_SUCCESS = 0;
    /**
     * Values of mPlayPauseState; while it is PAUSE, the wait loops at the top of both onTake
     * methods sleep instead of rendering or playing, unless mInterruptPlay is set.
     */
    private static final int PLAY_PAUSE_STATE_PLAY = 0;
    private static final int PLAY_PAUSE_STATE_PAUSE = 1;
    /**
     * Capacity of each frame queue; every producer sleeps in 100 ms steps while its queue holds
     * this many entries, so a fast source is slowed down to the playback rate rather than
     * overrunning the queue.
     */
    private final int PB_VIDEO_FRAME_BUF_SIZE = 255;
    private final int PB_AUDIO_FRAME_BUF_SIZE = 255;

    /**
     * MP4 muxer used by the share feature; it is initialized on a background thread in onCreate,
     * and its data writes and closing are guarded by mMP4RecorderSyncObj because SDK callbacks,
     * cache readers and the main thread all reach it.
     */
    private EasyRecord mMP4Recorder = new EasyRecord();
    private final Object mMP4RecorderSyncObj = new Object();

    /**
     * Size of the direct buffers that H.264 frames are copied into before software decoding or MP4
     * writing; each frame's dataLen has to fit into 512 KiB for the put calls to succeed.
     */
    private final int MAX_VIDEO_FRAME_SIZE = 512 * 1024;
    private H264Decoder mH264Decoder;
    private ByteBuffer mH264ByteBuffer;
    private ByteBuffer mRGBByteBuffer;
    /**
     * Kept apart from mH264ByteBuffer so writes for a share use a different buffer from the one
     * the render thread decodes from.
     */
    private ByteBuffer mH264ShareBuffer;

    private ImageView mImageBack;
    private ImageView mImagePlayNormalPause;
    /**
     * Bounded queues between the producers (SDK stream callbacks or cache-file readers) and the
     * two consumer threads; rendering and audio output happen in the queues' onTake overrides.
     */
    private IECVideoFrameQueue mVideoFrameQueue = new IECVideoFrameQueue(PB_VIDEO_FRAME_BUF_SIZE);
    private IECAudioFrameQueue mAudioFrameQueue = new IECAudioFrameQueue(PB_AUDIO_FRAME_BUF_SIZE);
    /**
     * Connection handle from the peer connector; -1 means no connection. Stream callbacks and the
     * connect result compare incoming handles with it, which drops data belonging to an earlier
     * connection.
     */
    private int mHandle = -1;
    private RecyclerView mRecyclerView;
    private boolean isStationDev = false;
    // 当前选定的年/月/日
    private Calendar mSelectedCalendar = Calendar.getInstance();
    private DevListDatabaseHelper mDBHelper;// 存放设备列表
    private String mUid;
    // 录像列表参数
    private ECRecordListParam mRecordListParam;
    /**
     * Month query sent from the calendar sheet; its reply is handed to toGetVideoData, which
     * stores the day bitmap in mRecordBitmap.
     */
    private ECRecordBitmapParam mRecordBitmapParam;
    private LoadingDialog mLoadingDialog;
    // 录像日历
    private MonthCalendarView monthCalendarView;
    private TextView mTxTimeTitle;
    // 保存当月有录像的日期，Bitmap
    private int mRecordBitmap;
    /**
     * List shared by the adapter, the thumbnail callback and the list loaders; the thumbnail
     * callback and toGetRecordList hold mVideoListLock while they read or rebuild it.
     */
    private List<RemoteVideoListItemInfo> mVideoList = new ArrayList<>();
    // 录像列表适配器
    private RecyclerViewVthreeRemoteSdAdapter recyclerViewAdapter;
    private SmartRefreshLayout mSmartRefreshLayout;
    private AlertDialog mConnectFailDialog;
    /**
     * Present only on the direct-device path; onResume starts it and the connect-fail dialog's
     * retry button restarts it.
     */
    private EasyCamPeerConnector mECPeerConnector;
    private PBAVReceivedCallback receivedCallback;
    private PBAudioAndVideoCallBack pbAudioAndVideoCallBack;
    private CustomAlertDialog mCustomAlertDialog;

    // 获取缩略图的视频列表
    private List<String> mThunailsList = new ArrayList<>();
    // 获取缩略图
    private GetThumbnailRecvData getThumbnailRecvData = new GetThumbnailRecvData();
    private ButtomDialogView buttomDialogView;
    // 获取视频缩略图
    private FileCache mThumbnailCache;
    /**
     * Prefix of thumbnail cache keys: "Device_PlayBack_Thumbnail_" plus the UID, and each item's
     * file id is appended to it, so thumbnails of different devices get different keys.
     */
    private String thumbnailUrl;
    // 播放控制
    private PlayPauseView mPlayPauseView;
    private SeekBar mRecordSeekBar;
    private TextView mTotalTime;
    private TextView mCurTime;
    private FrameLayout mStreamViewerContainer;
    private RelativeLayout mPlayerContainer;
    private StreamView mStreamViewer;
    private RelativeLayout mVideoLoadingLayout;
    private AudioTrack mAudioTrack;
    private final Object mAudioTrackSyncObj = new Object();
    private LinearLayout mNoRecordPrompt;
    private LinearLayout mBottomControlayout;
    private RelativeLayout mCalendarLayout;
    // 是否在回放
    private boolean isPlayingBack = false;
    private DevPlayBackDatabaseHelper devPlayBackDatabaseHelper;
    /**
     * Set while a switch between recordings is in flight, so further list taps are ignored;
     * cleared when the start command succeeds or fails, or when toPlayBack finds the recording in
     * the local cache.
     */
    private boolean isStopingPlayBack;
    /**
     * Date of the list currently shown, with a 1-based month; a calendar tap on that same date
     * returns early instead of reloading it.
     */
    private int playingYear = -1;
    private int playingMonth = -1;
    private int playingDay = -1;
    // 当前正在播放的视频文件
    private String playingVideoName;
    private Button mPlayBackRefresh;
    /**
     * Toggled by the play/pause listener and reset to PLAY by toPlayBack; both onTake wait loops
     * read it from the consumer threads.
     */
    private int mPlayPauseState = PLAY_PAUSE_STATE_PLAY;
    /**
     * When true, the pause/idle wait loops in both onTake methods exit so the consumer threads can
     * run to their interrupt checks; stopAndReleaseVideo sets it and onResume clears it.
     */
    private boolean mInterruptPlay = false;
    // 屏幕显示模式（0--横屏  1--竖屏）
    private int dispMode = 1;
    private ImageView mImageFullScreen;
    // 密码
    private String mPassword;
    /**
     * Session number returned when the start command is sent; stream callbacks drop data whose
     * sessionNo differs, so late frames of a previous recording are ignored. startPlaySuccess sets
     * it to -1 for devices without session support.
     */
    private int mPlaybackSessionNo;
    // 消息队列
    private MyHandler mHandler = new MyHandler(this);
    /**
     * True while a share download runs; producers then write frames to the MP4 recorder instead of
     * the play queues, and onDownloadRecordComplete or onDestroy clears it.
     */
    private boolean mIsRecording;
    /**
     * Set once a share MP4 file is created or its share opens, so onPause keeps UI messages and
     * onStop keeps the connection while the share chooser covers the screen; onResume clears it
     * again.
     */
    private boolean isKeepConnect = false;
    private ImageView mIvClickShare;
    /**
     * Set by the cache readers when they reach their end markers in share mode; whichever reader
     * finishes second finds the other flag already set and posts MSG_ID_DOWNVIDEOSUCCESS.
     */
    private boolean mIsVideoDownloadComplete;
    private boolean mIsAudioDownloadComplete;
    private final Object mVideoListLock = new Object();
    // 保存正在下载的视频的文件名
    private String mDownloadingFileName;

    // 视频的宽高
    private int mLayoutVideoHight = 9;
    private int mLayoutVideoWidth = 16;
    // 缓存视频、音频文件目录
    private String videoPath;
    private String audioPath;
    // 当前回放的缓存视频、音频文件路径
    private String mPlayCacheVideo;
    private String mPlayCacheAudio;
    //本地是否存在当前回放视频文件
    private boolean isExistsVideo = false;
    //视频文件
    private File mVideofile;
    //音频文件
    private File mAudioFile;
    // 读取本地视频缓存文件线程
    private VideoCacheFileProcess mVideoCacheProcess;
    // 读取本地音频缓存文件线程
    private audioCacheFileProcess mAudioCacheProcess;
    //是否正在读取本地播放的视频文件（true--未读取  false--读取中）
    private boolean readViideoFileEnd = true;
    //是否正在读取本地播放的音频文件
    private boolean readAudioFileEnd = true;
    // 录制视频文件
    private File mRecordFile;
    // aac编码帧大小
    private int aacEncFrameLen = 0;
    private AudioQueueProcess mAudioQueueProcess;
    private VideoQueueProcess mVideoQueueProcess;
    //是否停止读取视频文件
    private boolean isStopingReadVideoCache;
    //是否停止读取音频文件
    private boolean isStopingReadAudioCache;
    // 停止回放完成后的回调
    private stopVideoListener mStopVideoListener;

    public void setmStopVideoListener(stopVideoListener mStopVideoListener) {
        this.mStopVideoListener = mStopVideoListener;
    }

    /**
     * Runs on the main thread for messages posted by the decode thread, the thumbnail callback,
     * the cache readers and the stream callbacks, so every view change they trigger happens here.
     */
    private void handleMsg(Message msg) {
        if (msg.what == MSG_GET_THUMBNAIL_SUCCESS) {
            // msg.obj carries the row index, boxed as an Integer by the thumbnail callback.
            recyclerViewAdapter.notifyItemChanged((int) msg.obj);
        } else if (msg.what == MSG_ID_SHOW_REPLAY_ICON) {
            // End of a recording: sent by the video onTake when it takes the zero-length sentinel
            // frame. The player is left paused with the refresh button shown, and isPlayingBack
            // false makes both consumers idle in their wait loops.
            if (!isFinishing()) {
                // 暂停播放
                mPlayPauseView.pause();
                mPlayPauseView.setClickable(false);
                isPlayingBack = false;
                mPlayBackRefresh.setVisibility(View.VISIBLE);
                mPlayPauseState = PLAY_PAUSE_STATE_PAUSE;
                // No follow-up is wanted for this stop, so a leftover item-tap continuation must
                // not start another recording.
                setmStopVideoListener(null);
                // Only device streaming holds a device playback session that needs stopping; cache
                // playback has none.
                if (!isExistsVideo) {
                    ECStopPlayRecordParam mStopPlaybackParam = new ECStopPlayRecordParam();
                    ECStopPlayRecordCommand mStopPlaybackCommand = new EasyCamStopPlayRecordCommand(mHandle, mStopPlaybackParam);
                    ECCommander.getInstance().send(mStopPlaybackCommand);
                }
            }
        } else if (msg.what == MSG_ID_UPDATE_VIDEO_TIME) {
            int videoPlaybackSec = msg.arg1;
            // Skipped once playback has ended or stopped, so a late message from the decode thread
            // cannot overwrite the reset time label.
            if (isPlayingBack)
                mCurTime.setText(getRecordTime(videoPlaybackSec));
        } else if (msg.what == MSG_ID_UPDATE_SEEKBAR) {
            int videoPlaybackMsec = msg.arg1;
            // Progress is in milliseconds since the first frame, matching the seekbar maximum set
            // from the total time in milliseconds.
            if (isPlayingBack) {
                mRecordSeekBar.setProgress(videoPlaybackMsec);
            } else {
                Log.d("LinkBell", "Set seekbar progress to:" + videoPlaybackMsec);
            }
        } else if (msg.what == MSG_ID_DOWNVIDEOSUCCESS) {
            //视频下载成功
            onDownloadRecordComplete();
        }
    }

    @Override
    protected boolean isShowWhiteBar() {
        return false;
    }

    @Override
    protected boolean supportSlideBack() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#ff000000"));
        setContentView(R.layout.activity_vthree_remote_sd_card_layout);
        mRecyclerView = findViewById(R.id.activity_vthree_remote_sd_card_RecyclerView);
        mPlayerContainer = findViewById(R.id.layout_player_container);
        mStreamViewerContainer = findViewById(R.id.layout_player);
        mNoRecordPrompt = findViewById(R.id.ll_vThree_remote_sd_card_no_record_prompt);
        mVideoLoadingLayout = findViewById(R.id.activity_vThree_remote_player_loading_layout);
        mTxTimeTitle = findViewById(R.id.tx_playBack_title);
        mCalendarLayout = findViewById(R.id.rl_calendar_layout);
        mPlayPauseView = findViewById(R.id.vThree_remote_sd_PlayPauseView);
        mTotalTime = findViewById(R.id.player_total_time);
        mCurTime = findViewById(R.id.player_current_time);
        mRecordSeekBar = findViewById(R.id.player_seekBar);
        mImageFullScreen = findViewById(R.id.full_screen_iv);
        mBottomControlayout = findViewById(R.id.ll_bottom_control_layout);
        // UID from the launching intent; it keys the password lookup, the cache file names,
        // thumbnail keys and playback database rows.
        mUid = getIntent().getStringExtra("UID");
        //检索界面播放失败
        mPlayBackRefresh = findViewById(R.id.activity_vThree_remote_player_fail_refresh);
        mImageBack = findViewById(R.id.activity_vThree_remote_back_iv);
        // 点击视频时出现（播放和关闭操作）
        mPlayBackControlLayout = findViewById(R.id.vThree_remote_sd_player_bottom_layout);
        // 分享
        mIvClickShare = findViewById(R.id.iv_click_share);
        mImagePlayNormalPause = findViewById(R.id.iv_play_normal_pause);
        animationAlpha = AnimationUtils.loadAnimation(this, R.anim.play_scale_alpha);
        mSmartRefreshLayout = findViewById(R.id.activity_vthree_remote_sd_card_refreshLayout);

        // 初始化界面横竖屏
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            showLandUi();
            dispMode = 0;
        } else {
            showPortraitUi();
            dispMode = 1;
        }
        // Single taps are confirmed ones, so they are not part of a double tap; each toggles the
        // control bar and the share icon. Hiding posts the same runnables used elsewhere after
        // removing any pending copy, so one hide runs at a time.
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Log.d("LinkBell", "onSingleTapConfirmed");
                if (mPlayBackControlLayout != null) {
                    if (mPlayBackControlLayout.getVisibility() == View.VISIBLE) {
                        mHandler.removeCallbacks(hiddenPlayerControlThread);
                        mHandler.post(hiddenPlayerControlThread);
                    } else {
                        mHandler.removeCallbacks(hiddenPlayerControlThread);
                        mPlayBackControlLayout.setVisibility(View.VISIBLE);
                        // 播放出现的动画
                        Utility.translateAnimation(mPlayBackControlLayout, 0.0F, 0.0F, 1.0F, 0.0F, 200L);
                    }
                }

                if (mIvClickShare != null) {
                    if (mIvClickShare.getVisibility() == View.VISIBLE) {
                        mHandler.removeCallbacks(hiddenImageShareThread);
                        mHandler.post(hiddenImageShareThread);
                    } else {
                        mHandler.removeCallbacks(hiddenImageShareThread);
                        mIvClickShare.setVisibility(View.VISIBLE);
                        Utility.translateAnimation(mIvClickShare, 1.0F, 0.0F, 0.0F, 0.0F, 200L);
                    }
                }
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Log.d("LinkBell", "onDoubleTap");
                return super.onDoubleTap(e);
            }
        });

        // 视频播放控件
        mStreamViewer = new StreamView(this, Bitmap.Config.RGB_565);
        mStreamViewerContainer.addView(mStreamViewer);
        // Software decoder and its input buffers, used by the video onTake when the view reports
        // no hardware decoding.
        mH264Decoder = new H264Decoder(1);
        mH264ByteBuffer = ByteBuffer.allocateDirect(MAX_VIDEO_FRAME_SIZE);
        mH264ShareBuffer = ByteBuffer.allocateDirect(MAX_VIDEO_FRAME_SIZE);
        // 触摸事件交给手势检测处理
        mStreamViewer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mGestureDetector != null) {
                    mGestureDetector.onTouchEvent(event);
                }
                // Returning true consumes every touch, so the gesture detector receives the whole
                // event sequence.
                return true;
            }
        });

        // Track format matches the playback audio: 16 kHz, mono, 16-bit PCM, with twice the
        // minimum buffer size; it is started later by startPlaySuccess or readAudioFiles and
        // stopped by switchVideo and cleanScreen.
        int bufferSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, (bufferSize * 2), AudioTrack.MODE_STREAM);
        // Constructing the callback also initializes the shared AAC encoder and sets
        // aacEncFrameLen, which the cache share path reuses.
        receivedCallback = new PBAVReceivedCallback();
        // 音视频回调
        EasyCamApi.getInstance().setPBAVStreamCallback(receivedCallback);
        mDBHelper = new DevListDatabaseHelper(this);
        mRecordListParam = new ECRecordListParam();
        mRecordBitmapParam = new ECRecordBitmapParam();

        // 创建recyclerView的适配器对象，并为recyclerView指定适配器
        recyclerViewAdapter = new RecyclerViewVthreeRemoteSdAdapter(this, mVideoList);
        // 创建一个LinearLayoutManager 线性布局管理器
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // 设置线性布局为垂直列表
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // 给recyclerview对象设置布局管理器
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewAdapter.notifyDataSetChanged();
        initListener();
        mLoadingDialog = new LoadingDialog.Builder(this)
                .setCancelable(false).create();
        mThumbnailCache = new FileCache(this);
        // The device branch creates the connector and the playback database; other code reaches
        // them only under the same !isStationDev check or, for the database on destroy, after a
        // null check.
        if (!isStationDev) {
            thumbnailUrl = "Device_PlayBack_Thumbnail_" + mUid;
            mECPeerConnector = new EasyCamPeerConnector();
            devPlayBackDatabaseHelper = new DevPlayBackDatabaseHelper(this);
        }
        // Calendar months are 0-based, hence the +1 in the title, e.g. the sixth month shows as 6.
        mTxTimeTitle.setText(String.format(Locale.getDefault(), "%d-%d-%d", mSelectedCalendar.get(Calendar.YEAR), mSelectedCalendar.get(Calendar.MONTH) + 1, mSelectedCalendar.get(Calendar.DAY_OF_MONTH)));
        // Recorder initialization runs on its own thread, concurrently with the rest of startup.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mMP4Recorder.initialize();
            }
        }).start();
        // Prepares the cache directories; playback itself starts only once the record list
        // arrives.
        getPathAndPlay();
    }

    /**
     * Creates the video and audio cache folders under the app's external files directory; mkdir
     * makes one level below that directory, and a failure is only logged.
     */
    private void getPathAndPlay() {
        videoPath = getExternalFilesDir(null).getAbsolutePath() + "/" + "playback_video/";
        audioPath = getExternalFilesDir(null).getAbsolutePath() + "/" + "playback_audio/";
        File vPath = new File(videoPath);
        if (!vPath.exists()) {
            try {
                if (vPath.mkdir()) {
                    Log.e("tanyi", "create video path success");
                }
            } catch (Exception e) {
                Log.e("tanyi", "create video path file");
            }
        }

        File aPath = new File(audioPath);
        if (!aPath.exists()) {
            try {
                if (aPath.mkdir()) {
                    Log.e("tanyi", "create audio path success");
                }
            } catch (Exception e) {
                Log.e("tanyi", "create audio path fail");
            }
        }
    }

    private GestureDetector mGestureDetector;// 手势动作检测
    // 播放动画
    private Animation animationAlpha;
    private RelativeLayout mPlayBackControlLayout;
    /**
     * Slides the control bar down and hides it; posted by the tap handler and removed in onPause.
     */
    private Runnable hiddenPlayerControlThread = new Runnable() {
        @Override
        public void run() {

            Utility.translateAnimation(mPlayBackControlLayout, 0.0F, 0.0F, 0.0F, 1.0F, 400L);
            mPlayBackControlLayout.setVisibility(View.GONE);
        }
    };
    /**
     * Slides the share icon out to the right and hides it; posted by the tap handler and removed
     * in onPause.
     */
    private Runnable hiddenImageShareThread = new Runnable() {
        @Override
        public void run() {
            Utility.translateAnimation(mIvClickShare, 0.0F, 2.0F, 0.0F, 0.0F, 400L);
            mIvClickShare.setVisibility(View.GONE);
        }
    };

    /**
     * Receives thumbnails requested by getRecyclerviewVisibleItem. The id is compared with each
     * item's file id as a decimal string; the first match is saved to the file cache, its path
     * stored on the item and in the database, and a refresh of that row is posted to the main
     * thread.
     */
    private class GetThumbnailRecvData implements EasyCamApi.OnThumbnailRecvDataCallback {
        @Override
        public void recevieThumbnailData(int bitmapConfig, long id, int imgLen, byte[] imgData) {
            if (imgData == null || isFinishing()) {
                return;
            }
            // 保存图片
            Bitmap bitmap = ImageFileCache.ByteToBitMap(imgData);
            int rowIndex = -1;
            if (bitmap != null) {
                synchronized (mVideoListLock) {
                    if (mVideoList.size() > 0) {
                        int size = mVideoList.size();
                        for (int x = 0; x < size; x++) {
                            String itemMsgId = mVideoList.get(x).getFileId();
                            if (!TextUtils.isEmpty(itemMsgId)) {
                                if (itemMsgId.equals(String.valueOf(id))) {
                                    rowIndex = x;
                                    if (mThumbnailCache != null) {
                                        String titile = thumbnailUrl + mVideoList.get(x).getFileId();
                                        mThumbnailCache.saveMessageBitmap(bitmap, titile);
                                        mVideoList.get(rowIndex).setmBitMapUrl(mThumbnailCache.getMessagePathThumbnail(titile));
                                        // Recycled right after saving, so only the cached file
                                        // path is kept on the item.
                                        bitmap.recycle();
                                        if (!isStationDev) {
                                            //保存缩略图地址
                                            ContentValues values = new ContentValues();
                                            // The database keeps the cache key, while the item
                                            // keeps the resolved file path.
                                            values.put("photoUrl", titile);
                                            // 更新数据库中的缩略图地址
                                            devPlayBackDatabaseHelper.updateMessage(values, mUid, mVideoList.get(x).mVideoName);
                                        }
                                    }
                                    break;
                                }
                            }

                        }
                        // Only a matched row triggers a refresh; an id whose row is no longer in
                        // the list is dropped.
                        if (rowIndex >= 0) {
                            Message msg = mHandler.obtainMessage();
                            msg.what = MSG_GET_THUMBNAIL_SUCCESS;
                            msg.obj = rowIndex;
                            mHandler.sendMessage(msg);
                        }
                    }
                }
            } else {
                Log.e("tanyi", "bitmap is null");
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dispMode = 0;
            showLandUi();
        } else {
            dispMode = 1;
            showPortraitUi();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Full-screen layout: the container takes the whole screen height and a width from the video
     * aspect, e.g. a 1080 px tall screen with 16:9 gives 1080*16/9 = 1920 px; the list area below
     * is hidden.
     */
    private void showLandUi() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        WindowManager windowManager = getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        int height = outMetrics.heightPixels;
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(mPlayerContainer.getLayoutParams());
        // 横屏情况下，铺满全屏
        mLayoutParams.width = (height * mLayoutVideoWidth / mLayoutVideoHight);
        mLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        mLayoutParams.gravity = Gravity.CENTER;
        mPlayerContainer.setLayoutParams(mLayoutParams);
        mBottomControlayout.setVisibility(View.GONE);
        mImageFullScreen.setImageResource(R.drawable.vthree_remote_sd_shrink);
    }

    /**
     * Clears the full-screen flags and sizes the player to the screen width with height from the
     * aspect, e.g. 1080 px wide at 16:9 gives 1080*9/16 = 607 px after integer division; the list
     * area is shown again.
     */
    private void showPortraitUi() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        //获取宽度
        WindowManager windowManager = getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        int width = outMetrics.widthPixels;
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(mPlayerContainer.getLayoutParams());
        mLayoutParams.width = width;
        // 修改视频播放的宽高显示
        mLayoutParams.height = (width * mLayoutVideoHight / mLayoutVideoWidth);
        mLayoutParams.gravity = Gravity.CENTER;
        mPlayerContainer.setLayoutParams(mLayoutParams);
        mBottomControlayout.setVisibility(View.VISIBLE);
        mImageFullScreen.setImageResource(R.drawable.vthree_remote_sd_enlarge);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (!isFinishing()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mVideoQueueProcess == null && mAudioQueueProcess == null && mVideoCacheProcess == null && mAudioCacheProcess == null) {
            //新建线程用来从内存队列中取出音视频数据播放
            mVideoQueueProcess = new VideoQueueProcess("REMOTE_VIDEO");
            mAudioQueueProcess = new AudioQueueProcess("REMOTE_AUDIO");
            //读取本地缓存文件的线程
            mVideoCacheProcess = new VideoCacheFileProcess("CACHE_VIDEO");
            mAudioCacheProcess = new audioCacheFileProcess("CACHE_AUDIO");
            mVideoQueueProcess.start();
            mAudioQueueProcess.start();
            mVideoCacheProcess.start();
            mAudioCacheProcess.start();
        }
        String password = null;
        if (mUid != null) {
            Cursor cursor = null;
            try {
                // Reads column 5 of the device row as the password; any failure, such as an empty
                // cursor, leaves it null and the connection is attempted with null.
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();
                password = cursor.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        mPassword = password;
        // Returning to the screen ends the keep-connection period of a share and lets the onTake
        // wait loops block again.
        isKeepConnect = false;
        mInterruptPlay = false;
        //根据IsStationDev这个变量判断是哪个设备无线去登录
        if (!isStationDev) {
            // A new connection starts only when none is in progress and no handle is held, so
            // resuming after the share chooser, when the connection was kept, does not reconnect.
            if (!mECPeerConnector.isConnecting() && mHandle < 0) {
                mHandle = mECPeerConnector.start(mUid, password);
            }
            Log.d("LinkBell", "Start connect to:" + mUid + ",handle:" + mHandle);
        }
    }

    private void initListener() {
        // 上拉加载更多监听
        mSmartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                if (mRecordListParam.getTotalNum() != -1) {
                    mLoadingDialog.toShow();
                    mRecordListParam.setYear(mSelectedCalendar.get(Calendar.YEAR));
                    mRecordListParam.setMonth(mSelectedCalendar.get(Calendar.MONTH) + 1);
                    mRecordListParam.setDay(mSelectedCalendar.get(Calendar.DAY_OF_MONTH));
                    mRecordListParam.setPage(mRecordListParam.getPage() + 1);
                    if (!isStationDev) {
                        EasyCamGetRecordListCommand mEasyCamGetRecordListCommand = new EasyCamGetRecordListCommand(mHandle, mRecordListParam);
                        ECCommander.getInstance().send(mEasyCamGetRecordListCommand);
                    }
                } else {
                    mSmartRefreshLayout.finishLoadMore();
                    ActivtyUtil.openToast(VthreeRemoteSdCardActivity.this, getString(R.string.pb_list_pull_up_refresh_no_more_data));
                }
            }
        });
        // 日历布局点击事件
        mCalendarLayout.setOnClickListener(v -> {
            if (!isFinishing()) {
                showBottomCalendar();
            }
        });
        // The icon flashed by the play/pause listener is hidden again when its fade animation
        // ends.
        animationAlpha.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.e("tanyi", "onAnimationEnd");
                mImagePlayNormalPause.setVisibility(View.GONE);
            }
        });
        // 拦截进度条的触摸事件，不允许拖动
        mRecordSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // recyclerView滑动监听
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 三种状态
                //SCROLL_STATE_DRAGGING:拖动
                //SCROLL_STATE_IDLE:停止滑动
                //SCROLL_STATE_SETTLING：惯性滑动
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 滑动停止后，获取当前可见的条目
                    int first = layoutManager.findFirstVisibleItemPosition();
                    int last = layoutManager.findLastVisibleItemPosition();
                    //向Sdk添加需要获取的缩略图的资源文件
                    getRecyclerviewVisibleItem(first, last);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        });
        // 录像列表
        recyclerViewAdapter.setmOnItemClickListener((pos, type) -> {
            //点击条目后，视频流开始播放视频
            if (type == RecyclerViewVthreeRemoteSdAdapter.ID_ITEM_ONCLICK) {
                // 列表回看
                if (mVideoList.get(pos).isPlaying()) {
                    // 重复点击，返回不处理
                    return;
                }
                if (isStopingPlayBack) {
                    return;
                }
                isStopingPlayBack = true;
                mPlayPauseState = PLAY_PAUSE_STATE_PAUSE;
                mVideoList.get(pos).setPlaying(true);
                int size = mVideoList.size();
                for (int x = 0; x < size; x++) {
                    if (x != pos) {
                        mVideoList.get(x).setPlaying(false);
                    }
                }
                recyclerViewAdapter.notifyDataSetChanged();
                mVideoLoadingLayout.setVisibility(View.VISIBLE);

                //线程wait
                mVideoQueueProcess.isWaitThread = true;
                mAudioQueueProcess.isWaitThread = true;
                isStopingReadAudioCache = true;
                isStopingReadVideoCache = true;
                //设备在回放视频可以打断回放，立即停止正在回放的，然后回调开始回放的下一步
                if (isPlayingBack) {
                    if (!isExistsVideo) {
                        isPlayingBack = false;
                        ECStopPlayRecordParam mStopPlaybackParam = new ECStopPlayRecordParam();
                        ECStopPlayRecordCommand mStopPlaybackCommand = new EasyCamStopPlayRecordCommand(mHandle, mStopPlaybackParam);
                        int result = ECCommander.getInstance().send(mStopPlaybackCommand);
                        if (result >= 0) {
                            setmStopVideoListener(new stopVideoListener() {
                                @Override
                                public void stoped() {
                                    Log.e("tanyi", "等待停止回放");
                                    // The list may have been reloaded while the stop was pending,
                                    // so the index is checked again.
                                    if (pos < mVideoList.size()) {
                                        switchVideo(mVideoList.get(pos).mVideoName, false);
                                    }
                                }
                            });
                        } else {
                            switchVideo(mVideoList.get(pos).mVideoName, false);
                        }
                    } else {
                        switchVideo(mVideoList.get(pos).mVideoName, false);
                    }

                } else {
                    switchVideo(mVideoList.get(pos).mVideoName, false);
                }

            }
        });
        // 播放暂停
        mPlayPauseView.setPlayPauseListener(new PlayPauseView.PlayPauseListener() {
            @Override
            public void play() {
                //从暂停切换到播放时的播放状态
                Log.e("tanyi", "当前状态  play()" + mPlayPauseState);
                if (mPlayPauseState == PLAY_PAUSE_STATE_PAUSE) {
                    mImagePlayNormalPause.setImageResource(R.drawable.jz_pause_normal);
                    mPlayPauseState = PLAY_PAUSE_STATE_PLAY;
                } else {
                    mImagePlayNormalPause.setImageResource(R.drawable.jz_play_normal);
                    // 暂停播放
                    mPlayPauseView.pause();
                }
                mImagePlayNormalPause.setVisibility(View.VISIBLE);
                mImagePlayNormalPause.startAnimation(animationAlpha);

            }

            @Override
            public void pause() {
                //从播放切换到暂停时的播放状态
                Log.e("tanyi", "当前状态  pause()" + mPlayPauseState);
                if (mPlayPauseState == PLAY_PAUSE_STATE_PLAY) {
                    mImagePlayNormalPause.setImageResource(R.drawable.jz_play_normal);
                    mPlayPauseState = PLAY_PAUSE_STATE_PAUSE;
                } else {
                    mImagePlayNormalPause.setImageResource(R.drawable.jz_pause_normal);
                    mPlayPauseView.play();
                }
                mImagePlayNormalPause.setVisibility(View.VISIBLE);
                mImagePlayNormalPause.startAnimation(animationAlpha);
            }
        });
        mImageFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rotation is offered only once a connection handle exists.
                if (mHandle >= 0) {
                    if (dispMode == 1) {
                        // 竖屏变横屏
                        VthreeRemoteSdCardActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else {
                        VthreeRemoteSdCardActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }

                }
            }
        });
        // 重新播放
        mPlayBackRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // playingVideoName is cleared by cleanScreen, so refresh does nothing after a full
                // stop.
                if (!TextUtils.isEmpty(playingVideoName)) {
                    toPlayBack(playingVideoName, false);
                }
            }
        });
        // 返回上级页面
        mImageBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dispMode == 0) {
                    VthreeRemoteSdCardActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    finish();
                }
            }
        });
        // 分享
        mIvClickShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(playingVideoName)) {
                    return;
                }
                String shareName;
                String tmpFileName = "";
                // Example: "abc(1F).avi" has its parenthesised part removed, giving "abc.avi", and
                // the cached file name becomes the UID, "_" and "abc.mp4".
                int startIndex = playingVideoName.indexOf("(");
                int endIndex = playingVideoName.lastIndexOf(")");
                if (startIndex != -1 && endIndex != -1) {
                    shareName = "";
                    // 去掉括号部分，得到播放的视频的文件名(xxxx.avi)
                    shareName = shareName + playingVideoName.substring(0, startIndex);
                    shareName = shareName + playingVideoName.substring(endIndex + 1);
                } else {
                    shareName = playingVideoName;
                }
                if (!isStationDev) {
                    tmpFileName = mUid + "_" + shareName.replace(".avi", ".mp4");
                }
                //如果文件已经下载完成，直接分享
                if (isShareRecordFileCached(tmpFileName)) {
                    try {
                        Intent share_intent = new Intent();
                        share_intent.setAction(Intent.ACTION_SEND);
                        share_intent.setType("video/mp4");
                        share_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        File f = new File(Paths.getCacheDirectory(getBaseContext(), 2) + tmpFileName);
                        Uri uri = FileProvider.getUriForFile(VthreeRemoteSdCardActivity.this, getPackageName() + ".provider", f);
                        share_intent.putExtra(Intent.EXTRA_STREAM, uri);
                        startActivity(Intent.createChooser(share_intent, getString(R.string.remote_sd_card_share_record)));
                    } catch (Exception e) {
                        Log.e("tanyi", "share file Exception");
                    }

                } else {
                    // The final path is remembered here; the MP4 is written under this path plus
                    // ".cache" and renamed on completion, so a file under the final name appears
                    // only after it is closed.
                    mLoadingDialog.toShow();
                    //保存正在下载的视频文件名
                    mDownloadingFileName = Paths.getCacheDirectory(getBaseContext(), 2) + tmpFileName;
                    //如果正在播放正常的设备视频，停止播放
                    mVideoQueueProcess.isWaitThread = true;
                    mAudioQueueProcess.isWaitThread = true;
                    isStopingReadAudioCache = true;
                    isStopingReadVideoCache = true;
                    if (isPlayingBack && !isExistsVideo) {
                        isPlayingBack = false;
                        setmStopVideoListener(null);
                        ECStopPlayRecordParam mStopPlaybackParam = new ECStopPlayRecordParam();
                        ECStopPlayRecordCommand mStopPlaybackCommand = new EasyCamStopPlayRecordCommand(mHandle, mStopPlaybackParam);
                        ECCommander.getInstance().send(mStopPlaybackCommand);
                    }
                    // 以分享模式重新获取当前视频
                    switchVideo(playingVideoName, true);
                }
            }
        });
    }

    /**
     * Reports whether the share file already exists in cache directory 2, creating the directory
     * when it is missing; a failed mkdirs reports not cached.
     */
    private boolean isShareRecordFileCached(String param) {
        String directory = Paths.getCacheDirectory(this, 2);
        File dir = new File(directory);
        if (!dir.exists()) {
            Log.d("LinkBell", "Cache dir not exist, now create");
            if (!dir.mkdirs()) {
                Log.e("LinkBell", "Create cache dir:" + directory + " failed");
                return false;
            }
        }
        String filePath = directory + "/" + param;
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * 切换视频
     *
     * @param videoName 视频文件名
     * @param isShare   是否分享视频
     */
    private void switchVideo(String videoName, boolean isShare) {
        mStreamViewer.clearDraw();
        if (mStreamViewer.getVisibility() == View.GONE) {
            mStreamViewer.setVisibility(View.VISIBLE);
        }
        mVideoFrameQueue.clear();
        mAudioFrameQueue.clear();
        synchronized (mAudioTrackSyncObj) {
            if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                mAudioTrack.stop();
            }
        }
        toPlayBack(videoName, isShare);
    }

    /**
     * 读取本地缓存的视频文件
     *
     * @param file 文件
     */
    private void readVideoFiles(File file) {
        FileInputStream input = null;
        InputStreamReader inputreader = null;
        BufferedReader buffreader = null;
        readViideoFileEnd = true;
        isStopingReadVideoCache = false;
        boolean needWaitIDR = true;
        try {
            input = new FileInputStream(file);
            inputreader = new InputStreamReader(input);
            //从Reader中读取数据
            buffreader = new BufferedReader(inputreader, 512 * 1024);
            String line = "";
            while ((line = buffreader.readLine()) != null) {
                // Checked once per line; the main thread sets it when switching, sharing, changing
                // date or stopping.
                if (isStopingReadVideoCache) {
                    break;
                }
                //队列已存放255帧数据就等待
                while (mVideoFrameQueue.size() >= PB_VIDEO_FRAME_BUF_SIZE) {
                    try {
                        Log.e("tanyi", "rend cache VideoFiles sleep");
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    String[] videoStr = line.split(";");
                    if (!TextUtils.isEmpty(videoStr[0])) {
                        //videoStr数组里面保存的都是视频数据的信息
                        byte[] videoBytes = StringUtil.toByteArray(videoStr[0]);
                        String sessionNo = videoStr[1];
                        long timeStamp = Long.parseLong(videoStr[2]);
                        int frameType = Integer.parseInt(videoStr[3]);
                        String videoWidth = videoStr[4];
                        String videoHeight = videoStr[5];
                        int onlineNum = Integer.parseInt(videoStr[6]);
                        String rectString = videoStr[7];
                        IVPRect[] rects;
                        // Rect field: "-1" means none, otherwise rects separated by '#', each as
                        // x,y,width,height, e.g. "10,20,30,40#0,0,5,5" gives two rects.
                        if (rectString.equals("-1")) {
                            rects = null;
                        } else {
                            String[] rectsStr = rectString.split("#");
                            rects = new IVPRect[rectsStr.length];
                            for (int x = 0; x < rectsStr.length; x++) {
                                String[] rect = rectsStr[x].split(",");
                                IVPRect ivpRect = new IVPRect();
                                ivpRect.x = Integer.parseInt(rect[0]);
                                ivpRect.y = Integer.parseInt(rect[1]);
                                ivpRect.width = Integer.parseInt(rect[2]);
                                ivpRect.height = Integer.parseInt(rect[3]);
                                rects[x] = ivpRect;
                            }
                        }
                        //视频有关的信息存入队列
                        if (mIsRecording) {
                            // A share must begin with a key frame, so frames before the first type
                            // 1 frame are skipped.
                            if (needWaitIDR) {
                                //刚进入录像分享时要等待I帧，要保证视频帧从I帧开始
                                if (frameType == 1) {
                                    needWaitIDR = false;
                                    writeShareVideoData(videoBytes, videoBytes.length, timeStamp);
                                } else {
                                    Log.d("LinkBell", "receiveVideoStream Wait IDR frame");
                                }
                            } else {
                                if (videoBytes != null) {
                                    writeShareVideoData(videoBytes, videoBytes.length, timeStamp);
                                }
                            }
                        } else {
                            // Played frames are queued with deviceTime, sessionNo and frameRate of
                            // 0; the video onTake does not read the session number.
                            mVideoFrameQueue.add(videoBytes, videoBytes.length, 0, timeStamp, frameType, Integer.parseInt(videoWidth), Integer.parseInt(videoHeight), 0, 0, 0, onlineNum, rects);
                        }
                    } else {
                        Log.e("tanyi", "read cache video end");
                        // In share mode the end marker completes the video track; playback mode
                        // instead queues the sentinel below.
                        if (mIsRecording) {
                            if (mIsAudioDownloadComplete) {
                                //音频下载完成后，就要结束分享和结束下载
                                mHandler.sendEmptyMessage(MSG_ID_DOWNVIDEOSUCCESS);
                            }
                            mIsVideoDownloadComplete = true;
                        } else {
                            // Zero-length sentinel; the video onTake turns it into
                            // MSG_ID_SHOW_REPLAY_ICON.
                            mVideoFrameQueue.add(new byte[1], 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null);
                        }
                    }
                } catch (IllegalStateException e) {
                    // An IllegalStateException from the queue drops only this line and reading
                    // continues.
                    Log.e("tanyi", "Queue is full");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (inputreader != null) {
                    inputreader.close();
                }
                if (buffreader != null) {
                    buffreader.close();
                }
            } catch (IOException e) {
                Log.e("tanyi", "close FileInputStream exception");
            }
        }

    }

    /**
     * 读取本地缓存的音频文件，存入音频队列或写入分享的录像文件
     *
     * @param file 音频文件名
     */
    private void readAudioFiles(File file) {
        FileInputStream input = null;
        InputStreamReader inputreader = null;
        BufferedReader buffreader = null;
        readAudioFileEnd = true;
        isStopingReadAudioCache = false;
        byte[] encPcmBuf = null;
        ByteBuffer mAACByteBuffer = null;
        byte[] mAACBuf = null;
        int encPcmBufLen = 0;
        // Buffers used in share mode only: up to 4096 bytes of pending PCM, the encoded AAC
        // output, and a direct buffer for the recorder call.
        if (mIsRecording) {
            //分享视频
            encPcmBuf = new byte[4096];
            mAACBuf = new byte[4096];
            mAACByteBuffer = ByteBuffer.allocateDirect(4096);
        } else {
            synchronized (mAudioTrackSyncObj) {
                if (mAudioTrack != null) {
                    mAudioTrack.play();
                } else {
                    Log.e("tanyi", "mAudioTrack is null");
                }
            }
        }

        try {
            input = new FileInputStream(file);
            inputreader = new InputStreamReader(input);
            //从Reader中读取数据
            buffreader = new BufferedReader(inputreader, 512 * 1024);
            String line = "";
            while ((line = buffreader.readLine()) != null) {
                if (isStopingReadAudioCache) {
                    break;
                }
                while (mAudioFrameQueue.size() >= PB_AUDIO_FRAME_BUF_SIZE) {
                    try {
                        Log.e("tanyi", "rend cache AudioFiles sleep");
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    String[] audioStr = line.split(";");
                    // The end check comes before decoding the payload, so an end line never
                    // reaches the queue or the encoder.
                    if (!TextUtils.isEmpty(audioStr[0]) && !"00".equals(audioStr[0])) {
                        //音频编码数据保存到这个数组中
                        byte[] audioBytes = StringUtil.toByteArray(audioStr[0]);
                        int audioLen = audioBytes.length;
                        if (mIsRecording) {
                            //同步锁
                            synchronized (mMP4RecorderSyncObj) {
                                if (mMP4Recorder != null && mAACBuf != null) {
                                    // A chunk that would bring the pending PCM to 4096 bytes or
                                    // more is skipped, which keeps the copy inside encPcmBuf.
                                    if (encPcmBufLen + audioLen < encPcmBuf.length) {
                                        //把audioBytes从0开始复制audioLen个数据到encPcmBuf，从encPcmBufLen位置开始存放
                                        System.arraycopy(audioBytes, 0, encPcmBuf, encPcmBufLen, audioLen);
                                        encPcmBufLen += audioLen;
                                    }
                                    // Example with a frame length of 2048: 1000 pending bytes plus
                                    // a 1200-byte chunk make 2200, one frame is encoded, and the
                                    // last 152 bytes are moved to the front for the next round.
                                    while (encPcmBufLen >= aacEncFrameLen) {
                                        if (isStopingReadAudioCache) {
                                            break;
                                        }
                                        //把encPcmBuf中的PCM数据编码为AAC存到mAACBuf中
                                        int len = AACDecoder.getInstance().encode(encPcmBuf, aacEncFrameLen, mAACBuf);
                                        if (len > 0) {
                                            mAACByteBuffer.rewind();
                                            mAACByteBuffer.put(mAACBuf, 0, len);
                                            //存入Mp4录像文件
                                            mMP4Recorder.writeAudioData(mAACByteBuffer, len, aacEncFrameLen);
                                        }
                                        encPcmBufLen -= aacEncFrameLen;
                                        //把剩余数据移到encPcmBuf开头，这些数据是下次将要编码的
                                        System.arraycopy(encPcmBuf, aacEncFrameLen, encPcmBuf, 0, encPcmBufLen);
                                    }
                                }
                            }

                        } else {
                            mAudioFrameQueue.add(audioBytes, audioBytes.length, 0, 0, 0);
                        }
                    } else {
                        Log.e("junjun", "read cache audio end");
                        // Whichever track ends second posts the completion message, because each
                        // checks the other's flag before setting its own.
                        if (mIsRecording) {
                            if (mIsVideoDownloadComplete) {
                                mHandler.sendEmptyMessage(MSG_ID_DOWNVIDEOSUCCESS);
                            }
                            mIsAudioDownloadComplete = true;
                        }
                    }
                } catch (IllegalStateException e) {
                    Log.e("tanyi", "Queue is full");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (inputreader != null) {
                    inputreader.close();
                }
                if (buffreader != null) {
                    buffreader.close();
                }
            } catch (IOException e) {
                Log.e("tanyi", "close FileInputStream exception");
            }
        }
    }

    /**
     * 从音频队列中取出数据播放的线程
     */
    private class AudioQueueProcess extends Thread {
        boolean isWaitThread;

        boolean interrupt = false;

        AudioQueueProcess(String name) {
            super(name);
        }

        @Override
        public void run() {
            interrupt = false;
            isWaitThread = false;
            while (!interrupt && !isInterrupted()) {
                try {
                    //在播放过程中isWaitThread = false
                    if (!isWaitThread) {
                        mAudioFrameQueue.take();
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * 从视频队列中取出数据播放的线程
     */
    private class VideoQueueProcess extends Thread {
        boolean isWaitThread;

        boolean interrupt = false;

        public VideoQueueProcess(String name) {
            super(name);
        }

        @Override
        public void run() {
            interrupt = false;
            isWaitThread = false;
            while (!interrupt && !isInterrupted()) {
                try {
                    if (mStreamViewer != null && mStreamViewer.isSurfaceReady()) {
                        if (!isWaitThread) {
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
     * Peer connector that keeps the UID and password of its last start so retry can reconnect with
     * the same credentials; its callbacks drive the loading dialog, the list request and the
     * failure dialog.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {

        // connect timeout is 30 seconds
        static final int CONNECT_TIMEOUT = 30000;
        private String mUid;
        private String mPassword;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mUid = uid;
            mPassword = password;
            // The returned handle is stored in mHandle by the callers and compared in
            // onConnectResult.
            return super.start(7, uid, password, BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return start(mUid, mPassword);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            onPrepare();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int battery, int result) {
            // On success for the current handle it registers the thumbnail callback and asks for
            // page 1 of the selected day's list, which toGetRecordList turns into playback. A
            // result for any other handle is treated as a list failure.
            if (!isFinishing()) {
                if (mHandle != handle) {
                    mLoadingDialog.toDismiss();
                    Log.d("LinkBell", "Ignore old connect result");
                    showFailDialog(getString(R.string.Unfortunately), getString(R.string.remote_sd_card_get_list_fail), true);
                    return;
                }
                if (result == LOGIN_RESULT_SUCCESS) {
                    //连接成功后，设置缩略图数据回调并获取录像列表
                    EasyCamApi.getInstance().setmThumbnailRecvDataCallback(getThumbnailRecvData);
                    mRecordListParam.setYear(mSelectedCalendar.get(Calendar.YEAR));
                    mRecordListParam.setMonth(mSelectedCalendar.get(Calendar.MONTH) + 1);
                    mRecordListParam.setDay(mSelectedCalendar.get(Calendar.DAY_OF_MONTH));
                    mRecordListParam.setPage(1);
                    int cmdResult = -1;
                    if (!isStationDev) {
                        ECGetRecordListCommand mGetRecordListCommand = new EasyCamGetRecordListCommand(mHandle, mRecordListParam);
                        cmdResult = ECCommander.getInstance().send(mGetRecordListCommand);
                    }

                    // A negative send result, including the station path where no command is sent,
                    // ends in the closing failure dialog.
                    if (cmdResult < 0) {
                        mLoadingDialog.toDismiss();
                        showFailDialog(getString(R.string.Unfortunately), getString(R.string.remote_sd_card_get_list_fail), true);
                    }
                } else  {
                    mLoadingDialog.toDismiss();
                    onConnectFail(result, uid);
                }
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean isTimeout) {
            if (!isFinishing()) {
                if (mLoadingDialog != null) {
                    mLoadingDialog.toDismiss();
                }
            }
            // A cancel without a timeout closes the screen. A timeout goes through the failure
            // path with code -1, which is shown as camera offline.
            if (!isTimeout) {
                finish();
            }
            else {
                onConnectFail(LOGIN_RESULT_CONNECT_FAIL, uid);
            }
        }

    }

    /**
     * Makes the loading dialog cancellable while connecting; cancelling it closes the screen.
     */
    private void onPrepare() {
        if (!isFinishing() && !isDestroyed()) {
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            mLoadingDialog.toShow();
        }
    }

    /**
     * Handles the month bitmap reply: stores it for onClickDate, marks the days on the calendar
     * when the value is positive, and treats -1 as a missing card with a closing dialog. A bitmap
     * of 0 only closes the loading dialog.
     */
    private void toGetVideoData(ECRecordBitmapParam param) {
        mRecordBitmap = param.getBitmap();
        // 取消动画
        mLoadingDialog.toDismiss();
        Log.e("TAN", "param.getBitmap()" + mRecordBitmap);
        if (param.getBitmap() > 0) {
            if (monthCalendarView == null) return;
            monthCalendarView.setMonthFlagBitmap(param.getBitmap());
            Log.e("tanyi", "当天 " + (monthCalendarView.getCurrentMonthView().getSelectDay() - 1));
        } else if (param.getBitmap() == -1) {
            showFailDialog(getString(R.string.Unfortunately), getString(R.string.remote_video_playback_fail_tf_not_exist), true);
        }

    }

    // 获取回放视频列表连接失败
    private void onConnectFail(int errorCode, final String errorMsg) {
        String msg;
        switch (errorCode) {
            case ECPeerConnector.LOGIN_RESULT_AUTH_FAIL:
                msg = getString(R.string.Unauthorized);
                break;
            case ECPeerConnector.LOGIN_RESULT_TIMEOUT:
                msg = getString(R.string.Timeout);
                break;
            case ECPeerConnector.LOGIN_RESULT_EXCEED_MAX_CONNECTION:
                msg = getString(R.string.remote_video_playback_fail_exceed_max_connections);
                break;
            case ECPeerConnector.LOGIN_RESULT_CONNECT_FAIL:
                msg = getString(R.string.Camera_Offline);
                break;
            default:
                msg = getString(R.string.Unknown_Reason);
                break;
        }
        Log.d("LinkBell", "Connect fail:" + msg);
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        if (!isFinishing()) {
            mConnectFailDialog = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately).setMessage(getString(R.string.Connect_Fail) + " (" + String.valueOf(errorCode) + ")\n" + msg)
                    .setCancelable(false).setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (!isStationDev) {
                                mHandle = mECPeerConnector.retry();
                            }
                        }
                    }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    }).create();
            mConnectFailDialog.show();
        }
    }

    /**
     * Drops queued commands, logs out the current handle on a background executor and clears
     * mHandle at once, so callbacks for the old handle are ignored without waiting for logout.
     * Both callers here pass TERMINATE_TYPE_FAIL, so the task leaves the screen open.
     */
    private synchronized void terminateConnection(boolean isLogout, int terminateType) {
        ECCommander.getInstance().dropAllCommand();
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), terminateType);
        mHandle = -1;
    }

    /**
     * Logs out a handle captured at construction; capturing it matters because mHandle is reset to
     * -1 before the task runs.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mLocalHandle;
        private int mType = TERMINATE_TYPE_FINISH;

        private ECTerminateTask(int localHandle) {
            mLocalHandle = localHandle;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... types) {
            mType = types[0];
            int ret;
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            if (isStationDev) {
                ret = EasyCamApi.getInstance().logoutStation(mLocalHandle);
            } else {
                ret = EasyCamApi.getInstance().logOut(mLocalHandle);
            }
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mType == TERMINATE_TYPE_FINISH) {
                VthreeRemoteSdCardActivity.this.finish();
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("tanyi", "VthreeRemoteSdCardActivity onPause()");
        // 不需要保持连接时，移除界面更新消息
        if (!isKeepConnect) {
            mHandler.removeMessages(MSG_GET_THUMBNAIL_SUCCESS);
            mHandler.removeMessages(MSG_ID_UPDATE_VIDEO_TIME);
            mHandler.removeMessages(MSG_ID_UPDATE_SEEKBAR);
            mHandler.removeCallbacks(hiddenPlayerControlThread);
            mHandler.removeCallbacks(hiddenImageShareThread);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("tanyi", "VthreeRemoteSdCardActivity onStop()");
        if (mCustomAlertDialog != null && mCustomAlertDialog.isShowing()) {
            mCustomAlertDialog.dismiss();
        }
        if (!isKeepConnect) {
            stopAndReleaseVideo();
        }

    }

    /**
     * Full teardown, run only while the queue threads exist, so a call after a completed teardown
     * does nothing. Consumers and readers are told to wait, the device stop and logout go out,
     * mInterruptPlay lets onTake wait loops exit, then queues are cleared and each thread is
     * flagged, interrupted and joined on the calling thread.
     */
    private void stopAndReleaseVideo() {
        //停止回放后，停止线程
        setmStopVideoListener(null);
        if (mAudioQueueProcess != null && mVideoQueueProcess != null) {
            mAudioQueueProcess.isWaitThread = true;
            mVideoQueueProcess.isWaitThread = true;
            isStopingReadAudioCache = true;
            isStopingReadVideoCache = true;
            cleanScreen();
            ECStopPlayRecordParam mStopPlaybackParam = new ECStopPlayRecordParam();
            ECStopPlayRecordCommand mStopPlaybackCommand = new EasyCamStopPlayRecordCommand(mHandle, mStopPlaybackParam);
            ECCommander.getInstance().send(mStopPlaybackCommand);
            isPlayingBack = false;
            terminateConnection(true, TERMINATE_TYPE_FAIL);
            mInterruptPlay = true;
            if (mLoadingDialog != null) {
                mLoadingDialog.toDismiss();
            }
            if (buttomDialogView != null && buttomDialogView.isShowing()) {
                buttomDialogView.dismiss();
            }
            mVideoFrameQueue.clear();
            mVideoQueueProcess.interrupt();
            mVideoQueueProcess.interrupt = true;
            mAudioFrameQueue.clear();
            mAudioQueueProcess.interrupt = true;
            mAudioQueueProcess.interrupt();
            mAudioCacheProcess.interrupt = true;
            mAudioCacheProcess.interrupt();
            mVideoCacheProcess.interrupt = true;
            mVideoCacheProcess.interrupt();
            try {
                mVideoQueueProcess.join();
                mVideoQueueProcess = null;
                mVideoCacheProcess.join();
                mVideoCacheProcess = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                mAudioQueueProcess.join();
                mAudioQueueProcess = null;
                mAudioCacheProcess.join();
                mAudioCacheProcess = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Success and failure both run the pending continuation, so a tap waiting for the stop
     * proceeds even when the device reports an error.
     */
    private class EasyCamStopPlayRecordCommand extends ECStopPlayRecordCommand {
        private EasyCamStopPlayRecordCommand(int handle, ECStopPlayRecordParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECStopPlayRecordCommand command, ECStopPlayRecordParam param) {
            if (!isFinishing() && !isDestroyed()) {
                Log.e("tanyi", "stop playBack success");
                if (mStopVideoListener != null) {
                    mStopVideoListener.stoped();
                } else {
                    Log.e("tanyi", "mStopVideoListener is null");
                }
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (!isFinishing()) {
                Log.e("tanyi", "stop playBack fail" + errorCode);
                if (mStopVideoListener != null) {
                    mStopVideoListener.stoped();
                } else {
                    Log.e("tanyi", "mStopVideoListener is null");
                }
            }
        }
    }

    /**
     * Applies the device's start reply: hides loading, sets the total time in ms on the label and
     * seekbar, and resizes for the video. On result 0 it records length and size in the database,
     * starts the play view, and either creates the share MP4 or starts audio output; otherwise it
     * shows the failure message.
     */
    private void startPlaySuccess(ECStartPlayRecordParam param) {
        if (!isFinishing()) {
            mVideoLoadingLayout.setVisibility(View.GONE);
            // Example: a total of 125000 ms shows 02:05 and becomes the seekbar maximum.
            mTotalTime.setText(getRecordTime(param.getTotalTime() / 1000));
            mRecordSeekBar.setMax(param.getTotalTime());
            int ret = param.getResult();
            if (param.getVideoWidth() > 0 && param.getVideoHeight() > 0) {
                //修改布局大小
                modifyScreenSize(param.getVideoWidth(), param.getVideoHeight());
            }
            if (ret == 0) {
                //保存设备视频文件信息到数据库
                if (!isStationDev) {
                    ContentValues values = new ContentValues();
                    values.put("videoLength", String.valueOf(param.getTotalTime()));
                    values.put("videoWidth", String.valueOf(param.getVideoWidth()));
                    values.put("videoHeight", String.valueOf(param.getVideoHeight()));
                    devPlayBackDatabaseHelper.updateMessage(values, mUid, param.getFileName());
                }
                if (!mPlayPauseView.isPlaying()) {
                    mPlayPauseView.play();
                }
                mPlayPauseView.setClickable(true);
                // Without session support the session number is set to -1 and an old-firmware
                // notice is shown instead of starting output.
                if (param.getSupportSessionNo()) {
                    if (param.isShareVideo()) {
                        createMp4File(param.getVideoWidth(), param.getVideoHeight());
                    } else {
                        synchronized (mAudioTrackSyncObj) {
                            // 可播放音频
                            if (mAudioTrack != null) {
                                mAudioTrack.play();
                            }
                        }
                    }
                } else {
                    mPlaybackSessionNo = -1;
                    showFailDialog(getString(R.string.fw_version_too_old_alert_title), getString(R.string.fw_version_too_old_alert_msg),false);
                }
            } else {
                showFailDialog(getString(R.string.remote_video_playback_fail_title), getStartPlayFailMsg(ret),false);
            }
        }
    }

    private class EasyCamStartPlayRecordCommand extends ECStartPlayRecordCommand {
        private EasyCamStartPlayRecordCommand(int handle, ECStartPlayRecordParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECStartPlayRecordCommand command, ECStartPlayRecordParam param) {
            // Clearing isStopingPlayBack first re-enables list taps whatever the reply contains.
            isStopingPlayBack = false;
            startPlaySuccess(param);

        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (!isFinishing()) {
                isStopingPlayBack = false;
                mVideoLoadingLayout.setVisibility(View.GONE);
                mPlayBackRefresh.setVisibility(View.VISIBLE);
                // -5：未知错误
                showFailDialog(getString(R.string.remote_video_playback_fail_title), getStartPlayFailMsg(-5),false);
            }
        }
    }

    /**
     * Creates the share MP4 at the download path plus ".cache" with the stream's size and a 16 kHz
     * audio rate; on success isKeepConnect keeps the connection alive through onPause and onStop
     * while the file is filled.
     */
    private void createMp4File(int videoWidth, int videoHeight) {
        mRecordFile = new File(mDownloadingFileName + ".cache");
        int ret = mMP4Recorder.createMp4File(mRecordFile.getAbsolutePath(), videoWidth, videoHeight, 16000);
        if (ret == 0) {
            isKeepConnect = true;
        } else {
            mLoadingDialog.toDismiss();
            showFailDialog(getString(R.string.remote_sd_card_share_record_fail_title), getString(R.string.remote_sd_card_share_record_fail_msg_create_file_fail),false);
        }
    }

    /**
     * Runs on the main thread when both tracks have ended in share mode or the device reports the
     * end while recording: closes the MP4 under the recorder lock, renames it to its final name
     * and opens the share chooser.
     */
    private void onDownloadRecordComplete() {
        Log.e("tanyi", "onDownloadRecordComplete ");
        mLoadingDialog.dismiss();
        //关闭录制的mp4文件：videoName.mp4.cache
        synchronized (mMP4RecorderSyncObj) {
            // The mIsRecording check means a second completion message finds the file already
            // closed and skips closing and renaming.
            if (mMP4Recorder != null && mIsRecording) {
                mMP4Recorder.closeMp4File();
                mIsRecording = false;
                if (mRecordFile != null) {
                    //renameTo 文件重命名
                    mRecordFile.renameTo(new File(mDownloadingFileName));
                }
            }
        }
        if (!isFinishing()) {
            // Keeps the connection while the chooser covers the screen, so onStop does not tear
            // playback down.
            isKeepConnect = true;
            try {
                Intent share_intent = new Intent();
                share_intent.setAction(Intent.ACTION_SEND);
                share_intent.setType("video/mp4");
                share_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                File f = new File(mDownloadingFileName);
                Uri uri = FileProvider.getUriForFile(VthreeRemoteSdCardActivity.this, getPackageName() + ".provider", f);
                share_intent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(share_intent, getString(R.string.remote_sd_card_share_record)));
            } catch (Exception e) {
                Log.e("tanyi", "share video exception");
            }
        }
    }


    /**
     * Non-cancelable notice; with finish true, OK tears down playback and closes the screen.
     */
    private void showFailDialog(String title, String msg, final boolean finish) {
        if (!isFinishing()) {
            mCustomAlertDialog = new CustomAlertDialog.Builder(VthreeRemoteSdCardActivity.this).setTitle(title).setMessage(msg).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (finish) {
                        stopAndReleaseVideo();
                        VthreeRemoteSdCardActivity.this.finish();
                    }
                }
            }).create();
            mCustomAlertDialog.setCancelable(false);
            mCustomAlertDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("tanyi", "VthreeRemoteSdCardActivity onDestroy()");
        // A share keeps the connection past onStop; the screen going away ends it.
        stopAndReleaseVideo();
        if (mDBHelper != null) {
            mDBHelper.close();
        }
        if (devPlayBackDatabaseHelper != null) {
            devPlayBackDatabaseHelper.close();
        }
        mAudioFrameQueue.releaseAACEncoder();
        synchronized (mMP4RecorderSyncObj) {
            mMP4Recorder.closeMp4File();
            mIsRecording = false;
            mMP4Recorder.deInitialize();
            mMP4Recorder = null;
        }

        // 退出时，将回调置空
        EasyCamApi.getInstance().setPBAVStreamCallback(null);
        EasyCamApi.getInstance().setmThumbnailRecvDataCallback(null);
        receivedCallback = null;
        synchronized (mAudioTrackSyncObj) {
            // Stopped and released under the lock the audio onTake writes under, then set to null
            // so later writes are skipped.
            if (mAudioTrack != null) {
                if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    mAudioTrack.stop();
                }
                mAudioTrack.release();
                mAudioTrack = null;
            }
        }
        mH264Decoder = null;
        mH264ByteBuffer = null;
        mRGBByteBuffer = null;
        mH264ShareBuffer = null;
        System.gc();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stream callback registered with the SDK. Data is accepted only for the current handle and
     * playback session. In share mode video goes to the MP4 from the first key frame (dataType 1)
     * and audio is encoded to AAC; otherwise frames go to the play queues and are also appended to
     * the cache files.
     */
    private class PBAVReceivedCallback implements EasyCamApi.EasyCamPlaybackStreamCallback {
        private boolean mNeedWaitIDR = true;
        private byte[] encPcmBuf = new byte[4096];
        private byte[] mAACBuf = new byte[4096];
        private int encPcmBufLen = 0;
        private int aacTimeStamp = 0;
        private ByteBuffer mAACByteBuffer = ByteBuffer.allocateDirect(4096);

        PBAVReceivedCallback() {
            // 初始化AAC编码器，用于分享视频
            aacEncFrameLen = AACDecoder.getInstance().init(16000, 1);
        }

        /**
         * toPlayBack resets this when a share starts, so each share MP4 begins with a key frame.
         */
        public void setmNeedWaitIDR(boolean needWaitIDRState) {
            mNeedWaitIDR = needWaitIDRState;
        }

        @Override
        public void receiveVideoStream(int handle, final byte[] rawData, int dataLen, int offset, long timeStamp, int dataType, int width, int height, int sessionNo, int frameRate, int onLineNum, IVPRect[] rects) {
            // Data for another connection or an older session is logged and dropped.
            if (handle == mHandle && sessionNo == mPlaybackSessionNo) {
                if (mIsRecording) {
                    if (mNeedWaitIDR) {
                        if (dataType == 1) {
                            mNeedWaitIDR = false;
                        } else {
                            Log.d("LinkBell", "receiveVideoStream Wait IDR frame");
                            return;
                        }
                    }
                    writeShareVideoData(rawData, dataLen, timeStamp);
                } else {
                    // Blocks the SDK's delivery thread while the video queue is full, which
                    // throttles the incoming stream.
                    while (mVideoFrameQueue.size() >= PB_VIDEO_FRAME_BUF_SIZE) {
                        try {
                            Log.d("LinkBell", "mVideoFrameQueue sleep");
                            Thread.sleep(100);

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        // A frame rejected by the queue is lost for playback but is still appended
                        // to the cache file in the finally block, along with the arrival time.
                        mVideoFrameQueue.add(rawData, dataLen, offset, timeStamp, dataType, width, height, 0, sessionNo, frameRate, onLineNum, rects);
                    } catch (IllegalStateException e) {
                        Log.d("LinkBell", "Queue is full");
                    } finally {
                        //把视频保存到本地
                        VideoAndAudioCacheUtils.saveVideo(mPlayCacheVideo, rawData, dataLen, timeStamp, dataType, width, height, System.currentTimeMillis(), frameRate, onLineNum, rects);
                    }
                }
            } else {
                Log.d("LinkBell", "handle " + handle + "---session " + sessionNo);
            }
        }

        @Override
        public void receiveAudioStream(int handle, final byte[] rawData, int dataLen, int offset, long timeStamp, int sessionNo) {
            if (handle == mHandle && sessionNo == mPlaybackSessionNo) {
                if (mIsRecording) {
                    Log.e("tanyi", "receiveAudioStream down");
                    synchronized (mMP4RecorderSyncObj) {
                        if (mMP4Recorder != null && mAACBuf != null) {
                            // A chunk that would reach the 4096-byte buffer end is skipped;
                            // otherwise PCM is batched and encoded in aacEncFrameLen chunks as in
                            // readAudioFiles.
                            if (encPcmBufLen + dataLen < encPcmBuf.length) {
                                //将rawData复制到encPcmBuf数组
                                System.arraycopy(rawData, 0, encPcmBuf, encPcmBufLen, dataLen);
                                encPcmBufLen += dataLen;
                            }
                            while (encPcmBufLen >= aacEncFrameLen) {
                                //把encPcmBuf中的PCM数据编码为AAC存到mAACBuf中
                                int len = AACDecoder.getInstance().encode(encPcmBuf, aacEncFrameLen, mAACBuf);
                                if (len > 0) {
                                    // 将buffer的position变成0，从头写入
                                    mAACByteBuffer.rewind();
                                    //存入Mp4录像文件
                                    mAACByteBuffer.put(mAACBuf, 0, len);
                                    mMP4Recorder.writeAudioData(mAACByteBuffer, len, aacEncFrameLen);
                                }
                                encPcmBufLen -= aacEncFrameLen;
                                //把剩余数据移到encPcmBuf开头，这些数据是下次将要编码的
                                System.arraycopy(encPcmBuf, aacEncFrameLen, encPcmBuf, 0, encPcmBufLen);
                            }
                        }
                    }
                } else {
                    while (mAudioFrameQueue.size() >= PB_AUDIO_FRAME_BUF_SIZE) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        mAudioFrameQueue.add(rawData, dataLen, offset, timeStamp, sessionNo);
                    } catch (IllegalStateException e) {
                        Log.d("LinkBell", "AudioFrame is full");
                    } finally {
                        VideoAndAudioCacheUtils.saveAudio(mPlayCacheAudio, rawData, dataLen);
                    }
                }
            }
        }

        @Override
        public void playRecordEnd(int handle, int sessionNo) {
            Log.e("tanyi", "playRecordEnd" + sessionNo);
            if (handle == mHandle && sessionNo == mPlaybackSessionNo) {
                if (mIsRecording) {
                    mHandler.sendEmptyMessage(MSG_ID_DOWNVIDEOSUCCESS);
                } else {
                    while (mVideoFrameQueue.size() >= PB_VIDEO_FRAME_BUF_SIZE) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        mVideoFrameQueue.add(new byte[1], 0, 0, 0, 0, 0, 0, 0, sessionNo, 0, 0, null);
                    } catch (IllegalStateException e) {
                        Log.d("LinkBell", "Queue is full");
                    } finally {
                        //当视频播放结束了，保存视频的同时，保存音频
                        VideoAndAudioCacheUtils.saveVideo(mPlayCacheVideo, new byte[1], 0, 0, 0, 0, 0, System.currentTimeMillis(), 0, 0, null);
                        VideoAndAudioCacheUtils.saveAudio(mPlayCacheAudio, new byte[1], 1);
                        // 将回放信息保存到数据库
                        if (!isStationDev) {
                            ContentValues values = new ContentValues();
                            values.put("videoUrl", "true");
                            values.put("audioUrl", "true");
                            devPlayBackDatabaseHelper.updateMessage(values, mUid, playingVideoName);
                        }
                    }
                }
            }

        }
    }

    /**
     * 时间转化 00:00
     *
     * @param time 秒数
     */
    private static String getRecordTime(int time) {
        int minutes = time / 60;
        int seconds = time % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    /**
     * Maps device start results -1 to -5 to messages; any other code gives an empty message.
     */
    private String getStartPlayFailMsg(int ret) {
        switch (ret) {
            case -1:
                return getString(R.string.remote_video_playback_fail_tf_not_exist);
            case -2:
                return getString(R.string.remote_video_playback_fail_already_started);
            case -3:
                return getString(R.string.remote_video_playback_fail_open_fail);
            case -4:
                return getString(R.string.remote_video_playback_fail_exceed_max_connections);
            case -5:
                return getString(R.string.remote_video_playback_fail_unkown);
        }
        return "";
    }

    /**
     * 设置需要获取缩略图的资源文件列表
     *
     * @param first 第一个可见条目
     * @param last  最后一个可见条目
     **/
    private void getRecyclerviewVisibleItem(int first, int last) {
        if (first == -1 || last == -1) {
            return;
        }
        mThunailsList.clear();
        if (last >= 0 && last < mVideoList.size()) {
            for (int x = first; x <= last; x++) {
                if (!TextUtils.isEmpty(mVideoList.get(x).getmBitMapUrl())) {
                    Log.e("tanyi", "GetBitMapUrl is continue");
                    continue;
                }
                if (!TextUtils.isEmpty(mVideoList.get(x).getFileId())) {
                    mThunailsList.add(mVideoList.get(x).getFileId());
                    if (mThunailsList.size() >= 20) {
                        break;
                    }
                }
            }
        }

        if (mThunailsList.size() > 0) {
            // 将要显示的缩略图放进去
            EsMessageGetThumbnailsParam thumbnailsParam = new EsMessageGetThumbnailsParam();
            thumbnailsParam.setThumbnailType(1);
            thumbnailsParam.setmTimeList(mThunailsList);
            if (!isStationDev) {
                EasyGetThumbnailsCommand mEasyGetThumbnailsCommand = new EasyGetThumbnailsCommand(mHandle, thumbnailsParam);
                ECCommander.getInstance().send(mEasyGetThumbnailsCommand);
            }
        }
    }

    private class EasyGetThumbnailsCommand extends EcGetThumbnailsCommand {
        public EasyGetThumbnailsCommand(int handle, EsMessageGetThumbnailsParam setParameter) {
            super(handle, setParameter);
        }

        @Override
        protected void onCommandSuccess(EcGetThumbnailsCommand command, EsMessageGetThumbnailsParam param) {
            super.onCommandSuccess(command, param);
            Log.e("tanyi", "get device Thumbnails success :" + param.getCmdRet());
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            Log.e("tanyi", "get device Thumbnails fail :");
        }
    }

    private void writeShareAudioData(byte[] rawData, int dataLen) {
    }

    /**
     * Copies a frame into the share buffer and writes it with its timestamp under the recorder
     * lock; once onDestroy has nulled the buffer or recorder the write is skipped, and exceptions
     * are logged rather than thrown into the caller's loop.
     */
    private void writeShareVideoData(byte[] rawData, int dataLen, long timeStamp) {
        try {
            synchronized (mMP4RecorderSyncObj) {
                if (mH264ShareBuffer != null && mMP4Recorder != null) {
                    mH264ShareBuffer.rewind();
                    mH264ShareBuffer.put(rawData, 0, dataLen);
                    //存入Mp4录像文件
                    mMP4Recorder.writeVideoData(mH264ShareBuffer, dataLen, timeStamp);
                }
            }
        } catch (Exception e) {
            Log.e("tanyi", "分享写入视频异常" + e.getMessage());
        }
    }

    /**
     * Success replaces mRecordListParam with the reply, so the page number and total used by
     * load-more come from the device.
     */
    private class EasyCamGetRecordListCommand extends ECGetRecordListCommand {
        EasyCamGetRecordListCommand(int handle, ECRecordListParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECGetRecordListCommand command, ECRecordListParam param) {
            Log.d("LinkBell", "ECGetRecordListCommand success");
            mRecordListParam = param;
            if (!isFinishing()) {
                mSmartRefreshLayout.finishLoadMore();
                toGetRecordList(param);
            }

        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (!isFinishing()) {
                mSmartRefreshLayout.finishLoadMore(false);
                Log.e("tanyi", "EasyCamGetRecordListCommand errorCode" + errorCode);
                mLoadingDialog.toDismiss();
                showFailDialog(getString(R.string.Unfortunately), getString(R.string.remote_sd_card_get_list_fail), true);
            }
        }
    }

    /**
     * Result 0: page 1 replaces the list, requests thumbnails for the first six rows and plays the
     * top recording; later pages are appended. Result -1 is a missing card, and -8 an unsupported
     * card format that offers formatting.
     */
    private void toGetRecordList(ECRecordListParam param) {

        mLoadingDialog.toDismiss();
        if (param.getResult() == 0) {
            playingYear = param.getYear();
            playingMonth = param.getMonth();
            playingDay = param.getDay();
            synchronized (mVideoListLock) {
                List<String> recordList = param.getRecordList();
                Log.d("TAN", "recordList " + recordList.size());
                if (param.getPage() == 1) {
                    mRecyclerView.scrollToPosition(0);
                    mVideoList.clear();
                    if (recordList.size() == 0) {
                        mNoRecordPrompt.setVisibility(View.VISIBLE);
                    } else {
                        mNoRecordPrompt.setVisibility(View.GONE);
                        addListData(recordList);
                    }
                    // Example: with 4 items thumbnails are requested for rows 0 to 3, with 10 for
                    // rows 0 to 5; an empty list passes last = -1, which
                    // getRecyclerviewVisibleItem ignores.
                    if (mVideoList.size() <= 6) {
                        // 获取首屏条目的缩略图
                        getRecyclerviewVisibleItem(0, mVideoList.size() - 1);
                    } else {
                        getRecyclerviewVisibleItem(0, 5);
                    }
                    if (mVideoList.size() > 0) {
                        // 从第一个开始回放
                        int size = mVideoList.size();
                        for (int x = 0; x < size; x++) {
                            if (x == 0) {
                                mVideoList.get(x).setPlaying(true);
                            } else {
                                mVideoList.get(x).setPlaying(false);
                            }
                        }
                        switchVideo(mVideoList.get(0).mVideoName, false);
                    }
                } else if (param.getPage() > 1) {
                    if (recordList.size() == 0) {
                        ActivtyUtil.openToast(VthreeRemoteSdCardActivity.this, getString(R.string.pb_list_pull_up_refresh_no_more_data));
                    } else {
                        // 插入列表数据
                        addListData(recordList);
                    }
                }
            }
            recyclerViewAdapter.notifyDataSetChanged();

        } else if (param.getResult() == -1) {
            showFailDialog(getString(R.string.Unfortunately), getString(R.string.remote_video_playback_fail_tf_not_exist), true);
        } else if (param.getResult() == -8) {
            //SD卡格式不支持，提示重新格式化sd卡
            mNoRecordPrompt.setVisibility(View.VISIBLE);
            showSdCardTypeErrorDialog();
        }
    }

    /**
     * 加载录像列表数据
     *
     * @param recordList recordList
     */
    private void addListData(List<String> recordList) {
        int recordSize = recordList.size();
        for (int x = 0; x < recordSize; x++) {
            String itemName = recordList.get(x);
            if (!TextUtils.isEmpty(itemName)) {
                RemoteVideoListItemInfo item = new RemoteVideoListItemInfo(itemName);
                String[] fileListStr = itemName.split("\\(");
                try {
                    String[] primaryTime = fileListStr[0].split("_");
                    long time = -1L;
                    // 兼容旧sd卡
                    if (primaryTime.length == 3) {
                        time = DateUtils.dateToStamp(primaryTime[1] + "_" + primaryTime[2]);
                    } else if (primaryTime.length == 2) {
                        Log.e("tanyi", "DATE is old ");
                        time = DateUtils.dateToStamp(primaryTime[0] + "_" + primaryTime[1]);
                    }

                    // 括号中的十六进制值与时间戳组合成缩略图文件的ID
                    long videoTimeId = Long.parseLong(fileListStr[1].split("\\)")[0], 16) | (time << 32);
                    String fileId = String.valueOf(videoTimeId);
                    Log.e("tanyi", "thunail " + fileId);
                    // 缩略图文件的ID
                    item.setFileId(fileId);
                    //从缓存中获取图片信息
                    String titile = thumbnailUrl + fileId;
                    String bitMapUrl = mThumbnailCache.getMessagePathThumbnail(titile);
                    if (!TextUtils.isEmpty(bitMapUrl)) {
                        item.setmBitMapUrl(bitMapUrl);
                    }
                    if (!isStationDev) {
                        //保存到数据库，如果数据库已经存在就不保存了（防止重复插入）
                        if (!devPlayBackDatabaseHelper.isExistMessage(mUid, itemName)) {
                            ContentValues values = new ContentValues();
                            values.put("uid", mUid);
                            values.put("videoName", itemName);
                            values.put("photoUrl", bitMapUrl);
                            devPlayBackDatabaseHelper.insert(values);
                        } else {
                            Log.d("tanyi", "play back is exist");
                        }
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }
                mVideoList.add(item);
            }
        }

        if (mVideoList.size() == 0) {
            mNoRecordPrompt.setVisibility(View.VISIBLE);
        }
        // Sorted with RecordTimeComparator, so the item played first by toGetRecordList has the
        // greatest name.
        Collections.sort(mVideoList, new RecordTimeComparator());
    }

    /**
     * Descending order of names; when names share a prefix with fixed-width timestamps, later
     * recordings come first.
     */
    public class RecordTimeComparator implements Comparator<RemoteVideoListItemInfo> {

        @Override
        public int compare(RemoteVideoListItemInfo o1, RemoteVideoListItemInfo o2) {
            return o2.mVideoName.compareTo(o1.mVideoName);
        }
    }

    /**
     * 切换录像开始回放
     *
     * @param videoName file_name
     * @param isShare   isShare
     */
    private void toPlayBack(String videoName, boolean isShare) {
        // Resets pacing, the first-frame time and the key-frame wait, so progress starts at 0 for
        // the new recording.
        this.mVideoFrameQueue.initValue();
        mRecordSeekBar.setProgress(0);
        mCurTime.setText("00:00");
        mPlayPauseState = PLAY_PAUSE_STATE_PLAY;
        playingVideoName = videoName;
        mVideoLoadingLayout.setVisibility(View.VISIBLE);
        if (mPlayBackControlLayout.getVisibility() == View.GONE) {
            mPlayBackControlLayout.setVisibility(View.VISIBLE);
            // 播放出现的动画
            Utility.translateAnimation(mPlayBackControlLayout, 0.0F, 0.0F, 1.0F, 0.0F, 200L);
        }
        if (mIvClickShare.getVisibility() == View.GONE) {
            mIvClickShare.setVisibility(View.VISIBLE);
            Utility.translateAnimation(mIvClickShare, 1.0F, 0.0F, 0.0F, 0.0F, 200L);
        }

        // Share mode leaves the consumers waiting, since producers write to the MP4 instead of the
        // queues.
        if (isShare) {
            mIsVideoDownloadComplete = false;
            mIsAudioDownloadComplete = false;
            mPlayBackRefresh.setVisibility(View.VISIBLE);
            receivedCallback.setmNeedWaitIDR(true);
            mIsRecording = true;
        } else {
            mPlayBackRefresh.setVisibility(View.GONE);
            if (mVideoQueueProcess != null && mVideoQueueProcess.isWaitThread) {
                mVideoQueueProcess.isWaitThread = false;
            }
            if (mAudioQueueProcess != null && mAudioQueueProcess.isWaitThread) {
                mAudioQueueProcess.isWaitThread = false;
            }
        }
        // 去掉.avi后缀作为缓存文件名
        String realVideo;
        // Example: "abc.avi" gives cache files named with the UID, "-" and "abc" under both the
        // video and the audio cache directory.
        if (videoName.contains(".avi")) {
            realVideo = videoName.replace(".avi", "");
        } else {
            realVideo = videoName;
        }
        //动态设置缓存音频视频的文件名
        mPlayCacheVideo = videoPath + mUid + "-" + realVideo;
        mPlayCacheAudio = audioPath + mUid + "-" + realVideo;
        String videoUrl = "";
        String audioUrl = "";
        int videoWidth = -1;
        int videoHeight = -1;
        int videoLength = -1;
        if (!isStationDev) {
            // Columns 5 to 9 of the playback row give the two completion markers, the length in
            // ms, the width and the height; empty numeric columns leave -1.
            Cursor cursor = devPlayBackDatabaseHelper.query(mUid, videoName);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                videoUrl = cursor.getString(5);
                audioUrl = cursor.getString(6);
                if (!TextUtils.isEmpty(cursor.getString(7))) {
                    videoLength = Integer.parseInt(cursor.getString(7));
                }

                if (!TextUtils.isEmpty(cursor.getString(8))) {
                    videoWidth = Integer.parseInt(cursor.getString(8));
                }

                if (!TextUtils.isEmpty(cursor.getString(9))) {
                    videoHeight = Integer.parseInt(cursor.getString(9));

                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        this.isPlayingBack = true;
        mVideofile = new File(mPlayCacheVideo);
        mAudioFile = new File(mPlayCacheAudio);
        // Both markers are needed; without them any partial cache files are deleted and the
        // recording is streamed again, which writes a fresh cache.
        if (!TextUtils.isEmpty(videoUrl) && !TextUtils.isEmpty(audioUrl)) {
            //如果本地缓存了当前视频的video文件
            if (mVideofile.exists()) {
                if (videoWidth > 0 && videoHeight > 0) {
                    modifyScreenSize(videoWidth, videoHeight);
                    // Share from the cache creates the MP4 here, since no start reply will arrive
                    // to do it; without a stored size no file is created.
                    if (isShare) {
                        createMp4File(videoWidth, videoHeight);
                    }
                }
                // Clearing both readers' flags starts the two cache threads, and with no device
                // session stop commands are skipped for this recording.
                isExistsVideo = true;
                Log.e("tanyi", "本地缓存文件存在");
                isStopingPlayBack = false;
                readViideoFileEnd = false;
                readAudioFileEnd = false;
                mPlayPauseView.setClickable(true);
                if (!mPlayPauseView.isPlaying()) {
                    mPlayPauseView.play();
                }
                mVideoLoadingLayout.setVisibility(View.GONE);
                // 更新播放总时长
                mTotalTime.setText(getRecordTime(videoLength / 1000));
                mRecordSeekBar.setMax(videoLength);
            } else {
                toConnectDevicePlay(isShare);
            }
        } else {
            cleanCacheFile();
            toConnectDevicePlay(isShare);
        }
    }

    /**
     * 清除视频音频缓存文件
     */
    private void cleanCacheFile() {
        if (mVideofile.exists()) {
            if (mVideofile.delete()) {
                Log.e("tanyi", "clean video file success");
            }
        }

        if (mAudioFile.exists()) {
            if (mAudioFile.delete()) {
                Log.e("tanyi", "clean audio file success");
            }
        }
    }

    /**
     * 本地不存在视频文件，连接设备播放
     *
     * @param isShare 是否分享视频
     */
    private void toConnectDevicePlay(boolean isShare) {
        isExistsVideo = false;
        ECStartPlayRecordParam mStartPlayRecordParam = new ECStartPlayRecordParam();
        mStartPlayRecordParam.setFileName(playingVideoName);
        mStartPlayRecordParam.setShareVideo(isShare);
        if (!isStationDev) {
            EasyCamStartPlayRecordCommand mStartPlaybackCommand = new EasyCamStartPlayRecordCommand(mHandle, mStartPlayRecordParam);
            mPlaybackSessionNo = ECCommander.getInstance().send(mStartPlaybackCommand);
            Log.e("tanyi", "mPlaybackSessionNo " + mPlaybackSessionNo);
            if (mPlaybackSessionNo < 0) {
                mStartPlaybackCommand.onCommandSendFail(null, mHandle, mPlaybackSessionNo);
            }
        }
    }

    /**
     * 清空画面并停止播放
     */
    private void cleanScreen() {
        mStreamViewer.clearDraw();
        mStreamViewer.setVisibility(View.GONE);
        mVideoFrameQueue.clear();
        mAudioFrameQueue.clear();
        synchronized (mAudioTrackSyncObj) {
            if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                mAudioTrack.stop();
            }
        }
        mCurTime.setText("00:00");
        mTotalTime.setText("00:00");
        mRecordSeekBar.setProgress(0);
        if (mPlayPauseView.isPlaying()) {
            mPlayPauseView.pause();
        }
        mPlayPauseView.setClickable(false);
        playingVideoName = "";
    }

    /**
     * 设置播放视频的宽高
     *
     * @param videoWidth  videoWidth
     * @param videoHeight videoHeight
     */
    private void modifyScreenSize(int videoWidth, int videoHeight) {
        if (videoWidth == mLayoutVideoWidth && videoHeight == mLayoutVideoHight) {
            return;
        }
        mLayoutVideoWidth = videoWidth;
        mLayoutVideoHight = videoHeight;
        WindowManager windowManager = getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        int height = outMetrics.heightPixels;
        int width = outMetrics.widthPixels;
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(mPlayerContainer.getLayoutParams());
        if (dispMode == 0) {
            // 横屏情况下，铺满全屏
            mLayoutParams.width = (height * videoWidth / videoHeight);
            mLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        } else {
            //获取宽度
            mLayoutParams.width = width;
            // 修改视频播放的宽高显示
            mLayoutParams.height = (width * videoHeight / videoWidth);
        }
        mLayoutParams.gravity = Gravity.CENTER;
        mPlayerContainer.setLayoutParams(mLayoutParams);
    }

    /**
     * 视频帧队列：取出视频帧，按时间戳间隔解码并显示，同时更新播放进度
     */
    private class IECVideoFrameQueue extends ECVideoFrameQueue {
        /**
         * Pacing and progress state for the current recording; initValue resets it on each
         * toPlayBack.
         */
        private int lastVideoFrameSec = 0;

        private long firstVideoFrameTimeStampMS = -1;
        private long lastVideoFrameTimeStampMS = 0;
        private long videoFrameIntervalMS = 0;
        private long lastVideoArriveTimeMS = -1;
        private long videoArriveIntervalTimeMS = 0;
        private boolean mNeedWaitIDR = true;

        // 当前软解码输出的视频宽高
        private int mVideoWidth = 0;
        private int mVideoHeight = 0;

        private IECVideoFrameQueue(int size) {
            super(size);
        }

        private synchronized void initValue() {
            lastVideoFrameSec = 0;
            firstVideoFrameTimeStampMS = -1;
            lastVideoFrameTimeStampMS = 0;
            videoFrameIntervalMS = 0;
            lastVideoArriveTimeMS = -1;
            videoArriveIntervalTimeMS = 0;
            mNeedWaitIDR = true;
            mVideoWidth = 0;
            mVideoHeight = 0;
        }

        @Override
        protected boolean onTake(byte[] rawData, int dataLen, int offset, long timeStampMS, int dataType, int width, int height, int deviceTime, int sessionNo, int frameRate, int onLineNum, IVPRect[] rects) {
            // Zero-length frames are end sentinels from the stream callbacks or the cache reader;
            // they are reported only while playback is active.
            if (dataLen == 0) {
                if (isPlayingBack) {
                    // 视频播放结束
                    mHandler.sendEmptyMessage(MSG_ID_SHOW_REPLAY_ICON);
                }
                return true;
            }
            //暂停或未在回放时等待
            while ((mPlayPauseState == PLAY_PAUSE_STATE_PAUSE && !mInterruptPlay) || (!isPlayingBack && !mInterruptPlay)) {
                try {
                    Thread.sleep(50);
                    Log.e("tanyi", "VideoFrameQueue is sleep");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Frames before the first key frame (dataType 1) are skipped, since decoding needs one
            // to start from.
            if (mNeedWaitIDR) {
                if (dataType == 1) {
                    mNeedWaitIDR = false;
                } else {
                    Log.d("LinkBell", "Wait IDR frame");
                    return true;
                }
            }
            // 设置视频播放间隔
            if (lastVideoFrameTimeStampMS == 0) {
                videoFrameIntervalMS = 10;
            } else {
                videoFrameIntervalMS = timeStampMS - lastVideoFrameTimeStampMS;
                if (videoFrameIntervalMS < 0) {
                    videoFrameIntervalMS = 0;
                }
            }
            lastVideoFrameTimeStampMS = timeStampMS;

            if (firstVideoFrameTimeStampMS == -1) {
                //第一帧的时间戳，单位是毫秒
                firstVideoFrameTimeStampMS = timeStampMS;
            }

            if (mStreamViewer.isHWDecoderSupported()) { /* use hw decode */
                boolean result = mStreamViewer.hardDecodeImage(rawData, dataLen, width, height);
                if (!result) {
                    Log.w("LinkBell", "Change to software decoder");
                    mStreamViewer.setForceSoftwareDecode(true);
                }
            }
            // Evaluated again instead of using else, so after a failed hardware decode has forced
            // software mode the same frame can take the software path.
            if (!mStreamViewer.isHWDecoderSupported()) {  /* if hw decoder not supported or forced software decoder */
                if (mH264ByteBuffer == null || mH264Decoder == null) {
                    Log.e("tanyi", "mH264ByteBuffer| mH264Decoder is null");
                    return true;
                }
                //重置缓存位置，在put之前调用
                mH264ByteBuffer.rewind();
                // 把rawData复制到mH264ByteBuffer
                mH264ByteBuffer.put(rawData, 0, dataLen);

                // 把数据交给软解码器
                mH264Decoder.consumeNalUnitsFromDirectBuffer(mH264ByteBuffer, dataLen, timeStampMS);
                int decodedWidth = 0;
                int decodedHeight = 0;
                try {
                    decodedWidth = mH264Decoder.getWidth();
                    decodedHeight = mH264Decoder.getHeight();
                } catch (Exception e) {
                    Log.e("tanyi", "mH264Decoder getWidth is exception");
                }
                if (decodedWidth > 0 && decodedHeight > 0) {
                    // The output buffer, sized by the decoder, is reallocated only when the
                    // decoded size changes or none exists yet.
                    if (mRGBByteBuffer == null || decodedWidth != mVideoWidth || decodedHeight != mVideoHeight) {
                        // Configuration changed
                        mVideoWidth = decodedWidth;
                        mVideoHeight = decodedHeight;
                        if (mRGBByteBuffer != null) {
                            mRGBByteBuffer = null;
                        }
                        mRGBByteBuffer = ByteBuffer.allocateDirect(mH264Decoder.getOutputByteSize());
                    }
                    //重置缓存指针
                    mRGBByteBuffer.rewind();
                    //把解码后的数据存到RGBBuffer里面
                    mH264Decoder.decodeFrameToDirectBuffer(mRGBByteBuffer);

                    // 将解码后的buffer数据（RGB）输入到mStreamViewer进行渲染
                    mStreamViewer.drawImage(mRGBByteBuffer, decodedWidth, decodedHeight, rects, onLineNum, width, height);
                }
            }

            // 更新视频播放进度
            long currentVideoFrameTimeStampMS = timeStampMS - firstVideoFrameTimeStampMS;
            int videoFrameSec = (int) (currentVideoFrameTimeStampMS / 1000L);
            if (videoFrameSec != lastVideoFrameSec) {
                lastVideoFrameSec = videoFrameSec;
                Message msg = new Message();
                msg.what = MSG_ID_UPDATE_VIDEO_TIME;
                msg.arg1 = lastVideoFrameSec;
                mHandler.sendMessage(msg);
            }

            // 更新Player进度条
            Message msg = new Message();
            msg.what = MSG_ID_UPDATE_SEEKBAR;
            msg.arg1 = (int) currentVideoFrameTimeStampMS;
            mHandler.sendMessage(msg);

            // 按帧间隔控制播放速度
            if (lastVideoArriveTimeMS == -1) {
                videoArriveIntervalTimeMS = 0;
            } else {
                videoArriveIntervalTimeMS = System.currentTimeMillis() - lastVideoArriveTimeMS;
            }

            if (videoFrameIntervalMS > videoArriveIntervalTimeMS) {
                try {
                    Thread.sleep(videoFrameIntervalMS - videoArriveIntervalTimeMS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            lastVideoArriveTimeMS = System.currentTimeMillis();
            return true;
        }
    }

    /**
     * Audio consumer side: onTake waits under the same pause rules as video and writes the frame's
     * bytes to the PCM AudioTrack under its lock; releaseAACEncoder frees the shared encoder on
     * destroy.
     */
    private class IECAudioFrameQueue extends ECAudioFrameQueue {
        IECAudioFrameQueue(int size) {
            super(size);
        }

        private void releaseAACEncoder() {
            AACDecoder.getInstance().deinit();
        }

        @Override
        protected boolean onTake(byte[] rawData, int dataLen, int offset, long timeStampMS, int dataType) {
            //暂停或未在回放时等待
            while ((mPlayPauseState == PLAY_PAUSE_STATE_PAUSE && !mInterruptPlay) || (!isPlayingBack && !mInterruptPlay)) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // 将音频数据进行播放
            synchronized (mAudioTrackSyncObj) {
                // Writes are skipped once the screen is finishing, and a null track from onDestroy
                // is skipped too.
                if (!isFinishing()) {
                    if (mAudioTrack != null) {
                        mAudioTrack.write(rawData, 0, dataLen);
                    }
                }
                return true;
            }
        }
    }

    /**
     * 显示更换SD格式弹出框
     */
    private void showSdCardTypeErrorDialog() {
        if (!isFinishing()) {
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(VthreeRemoteSdCardActivity.this);
            builder.setTitle(R.string.doorbell_main_self_start_check_alert_title);
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            builder.setContentView(inflater.inflate(R.layout.dialog_sd_card_type_error_layout, null));
            builder.setNegativeButton(getString(R.string.ignore_title), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.setPositiveButton(getString(R.string.remote_sd_card_format), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showFormatSdDialog();
                }
            });
            CustomAlertDialog failDialog = builder.create();
            failDialog.setCancelable(false);
            failDialog.show();
        }
    }

    /**
     * A successful format shows a toast; any failure shows a toast and closes the screen.
     */
    private class EasyCamSdFormatCommand extends ECSdFormatCommand {
        EasyCamSdFormatCommand(int handle, ECSdFormatParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECSdFormatCommand command, ECSdFormatParam param) {
            if (!isFinishing()) {
                if (mLoadingDialog != null) {
                    mLoadingDialog.toDismiss();
                }
                if (param.getFormatRet() == ECSdFormatParam.SD_FORMAT_RESULT_SUCCESS) {
                    ActivtyUtil.openToast(VthreeRemoteSdCardActivity.this, getString(R.string.remote_sd_card_format_success));
                } else {
                    ActivtyUtil.openToast(VthreeRemoteSdCardActivity.this, getString(R.string.remote_sd_card_format_fail));
                    finish();
                }
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (!isFinishing()) {
                if (mLoadingDialog != null) {
                    mLoadingDialog.toDismiss();
                }
                ActivtyUtil.openToast(VthreeRemoteSdCardActivity.this, getString(R.string.remote_sd_card_format_fail));
                finish();
            }
        }
    }

    // 显示格式化Sd对话框
    private void showFormatSdDialog() {
        if (!isFinishing()) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(VthreeRemoteSdCardActivity.this, R.style.CustomAlertDialogStyle);
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_new_format_sd_layout, null);
            Button startBtn = layout.findViewById(R.id.station_format_btn_start);
            Button cancelBtn = layout.findViewById(R.id.station_format_btn_cancel);
            builder.setView(layout);
            androidx.appcompat.app.AlertDialog configFailDialog = builder.create();
            configFailDialog.setCancelable(false);
            configFailDialog.show();
            // 点击立即格式化按钮
            startBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    configFailDialog.dismiss();
                    if (mLoadingDialog != null) {
                        mLoadingDialog.toShow();
                    }

                    // 发送格式化请求
                    ECSdFormatCommand cmd = new EasyCamSdFormatCommand(mHandle, new ECSdFormatParam());
                    ECCommander.getInstance().send(cmd);
                }
            });
            cancelBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    configFailDialog.dismiss();
                    VthreeRemoteSdCardActivity.this.finish();
                }
            });
        }
    }

    // 底部日历弹框
    private void showBottomCalendar() {
        if (buttomDialogView == null) {
            mLoadingDialog.show();
            buttomDialogView = new ButtomDialogView(this, R.layout.dialog_bottom_calendar_layout, true, true);
            buttomDialogView.setSuppotDownClose(false);
            buttomDialogView.show();
            TextView mTxMonth = buttomDialogView.findViewById(R.id.tx_month_title);
            monthCalendarView = buttomDialogView.findViewById(R.id.MonthCalendarView);
            // 点击左侧
            ImageView mIvLeft = buttomDialogView.findViewById(R.id.iv_Calendar_left);
            ImageView mIvRight = buttomDialogView.findViewById(R.id.iv_Calendar_right);
            mIvLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    monthCalendarView.SelectedLastMonth();
                }
            });
            mIvRight.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    monthCalendarView.SelectedNextMonth();
                }
            });
            mTxMonth.setText(String.format(Locale.getDefault(), "%d - %d", mSelectedCalendar.get(Calendar.YEAR), mSelectedCalendar.get(Calendar.MONTH) + 1));
            // 日历选中点击监听
            monthCalendarView.setOnCalendarClickListener(new OnCalendarClickListener() {


                @Override
                public void onClickDate(int year, int month, int day) {
                    Log.e("tanyi", "onClickDate" + year + ":" + month + ":" + day);
                    buttomDialogView.dismiss();
                    // The calendar month is 0-based while playingMonth is 1-based, hence month +
                    // 1.
                    if (year == playingYear && (month + 1) == playingMonth && day == playingDay) {
                        Log.e("tanyi", "toGetRecordList is return");
                        return;
                    }
                    // 设置选中的日期时间
                    mSelectedCalendar.set(Calendar.YEAR, year);
                    mSelectedCalendar.set(Calendar.MONTH, month);
                    mSelectedCalendar.set(Calendar.DAY_OF_MONTH, day);
                    mTxTimeTitle.setText(String.format(Locale.getDefault(), "%d-%d-%d", year, month + 1, day));
                    //线程wait
                    mVideoQueueProcess.isWaitThread = true;
                    mAudioQueueProcess.isWaitThread = true;
                    isStopingReadAudioCache = true;
                    isStopingReadVideoCache = true;
                    // Example: day 5 tests bit 1 << 4 = 16; if set, page 1 of that day's list is
                    // requested, otherwise the list is emptied, device playback is stopped and the
                    // screen cleared.
                    if (mRecordBitmap > 0 && ((mRecordBitmap & (1 << (day - 1))) != 0)) {
                        mLoadingDialog.toShow();
                        mRecyclerView.scrollToPosition(0);
                        mRecordListParam.setYear(year);
                        mRecordListParam.setMonth(month + 1);
                        mRecordListParam.setDay(day);
                        mRecordListParam.setPage(1);
                        if (!isStationDev) {
                            toSendGetListCommand();
                        }
                    } else {
                        // 清空当前所有列表数据
                        mVideoList.clear();
                        recyclerViewAdapter.notifyDataSetChanged();
                        mNoRecordPrompt.setVisibility(View.VISIBLE);
                        // 设置默认停止播放当前视频，记录当前选择的年月日
                        playingYear = year;
                        playingMonth = month + 1;
                        playingDay = day;
                        setmStopVideoListener(null);
                        ECStopPlayRecordParam mStopPlaybackParam = new ECStopPlayRecordParam();
                        ECStopPlayRecordCommand mStopPlaybackCommand = new EasyCamStopPlayRecordCommand(mHandle,
                                mStopPlaybackParam);
                        ECCommander.getInstance().send(mStopPlaybackCommand);
                        cleanScreen();

                    }
                }

                @Override
                public void onPageChange(int year, int month, int movePosition) {
                    Log.e("tanyi", "onPageChange" + year + ":" + month + ":" + movePosition);
                    mSelectedCalendar.set(Calendar.YEAR, year);
                    mSelectedCalendar.set(Calendar.MONTH, month);
                    mSelectedCalendar.set(Calendar.DAY_OF_MONTH, movePosition);
                    mTxMonth.setText(String.format(Locale.getDefault(), "%d - %d", monthCalendarView.getCurrentMonthView().getSelectYear(), monthCalendarView.getCurrentMonthView().getSelectMonth() + 1));
                    mLoadingDialog.toShow();
                    mRecordBitmapParam.setYear(mSelectedCalendar.get(Calendar.YEAR));
                    mRecordBitmapParam.setMonth(mSelectedCalendar.get(Calendar.MONTH) + 1);
                    int cmndRet = -1;
                    if (!isStationDev) {
                        EasyCamGetRecordBitmapByMonthCommand mEasyCamGetRecordBitmapByMonthCommand = new EasyCamGetRecordBitmapByMonthCommand(mHandle, mRecordBitmapParam);
                        cmndRet = ECCommander.getInstance().send(mEasyCamGetRecordBitmapByMonthCommand);
                    }
                    if (cmndRet < 0) {
                        mLoadingDialog.toDismiss();
                        showFailDialog(getString(R.string.Unfortunately), getString(R.string.remote_sd_card_get_list_fail),true);
                    }
                }
            });
            mRecordBitmapParam.setYear(mSelectedCalendar.get(Calendar.YEAR));
            mRecordBitmapParam.setMonth(mSelectedCalendar.get(Calendar.MONTH) + 1);
            int cmndRet = -1;
            if (!isStationDev) {
                EasyCamGetRecordBitmapByMonthCommand mEasyCamGetRecordBitmapByMonthCommand = new EasyCamGetRecordBitmapByMonthCommand(mHandle, mRecordBitmapParam);
                cmndRet = ECCommander.getInstance().send(mEasyCamGetRecordBitmapByMonthCommand);
            }
            if (cmndRet < 0) {
                mLoadingDialog.toDismiss();
                showFailDialog(getString(R.string.Unfortunately), getString(R.string.remote_sd_card_get_list_fail),true);
            }
        } else {
            // Reopen path: the calendar moves to the date whose list is currently shown.
            monthCalendarView.SelectedMonth(playingYear, playingMonth, playingDay);
            buttomDialogView.show();
        }

    }

    // 当前已点击的日期需要获取视频列表
    private void toSendGetListCommand() {
        ECGetRecordListCommand getRecordListCommand = new EasyCamGetRecordListCommand(mHandle, mRecordListParam);
        int cmndRet = ECCommander.getInstance().send(getRecordListCommand);
        if (cmndRet < 0) {
            mLoadingDialog.toDismiss();
            showFailDialog(getString(R.string.Unfortunately), getString(R.string.remote_sd_card_get_list_fail),true);
        }
    }

    // 获取回放日历
    private class EasyCamGetRecordBitmapByMonthCommand extends ECRecordBitmapCommand {

        EasyCamGetRecordBitmapByMonthCommand(int handle, ECRecordBitmapParam param) {
            super(handle, param);

        }

        @Override
        protected void onCommandSuccess(ECRecordBitmapCommand command, ECRecordBitmapParam param) {
            if (!isFinishing()) {
                toGetVideoData(param);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (!isFinishing()) {
                Log.e("tanyi", "ECRecordBitmapCommand is fail" + errorCode);
                mLoadingDialog.toDismiss();
                showFailDialog(getString(R.string.Unfortunately), getString(R.string.remote_sd_card_get_list_fail),true);
            }
        }
    }

    /**
     * Loops until stopped, calling readAudioFiles whenever toPlayBack clears readAudioFileEnd; the
     * read sets the flag back, so each request is read once.
     */
    private class audioCacheFileProcess extends Thread {

        boolean interrupt = false;

        public audioCacheFileProcess(String name) {
            super(name);
        }

        @Override
        public void run() {
            interrupt = false;
            while (!interrupt && !isInterrupted()) {
                if (!readAudioFileEnd) {
                    readAudioFiles(mAudioFile);
                }
            }
        }
    }

    /**
     * Loops until stopped, calling readVideoFiles whenever toPlayBack clears readViideoFileEnd;
     * the read sets the flag back, so each request is read once.
     */
    private class VideoCacheFileProcess extends Thread {

        boolean interrupt = false;

        public VideoCacheFileProcess(String name) {
            super(name);
        }

        @Override
        public void run() {
            interrupt = false;
            while (!interrupt && !isInterrupted()) {
                if (!readViideoFileEnd) {
                    Log.e("tanyi", "开始读取本地视频文件");
                    readVideoFiles(mVideofile);
                }
            }
        }
    }

    /**
     * Continuation run after the device answers a stop command.
     */
    private interface stopVideoListener {
        void stoped();
    }

    /**
     * Holds the screen through a WeakReference so queued messages do not keep a destroyed screen
     * in memory; messages arriving after it is collected are dropped.
     */
    private static class MyHandler extends Handler {
        private WeakReference<VthreeRemoteSdCardActivity> reference;

        MyHandler(VthreeRemoteSdCardActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VthreeRemoteSdCardActivity activity = reference.get();
            if (activity != null) {
                activity.handleMsg(msg);
            }
        }
    }

    /**
     * Combined stream callback: streamType 0 is video and any other value audio, each with the
     * same handle and session filter, share routing and cache writing as PBAVReceivedCallback;
     * playRecordEnd works the same way.
     */
    private class PBAudioAndVideoCallBack implements EasyCamApi.onPBVideoAndAudioRecvDataCallBack {
        private boolean mNeedWaitIDR = true;
        private byte[] encPcmBuf = new byte[4096];
        private byte[] mAACBuf = new byte[4096];
        private int encPcmBufLen = 0;
        private int aacTimeStamp = 0;
        private ByteBuffer mAACByteBuffer = ByteBuffer.allocateDirect(4096);

        public PBAudioAndVideoCallBack() {
            aacEncFrameLen = AACDecoder.getInstance().init(16000, 1);
        }

        public void setmNeedWaitIDR(boolean mNeedWaitIDR) {
            this.mNeedWaitIDR = mNeedWaitIDR;
        }


        @Override
        public void receviePbVideoAndAudioData(int handle, byte[] rawData, int dataLen, int streamType, long timeStamp, int channel, int sessionNo, int dataType, int width, int height, int frameRate, int onLineNum, IVPRect[] rects, String fileName) {
            // streamType：0--视频
            if (streamType == 0) {
                // Video for another connection or an older session is logged and dropped.
                if (handle == mHandle && sessionNo == mPlaybackSessionNo) {
                    if (mIsRecording) {
                        if (mNeedWaitIDR) {
                            if (dataType == 1) {
                                mNeedWaitIDR = false;
                            } else {
                                Log.d("LinkBell", "receiveVideoStream Wait IDR frame");
                                return;
                            }
                        }
                        writeShareVideoData(rawData, dataLen, timeStamp);
                    } else {
                        // Blocks the delivering thread while the video queue is full, throttling
                        // the incoming stream.
                        while (mVideoFrameQueue.size() >= PB_VIDEO_FRAME_BUF_SIZE) {
                            try {
                                Log.d("LinkBell", "mVideoFrameQueue sleep");
                                Thread.sleep(100);

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            mVideoFrameQueue.add(rawData, dataLen, streamType, timeStamp, dataType, width, height, 0, sessionNo, frameRate, onLineNum, rects);
                        } catch (IllegalStateException e) {
                            Log.d("LinkBell", "Queue is full");
                        } finally {
                            //把视频保存到本地
                            VideoAndAudioCacheUtils.saveVideo(mPlayCacheVideo, rawData, dataLen, timeStamp, dataType, width, height, System.currentTimeMillis(), frameRate, onLineNum, rects);
                        }
                    }
                } else {
                    Log.d("LinkBell", "handle " + handle + "---session " + sessionNo);
                }
            } else {
                // Audio outside the current handle and session is dropped without logging.
                if (handle == mHandle && sessionNo == mPlaybackSessionNo) {
                    if (mIsRecording) {
                        Log.e("tanyi", "receiveAudioStream down");
                        synchronized (mMP4RecorderSyncObj) {
                            if (mMP4Recorder != null && mAACBuf != null) {
                                if (encPcmBufLen + dataLen < encPcmBuf.length) {
                                    //将rawData复制到encPcmBuf数组
                                    System.arraycopy(rawData, 0, encPcmBuf, encPcmBufLen, dataLen);
                                    encPcmBufLen += dataLen;
                                }
                                while (encPcmBufLen >= aacEncFrameLen) {
                                    //把encPcmBuf中的PCM数据编码为AAC存到mAACBuf中
                                    int len = AACDecoder.getInstance().encode(encPcmBuf, aacEncFrameLen, mAACBuf);
                                    if (len > 0) {
                                        // 将buffer的position变成0，从头写入
                                        mAACByteBuffer.rewind();
                                        //存入Mp4录像文件
                                        mAACByteBuffer.put(mAACBuf, 0, len);
                                        mMP4Recorder.writeAudioData(mAACByteBuffer, len, aacEncFrameLen);
                                    }
                                    encPcmBufLen -= aacEncFrameLen;
                                    //把剩余数据移到encPcmBuf开头，这些数据是下次将要编码的
                                    System.arraycopy(encPcmBuf, aacEncFrameLen, encPcmBuf, 0, encPcmBufLen);
                                }
                            }
                        }
                    } else {
                        while (mAudioFrameQueue.size() >= PB_AUDIO_FRAME_BUF_SIZE) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            mAudioFrameQueue.add(rawData, dataLen, streamType, timeStamp, sessionNo);
                        } catch (IllegalStateException e) {
                            Log.d("LinkBell", "AudioFrame is full");
                        } finally {
                            VideoAndAudioCacheUtils.saveAudio(mPlayCacheAudio, rawData, dataLen);
                        }
                    }
                }
            }
        }

        @Override
        public void playRecordEnd(int handle, int sessionNo) {
            // Share mode posts completion; otherwise the sentinel and cache end markers are
            // written and the database marks the cache complete.
            if (handle == mHandle && sessionNo == mPlaybackSessionNo) {
                if (mIsRecording) {
                    mHandler.sendEmptyMessage(MSG_ID_DOWNVIDEOSUCCESS);
                } else {
                    while (mVideoFrameQueue.size() >= PB_VIDEO_FRAME_BUF_SIZE) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        mVideoFrameQueue.add(new byte[1], 0, 0, 0, 0, 0, 0, 0, sessionNo, 0, 0, null);
                    } catch (IllegalStateException e) {
                        Log.d("LinkBell", "Queue is full");
                    } finally {
                        //当视频播放结束了，保存视频的同时，保存音频
                        VideoAndAudioCacheUtils.saveVideo(mPlayCacheVideo, new byte[1], 0, 0, 0, 0, 0, System.currentTimeMillis(), 0, 0, null);
                        VideoAndAudioCacheUtils.saveAudio(mPlayCacheAudio, new byte[1], 1);
                        // 将回放信息保存到数据库
                        if (!isStationDev) {
                            ContentValues values = new ContentValues();
                            values.put("videoUrl", "true");
                            values.put("audioUrl", "true");
                            devPlayBackDatabaseHelper.updateMessage(values, mUid, playingVideoName);
                        }
                    }
                }
            }
        }
    }
}
