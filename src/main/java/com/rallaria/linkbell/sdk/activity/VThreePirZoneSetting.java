/*
 * Lets the user paint motion-detection cells on a 32 by 18 grid laid over live video from a
 * device, then writes the selection back to the device as eighteen row masks of 32 bits each.
 * onCreate decodes any incoming PIR_PARAM masks into mPositionMap and the ChessHandler, and
 * onResume opens a peer connection through one of two connector classes chosen by mDevType. A
 * successful connect result registers AVReceivedCallback, which decodes frames and draws them
 * under the grid. Grid touches add or erase cells depending on the rubber toggle, and saving packs
 * mPositionMap into longs and sends them with the handle held in mHandle. onPause and connection
 * failures log that handle out on a background task and reset mHandle to -1, so the next onResume
 * connects again.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECPIRInfoParam;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECSetPIRInfoCommand;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.EsForceIFrameCommand;
import com.rallaria.easycamsdk.EsForceIFrameParam;
import com.rallaria.easycamsdk.IVPRect;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.VthreeGridViewAdapter;
import com.rallaria.linkbell.sdk.decoder.H264Decoder;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.ChessHandler;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;
import com.rallaria.linkbell.sdk.widget.StationGridView;
import com.rallaria.linkbell.sdk.widget.StreamView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class VThreePirZoneSetting extends AppCompatActivity {
    /**
     * Passed to ECTerminateTask as its execute argument; only TERMINATE_TYPE_FINISH makes the task
     * finish the activity after logout, and both calls in this class pass TERMINATE_TYPE_FAIL.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;

    /**
     * Handle of the current peer session, with -1 meaning none. onResume starts a connection only
     * while it is negative, the size and back-to-portrait buttons act only while it is positive,
     * and a connect result is accepted only when its handle equals this value.
     */
    private int mHandle = -1;

    private Toolbar mToolbar;
    private Button mPirSenSitivitySave;
    private AlertDialog mConnectFailDialog;
    private ECPIRInfoParam mEcpirInfoParam;
    private ChessHandler mChessHandler;
    private EasyCamPeerConnector mConnector;
    private StationPeerConnector mStationPeerConnector;
    private H264Decoder mH264Decoder;
    /**
     * Eraser mode: while true, touched cells are removed from the selection instead of added.
     * Either rubber icon toggles it.
     */
    private boolean isRubberDis = false;
    private ImageView mIvCleanDis, mIvRubberDis, mCleanDisLand, mIvRubberDisLand, mIvChangeSize, mBtnLandPlayBack;
    private TextView mToolbarTitle, mAlertTitle;
    private Button mBtnLandSave;
    private RelativeLayout mControlLayout, mLandHeadLayout, mPlayerLayout, mConTrolLayotland;
    private FrameLayout mFrameLayout;
    private ByteBuffer mRGBByteBuffer;
    private StreamView mStreamViewer;
    private ByteBuffer mH264ByteBuffer;
    private CustomAlertDialog mCustomAlertDialog;
    private String mPassword;
    private String mUid;
    private int mDevType;
    /**
     * Capacity of the direct buffer each compressed frame is copied into before software decoding:
     * 512 * 1024 = 524288 bytes. A frame larger than this would make ByteBuffer.put throw
     * BufferOverflowException.
     */
    private final int MAX_VIDEO_FRAME_SIZE = 512 * 1024;
    /**
     * Scratch list holding one 0 or 1 per cell in row order. binaryToDecimal rebuilds it when
     * loading and savePirData rebuilds it when saving.
     */
    private List<Long> integersList = new ArrayList<>();
    /**
     * Selected cells keyed by the flat index row * 32 + column, so column 5 of row 2 is key 69.
     * Only key presence matters, because every put in this class stores true.
     */
    private HashMap<Integer, Boolean> mPositionMap = new HashMap<>();
    private StationGridView mGridView;
    /**
     * Grid size in cells: 18 rows of 32 columns, 576 cells in total, which is also the number of
     * bits in the 18 saved masks.
     */
    private int mNumberRows = 18;
    private int mNumberColumns = 32;
    private VthreeGridViewAdapter vthreeGridViewAdapter;
    private View mToolbalLayout;
    private String mDevMac = "";
    //控件所显示的视频流的高宽,其实只需要比例,是不需要实际值的
    private int mLayoutVideoHight = 9;
    private int mLayoutVideoWidth = 16;
    private LinearLayout mbottomlayout;
    private LoadingDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vthree_setting);
        ImmersionBarUtil.setTopBar(this, R.id.toolbar_layout);
        mToolbar = findViewById(R.id.toolbar);
        mToolbalLayout = findViewById(R.id.toolbar_layout);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mPirSenSitivitySave = findViewById(R.id.btn_pir_sensitivity_save);
        mIvChangeSize = findViewById(R.id.iv_activity_vThree_change_size);
        mIvCleanDis = findViewById(R.id.iv_clean_dis);
        mIvRubberDis = findViewById(R.id.iv_rubber_dis);
        mPlayerLayout = findViewById(R.id.activity_vThree_layout_player_container);
        mFrameLayout = findViewById(R.id.activity_vThree_layout_player);
        mControlLayout = findViewById(R.id.activity_vThree_control_layout);
        mAlertTitle = findViewById(R.id.tx_area_alert_title);
        mbottomlayout = findViewById(R.id.ll_bottom_indicator_diagram);

        mLandHeadLayout = findViewById(R.id.rl_land_head_layout);
        mBtnLandPlayBack = findViewById(R.id.btn_play_back);
        mBtnLandSave = findViewById(R.id.btn_land_save);
        mConTrolLayotland = findViewById(R.id.activity_vThree_control_layout_land);
        mCleanDisLand = findViewById(R.id.iv_clean_dis_land);
        mIvRubberDisLand = findViewById(R.id.iv_rubber_dis_land);


        mToolbar.setTitle("");
        mToolbarTitle.setText(R.string.doorbell_setting_pir);
        mPassword = getIntent().getStringExtra("PASSWORD");
        mUid = getIntent().getStringExtra("UID");
        mDevMac = getIntent().getStringExtra("DEV_MAC");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        // A fresh param is the fallback when no PIR_PARAM extra arrives. In that case the grid
        // starts empty, and saving without drawing sends all 18 rows as zero.
        mEcpirInfoParam = new ECPIRInfoParam();
        // Created before the incoming masks are decoded, because binaryToDecimal feeds every set
        // cell into it.
        mChessHandler = new ChessHandler(mNumberColumns, mNumberRows);
        if (getIntent().getSerializableExtra("PIR_PARAM") != null) {
            mEcpirInfoParam = (ECPIRInfoParam) getIntent().getSerializableExtra("PIR_PARAM");
            binaryToDecimal(mEcpirInfoParam.getmAiDetRoi());
        }
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);
        mLoadingDialog = new LoadingDialog.Builder(this).setCancelable(false).create();

        // Only one of mStationPeerConnector and mConnector is ever created, chosen here by
        // mDevType. Every later device-type branch uses the same 768 to 773 test, so it always
        // reaches the connector that exists.
        if (mDevType >= 768 && mDevType <= 773) {
            mStationPeerConnector = new StationPeerConnector();
        } else {
            mConnector = new EasyCamPeerConnector();
        }
        mH264Decoder = new H264Decoder(1);
        // Allocated once and then rewound and refilled for each frame in the software decoding
        // path.
        mH264ByteBuffer = ByteBuffer.allocateDirect(MAX_VIDEO_FRAME_SIZE);
        mStreamViewer = new StreamView(this, Bitmap.Config.RGB_565);
        mFrameLayout.addView(mStreamViewer);
        // The grid is added after the stream view, so the FrameLayout draws it on top and touches
        // over the video reach the grid.
        mGridView = new StationGridView(this);
        mGridView.setTouch(true);
        // 32 matches mNumberColumns, which the touch handler and binaryToDecimal use to split a
        // position into column and row.
        mGridView.setNumColumns(32);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mGridView.setLayoutParams(layoutParams);
        mFrameLayout.addView(mGridView);
        // The adapter is built from mPositionMap, and every change to the map below is followed by
        // notifyDataSetChanged so the cells redraw.
        vthreeGridViewAdapter = new VthreeGridViewAdapter(this, mPositionMap);
        mGridView.setAdapter(vthreeGridViewAdapter);
        // Applies the layout for the orientation the activity starts in. onConfigurationChanged
        // handles later changes.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            showLandUi();
        } else {
            showPortraitUi();
        }
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A connection starts only when no attempt is running and no handle is held. Coming back
        // after onPause, which resets mHandle to -1, therefore reconnects.
        if (mDevType >= 768 && mDevType <= 773) {
            if (!mStationPeerConnector.isConnecting() && mHandle < 0)
                mHandle = mStationPeerConnector.start(mUid, mPassword, mDevMac);
        } else {
            if (!mConnector.isConnecting() && mHandle < 0)
                mHandle = mConnector.start(mUid, mPassword);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Logs out on every pause. TERMINATE_TYPE_FAIL keeps the logout task from finishing the
        // activity, so the activity can reconnect in onResume.
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        super.onPause();
    }

    /**
     * One listener serves every button and icon and branches on which view was clicked. Each
     * portrait control and its landscape twin share a branch.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mIvChangeSize) {
                // Switching to landscape is allowed only while a session handle is held and the
                // activity is not finishing.
                if (mHandle > 0 && !isFinishing()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            } else if (v == mIvCleanDis || v == mCleanDisLand) {
                // Highlights the clean icon of the current orientation. Either dialog button
                // clears both icons again.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mCleanDisLand.setSelected(true);
                } else {
                    mIvCleanDis.setSelected(true);
                }
                showCleanDialog();
            } else if (v == mBtnLandPlayBack) {
                if (mHandle > 0 && !isFinishing()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            } else if (v == mBtnLandSave || v == mPirSenSitivitySave) {
                savePirData();
            } else if (v == mIvRubberDis || v == mIvRubberDisLand) {
                // Flips eraser mode and sets the new state on both rubber icons, so the portrait
                // and landscape icons always agree.
                if (isRubberDis) {
                    isRubberDis = false;
                } else {
                    isRubberDis = true;
                }
                mIvRubberDis.setSelected(isRubberDis);
                mIvRubberDisLand.setSelected(isRubberDis);
            }
        }
    };

    private void initListener() {
        mIvChangeSize.setOnClickListener(mClickListener);
        mIvCleanDis.setOnClickListener(mClickListener);
        mBtnLandSave.setOnClickListener(mClickListener);
        mPirSenSitivitySave.setOnClickListener(mClickListener);
        mBtnLandPlayBack.setOnClickListener(mClickListener);
        mCleanDisLand.setOnClickListener(mClickListener);
        mIvRubberDisLand.setOnClickListener(mClickListener);
        mIvRubberDis.setOnClickListener(this.mClickListener);
        mIvRubberDisLand.setOnClickListener(this.mClickListener);

        // Handles every touch itself and returns true, so each down, move and up event over the
        // grid paints or erases the cell under the finger.
        mGridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // pointToPosition gives a negative position when the point is not over a cell.
                // Such events only start a stroke and change no cell.
                int position = mGridView.pointToPosition((int) event.getX(), (int) event.getY());
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Each new touch begins a new stroke in the ChessHandler before any of its
                    // cells are selected.
                    mChessHandler.startStroke();
                }
                if (position >= 0) {
                    // Converts the flat position back to grid coordinates: position 69 gives
                    // column 69 % 32 = 5 and row 69 / 32 = 2.
                    int column = position % mNumberColumns;
                    int row = position / mNumberColumns;
                    if (!isRubberDis) {
                        // A cell that is already selected is skipped, so dragging back over it
                        // does not feed the ChessHandler again.
                        if (!mPositionMap.containsKey(position)) {
                            mPositionMap.put(position, true);
                            mChessHandler.selectPosition(column, row);
                            //当绘制了点位后，将横向和竖向复制后的数据变换到对应的mPositionMap
                            if (mChessHandler.calculateSelectList().size() > 0) {
                                for (ChessHandler.Item item : mChessHandler.calculateSelectList()) {
                                    // position is reused here to convert each derived item's
                                    // column and row back into a flat grid index.
                                    position = item.getPositionY() * mNumberColumns + item.getPositionX();
                                    mPositionMap.put(position, true);
                                }
                            }
                        }
                    } else {
                        // Erasing removes the cell from the map and reports it to the ChessHandler
                        // through onSelectPosition. Touches on cells that are not selected are
                        // ignored.
                        if (mPositionMap.containsKey(position)) {
                            mPositionMap.remove(position);
                            mChessHandler.onSelectPosition(column, row);
                        }
                    }
                    vthreeGridViewAdapter.notifyDataSetChanged();
                }
                return true;
            }
        });
    }

    /**
     * Asks before wiping the whole selection. OK clears the map, the grid view and the
     * ChessHandler together so they stay in step.
     */
    private void showCleanDialog() {
        if (!isFinishing()) {
            mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                    .setMessage(getString(R.string.video_area_delete_all_alert))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mCleanDisLand.setSelected(false);
                            mIvCleanDis.setSelected(false);
                            mPositionMap.clear();
                            vthreeGridViewAdapter.notifyDataSetChanged();
                            mChessHandler.clear();
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mCleanDisLand.setSelected(false);
                            mIvCleanDis.setSelected(false);
                        }
                    })
                    .create();
            // The dialog can be closed only through its buttons, and those are what reset the
            // clean icons.
            mCustomAlertDialog.setCanceledOnTouchOutside(false);
            mCustomAlertDialog.setCancelable(false);
            mCustomAlertDialog.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pir_schedule_action_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu save item and both on-screen save buttons all go through savePirData.
        if (item.getItemId() == R.id.action_save) {
            savePirData();
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 保存检测区域：32X18 个格子，每行 32 个格子按位打包成一个 Long（行首为最高位），共 18 个元素
     */
    private void savePirData() {
        mLoadingDialog.setCancelable(false);
        // The loading dialog stays up until the save command reports success or failure.
        mLoadingDialog.toShow();
        List<Long> aidetRoi = new ArrayList<>();
        if (mPositionMap.size() > 0) {
            long value;
            // listPosition counts from 1 to 32 across a row, so the cell in column c adds 2^(32 -
            // (c + 1)) = 2^(31 - c).
            int listPosition = 1;
            integersList.clear();
            // Rebuilds a 576-entry list of zeros and sets 1 at each selected index, so the packing
            // loop below can walk the cells in row order.
            for (int i = 0; i < 32 * 18; i++) {
                integersList.add(0L);
            }
            for (Map.Entry<Integer, Boolean> entry : mPositionMap.entrySet()) {
                integersList.set(entry.getKey(), 1L);
            }
            int size = integersList.size();
            value = 0;
            for (int i = 0; i < size; i++) {
                // Every cell except the last of a row only adds its bit. The 32nd cell, where i +
                // 1 is a multiple of 32, adds bit 0 and closes the row. For example, a row with
                // only columns 0 and 31 set gives 2^31 + 1 = 2147483649.
                if ((i + 1) % 32 != 0) {
                    if (integersList.get(i) == 1) {
                        value = (long) (value + Math.pow(2, 32 - listPosition));
                    }
                } else {
                    //取出对应区域数据存放到Long类型数据aidetRoi
                    if (integersList.get(i) == 1) {
                        value = (long) (value + Math.pow(2, 32 - listPosition));
                    }
                    // Appends the finished row mask. listPosition is set to 0 so that the
                    // increment below restarts it at 1 for the next row.
                    aidetRoi.add(value);
                    listPosition = 0;
                    value = 0;
                }
                listPosition++;
            }
        } else {
            // With nothing selected, 18 zero masks are still sent, so the device receives a full
            // set of rows with no cell set.
            for (int i = 0; i < 18; i++) {
                aidetRoi.add(0L);
            }
        }
        // The new masks are set on the param object loaded in onCreate and sent with the current
        // mHandle. The outcome arrives in EasyCamSetPIRInfoCommand.
        mEcpirInfoParam.setmAiDetRoi(aidetRoi);
        EasyCamSetPIRInfoCommand command = new EasyCamSetPIRInfoCommand(mHandle, mEcpirInfoParam);
        ECCommander.getInstance().send(command);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back in landscape rotates to portrait instead of leaving, and back in portrait finishes
        // the activity. Both cases consume the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (!isFinishing())
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies the player size and swaps the visible controls for the new orientation.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            showLandUi();
        } else {
            showPortraitUi();
        }
        super.onConfigurationChanged(newConfig);
    }

    private void showLandUi() {
        // 获取尺寸
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager wm1 = getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm1.getDefaultDisplay().getMetrics(outMetrics);
        int screenHight = outMetrics.heightPixels;
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(mPlayerLayout.getLayoutParams());
        // Fills the screen height and derives the width from the stream ratio. With the default
        // 16:9 and a 1080-pixel height, the width is 1080 * 16 / 9 = 1920.
        param.width = screenHight * mLayoutVideoWidth / mLayoutVideoHight;
        param.height = LinearLayout.LayoutParams.MATCH_PARENT;
        param.gravity = Gravity.CENTER;
        mPlayerLayout.setLayoutParams(param);
        // The grid is redrawn so its cells follow the resized player.
        vthreeGridViewAdapter.notifyDataSetChanged();
        mbottomlayout.setVisibility(View.GONE);
        // Landscape hides the toolbar and the bottom legend and shows the landscape header and
        // controls instead.
        mToolbalLayout.setVisibility(View.GONE);
        mLandHeadLayout.setVisibility(View.VISIBLE);
        mConTrolLayotland.setVisibility(View.VISIBLE);

    }

    private void showPortraitUi() {
        // Leaves the fullscreen mode that showLandUi turns on.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 获取尺寸
        WindowManager wm1 = getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm1.getDefaultDisplay().getMetrics(outMetrics);
        int screenwidth = outMetrics.widthPixels;
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(mPlayerLayout.getLayoutParams());
        param.width = screenwidth;
        // Full width, with the height derived from the ratio. A 1080-pixel width at 16:9 gives
        // 1080 * 9 / 16 = 607 after integer division.
        param.height = screenwidth * mLayoutVideoHight / mLayoutVideoWidth;
        param.gravity = Gravity.CENTER;
        mPlayerLayout.setLayoutParams(param);
        vthreeGridViewAdapter.notifyDataSetChanged();
        mLandHeadLayout.setVisibility(View.GONE);
        mbottomlayout.setVisibility(View.VISIBLE);
        mToolbalLayout.setVisibility(View.VISIBLE);
        mConTrolLayotland.setVisibility(View.GONE);
    }

    /**
     * Connector for device types outside 768 to 773. It keeps the uid and password so that retry
     * can repeat the same start call.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
        final static int CONNECT_TIMEOUT = 30000;
        private String mUid;
        private String mPassword;

        public int start(final String uid, final String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mUid = uid;
            mPassword = password;
            // Returns the handle from super.start. Callers store it in mHandle before the connect
            // result arrives, and the result is checked against it.
            return super.start(7, uid, password, BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT, 1, 0);
        }

        public int retry() {
            return start(mUid, mPassword);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            // Shows the loading dialog as cancelable while the connection is being prepared.
            // Cancelling the dialog leaves the screen.
            if (!isFinishing()) {
                onPrepared();
            }
        }

        @Override
        protected void onConnectResult(int handle, String uid, int token, int isCharging, int battery, int result) {
            // Does nothing once the activity is finishing. Otherwise the loading dialog is
            // dismissed whatever the outcome.
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                // A result whose handle does not match the handle returned by start shows the
                // connect-fail dialog, and its OK closes the screen.
                if (mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    mCustomAlertDialog = new CustomAlertDialog.Builder(VThreePirZoneSetting.this)
                            .setTitle(R.string.Unfortunately)
                            .setMessage(getString(R.string.Connect_Fail))
                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                            .create();
                    mCustomAlertDialog.setCancelable(false);
                    mCustomAlertDialog.show();
                    return;
                }
                // On success, the stream callback is registered and frames start to be decoded and
                // drawn. Any non-zero result goes to onConnectFail, which builds the message and
                // the retry dialog.
                if (result == 0) {
                    mHandle = handle;
                    EasyCamApi.getInstance().setAVStreamCallback(new AVReceivedCallback());
                } else {
                    onConnectFail(result, uid);
                }
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean isTimeout) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }
            // A cancel without timeout closes the screen; a timeout is reported as code -1, the
            // same code used for an offline camera.
            if (!isTimeout) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }

    /**
     * Connector for device types 768 to 773. Unlike the camera connector, it also passes the MAC
     * address and requests a key frame once connected.
     */
    private class StationPeerConnector extends ESPeerConnector {
        final static int CONNECT_TIMEOUT = 30000;
        private String mUid;
        String mPassword;
        String mMac;

        public int start(final String uid, final String password, final String mac) {
            Log.d("LinkBell", "Start station connect to peer:" + uid + "---" + mac);
            mUid = uid;
            mPassword = password;
            mMac = mac;
            return super.start(7, uid, mac, password, CONNECT_TIMEOUT, 1, 0);
        }

        /**
         * Starts again only when no attempt is running. Otherwise it returns 0, which the retry
         * button then stores in mHandle.
         */
        public int retry() {
            if (!mStationPeerConnector.isConnecting()) {
                return start(mUid, mPassword, mMac);
            }
            return 0;
        }

        @Override
        protected void onConnectResult(int handle, String uid, int token, int isCharging, int battery, int result) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                // Same check as the camera connector: a handle other than mHandle shows a fail
                // dialog whose OK closes the screen.
                if (mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    mCustomAlertDialog = new CustomAlertDialog.Builder(VThreePirZoneSetting.this)
                            .setTitle(R.string.Unfortunately)
                            .setMessage(getString(R.string.Connect_Fail))
                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                            .create();
                    mCustomAlertDialog.setCancelable(false);
                    mCustomAlertDialog.show();
                    return;
                }
                Log.d("LinkBell", "station connect success" + result);
                if (result == 0) {
                    mHandle = handle;
                    //强制I帧
                    EsForceIFrameParam param = new EsForceIFrameParam();
                    // The key-frame request matters because AVReceivedCallback drops every frame
                    // until it receives a key frame.
                    EsStationFrame frame = new EsStationFrame(mHandle, param);
                    ECCommander.getInstance().send(frame);
                    //接收视频数据
                    EasyCamApi.getInstance().setAVStreamCallback(new AVReceivedCallback());
                } else {
                    Log.d("LinkBell", "station errorCode:" + result);
                    mLoadingDialog.toDismiss();
                    onConnectFail(result, uid);
                }
            }
        }

        /**
         * Same as the camera connector: a plain cancel closes the screen, and a timeout goes to
         * onConnectFail with code -1.
         */
        @Override
        protected void onConnectCancelled(String uid, boolean isTimeout) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }
            if (!isTimeout) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            onPrepared();
        }
    }

    /**
     * Turns a connect result code into a message, drops the session and offers retry or cancel.
     */
    private void onConnectFail(int result, String uid) {
        String msg;
        switch (result) {
            case ECPeerConnector.LOGIN_RESULT_CONNECT_FAIL:
                msg = getString(R.string.Camera_Offline);
                break;
            case ECPeerConnector.LOGIN_RESULT_TIMEOUT:
                msg = getString(R.string.Timeout);
                break;
            case ECPeerConnector.LOGIN_RESULT_FAIL_UNKOWN:
                msg = getString(R.string.Unknown_Reason);
                break;
            case ECPeerConnector.LOGIN_RESULT_RESULT_FORMAT_ERROR:
                msg = getString(R.string.Unknown_Reason);
                break;
            case ECPeerConnector.LOGIN_RESULT_AUTH_FAIL:
                msg = getString(R.string.Unauthorized);
                break;
            case ECPeerConnector.LOGIN_RESULT_EXCEED_MAX_CONNECTION:
                // An exceeded connection limit adds no text, so the dialog shows only the code.
                msg = "";
                break;
            default:
                msg = getString(R.string.Unknown_Reason);
                break;
        }
        Log.d("LinkBell", "Connect fail:" + msg);
        // The session is logged out and mHandle reset to -1 before the dialog appears, so a retry
        // starts with no handle held.
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        if (!isFinishing()) {
            // An earlier fail dialog is dismissed first, so repeated failures do not stack
            // dialogs.
            if (mConnectFailDialog != null && mConnectFailDialog.isShowing())
                mConnectFailDialog.dismiss();
            mConnectFailDialog = new AlertDialog.Builder(VThreePirZoneSetting.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail) + " (" + result + ")\n" + msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry stores the new start result in mHandle so that the coming
                            // connect result matches it.
                            if (mDevType >= 768 && mDevType <= 773) {
                                mHandle = mStationPeerConnector.retry();
                            } else {
                                mHandle = mConnector.retry();
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create();
            mConnectFailDialog.show();
        }
    }

    private void onPrepared() {
        // The dialog becomes cancelable here, and savePirData makes it non-cancelable again while
        // a save runs.
        mLoadingDialog.setCancelable(true);
        mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        mLoadingDialog.toShow();
    }

    private synchronized void terminateConnection(boolean sync, int type) {
        // Logs out on a new cached thread pool. The task captures the handle before mHandle is
        // reset, so the reset does not change which session is closed.
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), type);
        mHandle = -1;
        // A pending attempt ends here too, so onResume starts a new one and the connector drops
        // the old attempt's late result.
        if (mDevType >= 768 && mDevType <= 773) {
            mStationPeerConnector.setLogoutComplete();
        } else {
            mConnector.setLogoutComplete();
        }
    }

    /**
     * Background logout of one handle. Like the connectors, it picks the station or the camera
     * logout call by mDevType.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mLocalHandle;
        private int mType = TERMINATE_TYPE_FINISH;

        private ECTerminateTask(int handle) {
            this.mLocalHandle = handle;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Integer... params) {
            // The type arrives as the execute argument. AsyncTask makes this write visible to
            // onPostExecute on the UI thread.
            mType = params[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            int ret;
            if (mDevType >= 768 && mDevType <= 773) {
                ret = EasyCamApi.getInstance().logoutStation(mLocalHandle);
            } else {
                ret = EasyCamApi.getInstance().logOut(mLocalHandle);
            }
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only the FINISH type closes the activity. With FAIL, the activity stays open after
            // logout.
            if (mType == TERMINATE_TYPE_FINISH) {
                finish();
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Frames of other connections would still reach the callback, which reads the buffers
        // nulled below.
        EasyCamApi.getInstance().setAVStreamCallback(null);
        mH264ByteBuffer = null;
        mRGBByteBuffer = null;
        super.onDestroy();
    }

    /**
     * Expands each loaded row mask into 32 cells, marks every 1 in mPositionMap and feeds it to
     * the ChessHandler. An empty list leaves the grid empty.
     */
    public void binaryToDecimal(List<Long> rows) {
        integersList.clear();
        if (rows.size() > 0) {
            for (int i = 0; i < rows.size(); i++) {
                for (int j = 31; j >= 0; j--) {
                    //因数据要转为二进制来处理，然后判断哪个位置为1
                    //根据结果，将为1的保存
                    long bit = (rows.get(i) >>> j) & 1;
                    integersList.add(bit);
                }
            }
            //将处理好的数据与position对应放入map表
            if (integersList.size() > 0) {
                for (int i = 0; i < integersList.size(); i++) {
                    if (integersList.get(i) == 1) {
                        mPositionMap.put(i, true);
                        // Index i maps back to column i % 32 and row i / 32, the same flat index
                        // the touch handler uses.
                        int column = i % mNumberColumns;
                        int row = i / mNumberColumns;
                        mChessHandler.selectPosition(column, row);
                    }
                }
            }
        }
    }

    /**
     * Reports a failed save. Its OK button also leaves the screen, so the unsaved selection is
     * lost.
     */
    private void showSetParamFailDialog() {
        mCustomAlertDialog = new CustomAlertDialog.Builder(VThreePirZoneSetting.this)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.doorbell_setting_set_param_fail))
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .create();
        mCustomAlertDialog.setCancelable(false);
        mCustomAlertDialog.show();
    }

    /**
     * Receives the result of savePirData: success shows a toast and closes the screen, and failure
     * shows showSetParamFailDialog. Both hide the loading dialog, and neither acts once the
     * activity is finishing.
     */
    private class EasyCamSetPIRInfoCommand extends ECSetPIRInfoCommand {

        EasyCamSetPIRInfoCommand(int handle, ECPIRInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECSetPIRInfoCommand command, ECPIRInfoParam param) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                ActivtyUtil.openToast(VThreePirZoneSetting.this, getString(R.string.doorbell_setting_pir_settings_saved_success));
                finish();
            }
        }

        @Override
        protected void onCommandFail(int result) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showSetParamFailDialog();
            }
        }
    }

    /**
     * Key-frame request command, sent once after a station connects.
     */
    private class EsStationFrame extends EsForceIFrameCommand {

        public EsStationFrame(int handle, EsForceIFrameParam param) {
            super(handle, param);
        }
    }

    /**
     * Registered on EasyCamApi after a successful connect. It decodes and draws video frames and
     * ignores audio.
     */
    private class AVReceivedCallback implements EasyCamApi.EasyCamAVStreamCallback {
        private boolean mNeedWaitIDR = true;
        private int mVideoWidth = 0;
        private int mVideoHeight = 0;
        private int sum = 0;

        @Override
        public void receiveVideoStream(int handle, byte[] frameData, int size, int frameIndex, long timestamp, int isKeyFrame, int videoWidth, int videoHeight, int reserved, int reserved2, int detectCnt, IVPRect[] rect) {
            // Decoding has to start at a key frame, so frames before the first key frame are
            // discarded. After that, every frame is passed on.
            if (mNeedWaitIDR) {
                if (isKeyFrame != 1) {
                    Log.d("LinkBell", "Wait IDR frame");
                    return;
                } else {
                    mNeedWaitIDR = false;
                }
            }
            //处理分辨率发生变化控件高宽没有跟着变化的问题
            if (videoHeight > 0 && videoWidth > 0) {
                // A size change is detected through the sum of width and height; for example,
                // 1920x1080 stores 3000. When the sum changes, the new size becomes the layout
                // ratio and the player is resized on the UI thread.
                int newWidth = videoHeight + videoWidth;
                if (sum != newWidth) {
                    sum = newWidth;
                    mLayoutVideoHight = videoHeight;
                    mLayoutVideoWidth = videoWidth;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WindowManager wm = getWindowManager();
                            DisplayMetrics outMetrics = new DisplayMetrics();
                            wm.getDefaultDisplay().getMetrics(outMetrics);
                            int screenHight = outMetrics.heightPixels;
                            int screenWidth = outMetrics.widthPixels;
                            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(mPlayerLayout.getLayoutParams());
                            // Same sizing as showLandUi and showPortraitUi, but using the stream's
                            // own width and height.
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                param.width = screenHight * videoWidth / videoHeight;
                                param.height = LinearLayout.LayoutParams.MATCH_PARENT;
                            } else {
                                param.width = screenWidth;
                                param.height = screenWidth * videoHeight / videoWidth;
                            }
                            param.gravity = Gravity.CENTER;
                            mPlayerLayout.setLayoutParams(param);
                        }
                    });
                }
            }
            //软解
            mStreamViewer.setForceSoftwareDecode(true);
            // Nothing is drawn while the surface is not ready. Hardware decoding is tried only
            // when StreamView reports support for it.
            if (mStreamViewer.isSurfaceReady()) {
                if (mStreamViewer.isHWDecoderSupported()) {
                    if (!mStreamViewer.hardDecodeImage(frameData, size, videoWidth, videoHeight)) {
                        Log.w("LinkBell", "Change to software decoder");
                        mStreamViewer.setForceSoftwareDecode(true);
                    }
                }
                if (!mStreamViewer.isHWDecoderSupported()) {

                    ((Buffer) mH264ByteBuffer).rewind();
                    mH264ByteBuffer.put(frameData, 0, size);
                    mH264Decoder.consumeNalUnitsFromDirectBuffer(mH264ByteBuffer, size, timestamp);
                    int width = mH264Decoder.getWidth();
                    int height = mH264Decoder.getHeight();
                    // The RGB output buffer is reallocated on the first decoded frame and when the
                    // decoder reports a new size.
                    if (mRGBByteBuffer == null || width != mVideoWidth || height != mVideoHeight) {
                        mVideoWidth = width;
                        mVideoHeight = height;
                        if (mRGBByteBuffer != null) {
                            mRGBByteBuffer = null;
                        }
                        // Sized by the decoder's output byte count for the current frame size.
                        mRGBByteBuffer = ByteBuffer.allocateDirect(mH264Decoder.getOutputByteSize());
                    }
                    ((Buffer) mRGBByteBuffer).rewind();
                    mH264Decoder.decodeFrameToDirectBuffer(mRGBByteBuffer);
                    // Draws the decoded image together with the detection rectangles reported for
                    // this frame and the stream's own size.
                    mStreamViewer.drawImage(mRGBByteBuffer, width, height, rect, detectCnt, videoWidth, videoHeight);
                }
            }
        }

        @Override
        public void receiveAudioStream(int handle, byte[] frameData, int size, int frameIndex, long timestamp) {

        }
    }

    //获得焦点时重新设置沉浸式全屏
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Hides the status and navigation bars and lays the content out behind them.
            // IMMERSIVE_STICKY lets a swipe show the bars briefly without clearing these flags.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
