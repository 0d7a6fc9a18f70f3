/*
 * Shows live H.264 video from a remote camera peer by hardware-decoding received frames onto the
 * SurfaceTexture that the GL surface view hands back. onCreate starts the worker thread and the
 * peer connection, and a successful onConnectResult stores the handle and registers the stream
 * callback. That callback sets up the decoder once, on the first frame, using that frame's size
 * and the saved texture, so onSurfaceViewCreate must have run by then. It then pushes each frame
 * into a bounded queue, which the worker thread drains with take(); onTake feeds frame data to the
 * decoder and renders its output. Orientation changes keep the video view at 16:9, and onDestroy
 * logs out, unregisters the callback, stops the thread and releases the codec.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.IVPRect;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.opengl.CameraGLSurfaceView;
import com.rallaria.linkbell.sdk.util.ECVideoFrameQueue;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;

public class TestActivity extends AppCompatActivity implements CameraGLSurfaceView.CameraGLSurfaceViewCallback {


    /**
     * Bounded frame queue shared by the stream callback, which adds frames, and the worker thread,
     * which takes them; when it is full, add throws IllegalStateException, which
     * AVReceivedCallback catches.
     */
    private IECVideoFrameQueue mVideoFrameQueue = new IECVideoFrameQueue(60);
    private CameraGLSurfaceView cameraGLSurfaceView;
    private VideoQueueProcess mVideoQueueProcess;

    /**
     * Keeps the texture so initMediaCode can later wrap it in a Surface as the decoder's output
     * target.
     */
    @Override
    public void onSurfaceViewCreate(SurfaceTexture surface) {
        Log.e("tanyi", "onSurfaceViewCreate is texture");
        mtexture = surface;
    }


    @Override
    public void onSurfaceViewChange(int width, int height) {

    }

    /**
     * Worker loop that keeps calling take() on the queue so frames are pulled off the
     * stream-callback thread; it runs until the flag is set, the thread is interrupted, or take()
     * throws InterruptedException.
     */
    private class VideoQueueProcess extends Thread {

        /**
         * Set from onDestroy together with interrupt(), so the loop ends even if the interrupt
         * status is consumed elsewhere.
         */
        boolean interrupt;

        VideoQueueProcess(String name) {
            super(name);
        }

        @Override
        public void run() {

            interrupt = false;

            while (!interrupt && !isInterrupted()) {
                try {
                    mVideoFrameQueue.take();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

    }

    private static final int MSG_REFRESHING = 0;
    private static final int MSG_ONLOADMORE = 1;
    private SurfaceTexture mtexture;

    /**
     * Holds the activity through a WeakReference, so queued messages do not keep a destroyed
     * activity reachable; handleMsg currently does nothing for either message code.
     */
    private static class MyHandler extends Handler {

        private WeakReference<TestActivity> reference;

        MyHandler(TestActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            reference.get().handleMsg(msg);
        }

    }

    private MyHandler mHandler = new MyHandler(this);


    /**
     * Set before initMediaCode runs, so decoder creation is attempted only once; if it fails,
     * mMediaCodec stays null and onTake returns false for every frame.
     */
    private boolean isInitMediaCode = false;

    private MediaCodec mMediaCodec;

    private void initMediaCode(int frameWidth, int frameHeight, SurfaceTexture surface) {

        if (mMediaCodec == null) {

            // The decoder and encoder names are only logged; the decoder is picked by MIME type
            // below, not from this list.
            MediaCodecInfo[] mcis = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
            Log.d("tanyi", "Decoders: ");
            for (MediaCodecInfo mci : mcis) {
                if (!mci.isEncoder()) {
                    Log.d("tanyi", mci.getName());
                }
            }
            Log.d("tanyi", "Encoders: ");
            for (MediaCodecInfo mci : mcis) {
                if (mci.isEncoder()) {
                    Log.d("tanyi", mci.getName());
                }
            }

            Log.d("LinkBell", "Init hw decoder");

            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, frameWidth, frameHeight);
            // Caps the size of an encoded frame the decoder expects; if a frame does not fit the
            // input buffer, put throws and onTake's catch returns false.
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 100000);
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            try {
                mMediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                // Wrapping the texture in a Surface makes decoded frames render straight into the
                // GL view's texture rather than into output ByteBuffers.
                mMediaCodec.configure(mediaFormat, new Surface(surface), null, 0);
                mMediaCodec.start();
                mMediaCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                Log.e("LinkBell", "Create H264 hardware decoder success:");

            } catch (Exception e) {
                Log.e("LinkBell", "Create H264 hardware decoder fail:" + e.getMessage());
            }
        }

    }


    /**
     * Queue subclass whose onTake hook receives each frame's bytes and metadata and pushes them
     * through the decoder.
     */
    private class IECVideoFrameQueue extends ECVideoFrameQueue {

        IECVideoFrameQueue(int size) {
            super(size);
        }

        long startTime = 0;

        @Override
        protected boolean onTake(byte[] videoFrameBuffer, int size, int videoRotate, long videoTimestamp, int frameFlag, int videoWidth, int videoHeight, int channelFlag, int videoOutFlag, int frmQuality, int reserved, IVPRect[] ivpRects) {
            startTime = System.currentTimeMillis();
            if (mMediaCodec != null) {

                try {
                    Log.d("LinkBell", "start hw decoder");
                    ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
                    // Waits at most 10 ms for a free input buffer; without one the frame is
                    // dropped, so this queue thread goes on draining output and can be stopped.
                    int inputBufferIndex = mMediaCodec.dequeueInputBuffer(10000);
                    // A negative index means no input buffer was free within the wait, so this
                    // frame is skipped, but pending output is still drained below.
                    if (inputBufferIndex >= 0) {
                        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                        inputBuffer.clear();
                        inputBuffer.put(videoFrameBuffer, 0, size);
                        // The presentation time is always 0, so output is rendered as soon as it
                        // is released rather than paced by videoTimestamp.
                        mMediaCodec.queueInputBuffer(inputBufferIndex, 0, size, 0, 0);
                    }


                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    int outputBufferIndex;
                    // A timeout of 0 makes this non-blocking, so the worker thread never waits
                    // here for decoded output.
                    outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                    if (outputBufferIndex >= 0) {
                        while (outputBufferIndex >= 0) {
                            // Passing true renders the buffer to the Surface; the loop keeps
                            // releasing until no ready buffer is left, so one input can flush
                            // several outputs.
                            mMediaCodec.releaseOutputBuffer(outputBufferIndex, true);
                            outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                        }
                    } else {
                        // These negative codes are normal codec states and still count as success;
                        // any other negative index makes onTake return false.
                        if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER
                                || outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
                                || outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {

                        } else {
                            Log.e("LinkBell", "HW decode H264 fail, now use software decoder");
                            return false;
                        }
                    }
                } catch (Exception e) {
                    Log.e("LinkBell", "HW decode H264 excpetion, now use software decoder");
                    return false;
                }
                Log.e("tanyi", "解码消耗时间" + (System.currentTimeMillis() - startTime));
                return true;
            }
            return false;

        }
    }


    /**
     * Runs on the SDK's callback thread; it only initializes the decoder and enqueues frames,
     * leaving decoding to the worker thread.
     */
    private class AVReceivedCallback implements EasyCamApi.EasyCamAVStreamCallback {

        private boolean isNeedShowDecodeWeakDialog = true;
        /**
         * Set when the queue overflows, so later frames are discarded because they depend on data
         * that was lost.
         */
        private boolean isAddFrameError = false;

        @Override
        public void receiveVideoStream(int talkHandle, byte[] videoFrameBuffer, int length, int videoRotate, long videoTimestamp, int frameFlag, int videoWidth, int videoHeight, int channelFlag, int videoOutFlag, int frmQuality, IVPRect[] ivpRects) {

            if (!isInitMediaCode) {
                isInitMediaCode = true;
                initMediaCode(videoWidth, videoHeight, mtexture);
            }

            try {
                if (!isAddFrameError) {

                    mVideoFrameQueue.add(videoFrameBuffer, length, videoRotate, videoTimestamp, frameFlag, videoWidth, videoHeight, channelFlag, 0, videoOutFlag, frmQuality, ivpRects);

                } else {
                    // after the queue overflowed, resume only at a key frame
                    if (frameFlag == 1) {

                        isAddFrameError = false;

                        mVideoFrameQueue.add(videoFrameBuffer, length, videoRotate, videoTimestamp, frameFlag, videoWidth, videoHeight, channelFlag, 0, videoOutFlag, frmQuality, ivpRects);

                    }
                }
            } catch (IllegalStateException e) {
                // For example, if add throws on a full queue while a frame with frameFlag 0
                // arrives, every later frame is dropped until one with frameFlag 1 comes and
                // clears this flag.
                isAddFrameError = true;
                Log.d("LinkBell", "video queue is full");
            }
        }

        @Override
        public void receiveAudioStream(int talkHandle, byte[] audioFrameBuffer, int length, int timestamp, long syncStamp) {

        }

    }


    /**
     * Message dispatch for MyHandler; both codes currently fall through to break with no action.
     */
    private void handleMsg(Message msg) {
        switch (msg.what) {
            case MSG_REFRESHING:

                break;
            case MSG_ONLOADMORE:
                break;
        }
    }

    private EasyCamApi easyCamApi;
    private myConnector myConnector;
    private int mHandle;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Light_NoTitleBar);
        setContentView(R.layout.activity_test_layout);
        cameraGLSurfaceView = findViewById(R.id.gl_surfaceView);
        cameraGLSurfaceView.setCallback(this);

        // The worker thread starts before the connection, so the queue is already being drained
        // when the first frame arrives.
        mVideoQueueProcess = new VideoQueueProcess("LIVE_VIDEO");
        mVideoQueueProcess.start();
        easyCamApi = EasyCamApi.getInstance();
        myConnector = new myConnector();
        // The returned handle is replaced by the one from a successful onConnectResult and is
        // later used to log out.
        mHandle = myConnector.start("YOUR-DEVICE-UID", "YOUR-PASSWORD");

        findViewById(R.id.test_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In landscape the back control first returns to portrait; only in portrait does
                // it close the activity.
                if (isLandScape) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    finish();
                }
            }
        });
        WindowManager windowManager = getWindowManager();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) cameraGLSurfaceView.getLayoutParams();
        //设置竖屏检测，默认为9：16
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // For a 1080-pixel-wide screen this gives 1080 * 9 / 16 = 607.5, truncated to 607 pixels
        // of height.
        layoutParams.height = (int) (displayMetrics.widthPixels * 9f / 16f);
        cameraGLSurfaceView.setLayoutParams(layoutParams);

        mImageBtnFull = findViewById(R.id.test_iv_full);


        mImageBtnFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        });
    }

    private boolean isLandScape;
    private ImageView mImageBtnFull;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            isLandScape = true;
            // Full-screen mode hides the button that requested landscape; the portrait branch
            // shows it again.
            mImageBtnFull.setVisibility(View.GONE);

            WindowManager windowManager = getWindowManager();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) cameraGLSurfaceView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // The width follows from the screen height at 16:9; for example a height of 1080 gives
            // 1920 pixels.
            layoutParams.width = (int) (displayMetrics.heightPixels * 16f / 9f);
            cameraGLSurfaceView.setLayoutParams(layoutParams);
        } else {
            isLandScape = false;
            mImageBtnFull.setVisibility(View.VISIBLE);
            //设置竖屏检测，默认为9：16
            WindowManager windowManager = getWindowManager();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) cameraGLSurfaceView.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = (int) (displayMetrics.widthPixels * 9f / 16f);
            cameraGLSurfaceView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Runs the logout off the main thread; commandFlag is handed to the task, which stores it
     * without using it further.
     */
    private synchronized void terminateConnection(int handle, int commandFlag) {
        Log.d("LinkBell", "terminateConnection");
        ECTerminateTask terminateTask = new ECTerminateTask(handle);
        terminateTask.executeOnExecutor(Executors.newCachedThreadPool(), commandFlag);
    }

    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mLocalHandle;

        private int mType = 0;

        private ECTerminateTask(int localHandle) {
            mLocalHandle = localHandle;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... params) {
            mType = params[0];

            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            // Blocking SDK call, which is why it runs in doInBackground instead of on the main
            // thread.
            int iRet = EasyCamApi.getInstance().logOut(mLocalHandle);
            Log.d("LinkBell", "logout complete, return = " + iRet + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Runs on the main thread after logout and marks the connection handle as no longer
            // valid.
            mHandle = -1;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        terminateConnection(mHandle, -1);

        // Unregistering first stops new frames from being queued while the worker thread is
        // shutting down.
        if (easyCamApi != null) {//解除监听
            easyCamApi.setAVStreamCallback(null);
            easyCamApi = null;
        }
        mVideoFrameQueue.clear();
        // The interrupt wakes take() if it is blocked, and the flag ends the loop if it is not.
        mVideoQueueProcess.interrupt();
        mVideoQueueProcess.interrupt = true;
        try {
            // Waiting for the worker thread to exit before stopping the codec means onTake is no
            // longer using it when it is released.
            mVideoQueueProcess.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (mMediaCodec != null) {
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }

    }

    /**
     * Connector that opens the peer session and, when the connection succeeds, wires the stream
     * callback to this activity.
     */
    private class myConnector extends ECPeerConnector {


        private String mUid = "";
        private String mPassword = "";

        public int start(String uid, String password) {

            Log.d("LinkBell", "Start station connect to peer:" + uid);

            mUid = uid;
            mPassword = password;

            // Returns the local handle from the SDK's start; the fixed arguments are passed
            // through as given.
            return super.start(7, uid, password, "192.168.1.1", 15000, 1, 0);
        }

        @Override
        protected void onConnectResult(int localHandle, String peerId, int token, int isCharging, int battery, int connectResult) {
            super.onConnectResult(localHandle, peerId, token, isCharging, battery, connectResult);
            Log.e("tanyi", "onConnectResult: " + connectResult + "--" + peerId);

            // Only a result of 0 stores the handle and registers the stream callback; other
            // results leave video off without further action.
            if (connectResult == 0) {
                mHandle = localHandle;
                if (easyCamApi != null) {

                    easyCamApi.setAVStreamCallback(new AVReceivedCallback());
                }
            }

        }

        @Override
        protected void onPreparedConnection(int localHandle, String peerId) {
            super.onPreparedConnection(localHandle, peerId);
        }

        @Override
        protected void onConnectCancelled(String peerId, boolean isTimeout) {
            super.onConnectCancelled(peerId, isTimeout);
        }


    }
}
