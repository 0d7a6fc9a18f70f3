/*
 * Runs a doorbell call screen that opens either straight on live video or on an incoming-call view
 * that switches to video when the call is answered. The choice comes from the FROM extra, and any
 * other value sends the user to DoorBellMainActivity. onCreate reads credentials from the intent
 * and auth data from the device database. For an NVR it resolves the sub-device type from the
 * stored station list, then builds both fragments up front. The "END_RING" flag in the "LINKBELL"
 * preferences is set on destroy or home, and a later VIDEO_CALL launch that finds it set exits at
 * once.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gyf.immersionbar.ImmersionBar;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ESDevListParam;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class RingActivity extends FragmentActivity implements CallFragment.OnFragmentInteractionListener, VideoFragmentLiteOS.OnFragmentInteractionListener {

    /**
     * Fragment管理
     */
    private CallFragment mCallFragment;
    /**
     * Whichever fragment is on screen is tracked here so that onKeyDown can pass the back key to
     * it.
     */
    private VideoFragmentLiteOS mVideoFragmentLiteOS;
    private Fragment mCurSelectedFragment;
    /**
     * 设备数据库
     */
    private DevListDatabaseHelper mDBHelper;
    /**
     * 设备信息
     */
    private String mDevName;
    private String mUid;
    private String mUserName;
    private String mPassword;
    /**
     * 呼叫线路ID
     */
    private int mLineId;
    /**
     * 视频播放界面呼叫来源
     */
    private String from;

    /**
     * The event time and record id come from the intent and are passed only to CallFragment.
     */
    private long mEventTime;
    private int mRecordId;

    //NVR 子设备
    private String stationMac = "";
    /**
     * The intent's MAC and SN extras overwrite these in onCreate. They identify the NVR sub-device
     * and are passed to both fragments.
     */
    private String stationSn = "";
    private int mStationDev;
    private View activity_about_top_view;
    private List<ESDevListParam.ESDevListInfo> mStationList = new ArrayList<>();
    /**
     * Stays -1 unless database column 15 holds 300. onVideoFragmentInteraction writes 300 or -1
     * back into that column.
     */
    private int mIsVthreeDevice = -1;
    /**
     * Read from database column 16 and passed to the video fragment.
     */
    private int supportPtz = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置activity主题
        from = getIntent().getStringExtra("FROM");
        Log.i("LinkBell", "Ring activity comes from:" + from);
        // The theme is set here, before setContentView, and only these two sources are accepted.
        if ("DEVICE_LIST".equals(from)) {
            setTheme(android.R.style.Theme_Light_NoTitleBar);
            Log.d("LinkBell", "Set theme to Theme_Light_NoTitleBar");
        } else if ("VIDEO_CALL".equals(from)) {
            setTheme(android.R.style.Theme_Wallpaper_NoTitleBar);
            Log.d("LinkBell", "Set theme to Wallpaper_NoTitleBar");
        } else {
            //异常来源，直接开门铃主页
            Log.d("LinkBell", "End ring activity, start to DoorBellMainActivity");
            finish();
            startActivity(new Intent(this, DoorBellMainActivity.class));
            return;
        }

        // While this screen is in front, the hardware volume keys change the media stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // 呼叫已被挂断时，直接关闭该RingActivity
        boolean bNeedEndRing = false;
        // The END_RING check applies only to call launches, so a DEVICE_LIST launch always
        // proceeds even after an earlier ring screen has closed.
        if ("VIDEO_CALL".equals(from)) {
            SharedPreferences sp = getSharedPreferences("LINKBELL", MODE_PRIVATE);
            bNeedEndRing = sp.getBoolean("END_RING", false);
            if (bNeedEndRing) {
                Log.i("LinkBell", "End ring activity, start to DoorBellMainActivity");
                finish();
                startActivity(new Intent(this, DoorBellMainActivity.class));
                return;
            }
        }

        mDBHelper = new DevListDatabaseHelper(this);

        if (!bNeedEndRing) {
            // These flags let the ring screen appear over the lock screen, wake the display and
            // keep it on.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ImmersionBar.with(this)
                    .titleBar(R.id.activity_about_top_view)
                    .statusBarColor(R.color.device_two_Status_bar_fon_color)
                    .statusBarDarkFont(true)
                    .navigationBarColor(R.color.new_tran)
                    .navigationBarDarkIcon(true)
                    .autoDarkModeEnable(true)
                    .init();
            setContentView(R.layout.activity_ring);
            activity_about_top_view = findViewById(R.id.activity_about_top_view);
            // The status-bar spacer is hidden in landscape. onConfigurationChanged applies the
            // same rule after rotation.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                activity_about_top_view.setVisibility(View.GONE);
            } else {
                activity_about_top_view.setVisibility(View.VISIBLE);
            }
            mDevName = this.getIntent().getStringExtra("DEV_NAME");
            mUid = this.getIntent().getStringExtra("UID");
            mUserName = this.getIntent().getStringExtra("USERNAME");
            mPassword = this.getIntent().getStringExtra("PASSWORD");
            // LINE_ID defaults to -1 when the intent lacks it.
            mLineId = this.getIntent().getIntExtra("LINE_ID", -1);

            mEventTime = this.getIntent().getLongExtra("EVENT_TIME", 0);
            mRecordId = this.getIntent().getIntExtra("RECORD_ID", 0);

            //NVR
            stationMac = this.getIntent().getStringExtra("MAC");
            stationSn = this.getIntent().getStringExtra("SN");
            mStationDev = this.getIntent().getIntExtra("DEV_TYPE", 0);


            // When started from a full-screen notification, this broadcasts the event time and uid
            // under "action_full_screen_onclick".
            if (getIntent().getBooleanExtra("isFullScreenIntent", false)) {
                Intent intent = new Intent();
                intent.putExtra("EVENT_TIME", mEventTime);
                intent.putExtra("UID", mUid);
                intent.setAction("action_full_screen_onclick");
                sendBroadcast(intent);
            }

            // 从数据库读取设备鉴权信息
            String lockId = "";
            int devType = 0;
            String msgToken = "";
            String productName = "";
            String productID = "";
            String stationListJson = "";
            Cursor c = null;
            try {
                // Columns are read by position: 1 device type, 7 lockId, 9 msgToken, 11
                // productName, 12 productID, 13 station list JSON, 15 V3 marker, 16 PTZ support.
                c = mDBHelper.query(mUid);
                // With no row for this uid, the user gets a toast and is sent to the main screen,
                // and no fragment is created.
                if (c == null || c.getCount() <= 0) {
                    if (c != null) {
                        c.close();
                    }
                    ActivtyUtil.showDeviceToast(RingActivity.this, getString(R.string.remote_video_playback_fail_dev_unexist));
                    startActivity(new Intent(this, DoorBellMainActivity.class));
                    finish();
                    return;
                }
                c.moveToFirst();
                devType = c.getInt(1);
                lockId = c.getString(7);
                msgToken = c.getString(9);
                productName = c.getString(11);
                productID = c.getString(12);
                //nvr
                if (devType == 14) {
                    stationListJson = c.getString(13);
                    if (TextUtils.isEmpty(stationListJson) || !stationListJson.contains(stationMac)) {
                        c.close();
                        ActivtyUtil.showDeviceToast(RingActivity.this, getString(R.string.remote_video_playback_fail_dev_unexist));
                        startActivity(new Intent(this, DoorBellMainActivity.class));
                        finish();
                        return;
                    }
                }
                if (c.getInt(15) == 300) {
                    mIsVthreeDevice = 300;
                }

                supportPtz = c.getInt(16);

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (c != null) {
                c.close();
            }

            //nvr
            if (devType == 14) {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<ESDevListParam.ESDevListInfo>>() {
                }.getType();
                try {
                    // If parsing throws, mStationList keeps its previous value, which is the empty
                    // list it starts with.
                    mStationList = gson.fromJson(stationListJson, type);
                } catch (Exception e) {
                    Log.d("LinkBell", "DeviceStaionRecyclerViewAdapter:" + e.getMessage());
                }
                if (mStationList.size() > 0) {
                    // The NVR's type 14 is replaced by the matching sub-device's own type, and the
                    // last match wins. For example, a list entry with this MAC and type 11 makes
                    // both fragments receive devType 11.
                    for (ESDevListParam.ESDevListInfo stationInfo : mStationList) {
                        if (stationInfo.mDevMac.equals(stationMac)) {
                            devType = stationInfo.mDevType;
                        }
                    }
                }
            }
            Log.e("RingDebug", "devType " + devType);
            // 根据呼叫来源，初始化相应的Fragment
            mCallFragment = CallFragment.newInstance(mLineId, mUid, mDevName, mEventTime, mRecordId, stationMac, stationSn, devType);
            mVideoFragmentLiteOS = VideoFragmentLiteOS.newInstance(mDevName, mUid, mUserName, mPassword, lockId, devType, msgToken, productName, productID, stationMac, stationSn, mIsVthreeDevice, supportPtz);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Only one fragment is attached at first: video for DEVICE_LIST, the call view for
            // VIDEO_CALL.
            if ("DEVICE_LIST".equals(from)) {
                ft.replace(R.id.fragment_container, mVideoFragmentLiteOS);
                mCurSelectedFragment = mVideoFragmentLiteOS;
            } else if ("VIDEO_CALL".equals(from)) {
                ft.replace(R.id.fragment_container, mCallFragment);
                mCurSelectedFragment = mCallFragment;
            }
            ft.commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Marks the ring as ended so that a later VIDEO_CALL start of this activity
                // finishes at once.
                SharedPreferences sp = getSharedPreferences("LINKBELL", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("END_RING", true);
                editor.apply();
                Log.d("LinkBell", "Set to need end ring activity");
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }

        // Every destroy, including one after an early finish, sets END_RING to true. A VIDEO_CALL
        // launch proceeds only once other code has cleared the flag.
        SharedPreferences sp = getSharedPreferences("LINKBELL", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("END_RING", true);
        editor.apply();
        Log.d("LinkBell", "Set to need end ring activity");
    }

    @Override
    public void onCallFragmentInteraction(int interactionType) {
        // Interaction type 0 rejects the call and closes the screen, 1 answers by swapping in
        // video, and any other value is ignored.
        if (interactionType == 0) {
            Log.i("LinkBell", "Refuse call");
            finish();
        } else if (interactionType == 1) {
            Log.d("LinkBell", "Answer call");
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, mVideoFragmentLiteOS);
            ft.commit();
            mCurSelectedFragment = mVideoFragmentLiteOS;
        }
    }

    /**
     * VideoFragment界面交互响应
     *
     * @param type 0 ---- 将版本信息写入数据库
     */
    @Override
    public void onVideoFragmentInteraction(int type, Object obj) {
        switch (type) {
            // Rebuilds the device row from the current one: columns 1–9 are copied and the
            // firmware code, product and model are replaced. The V3 marker becomes 300 when
            // capability data exists and -1 otherwise, and PTZ support is written only for the
            // VENDOR_NONE build.
            case VideoFragmentLiteOS.COMMAND_ID_SAVE_FW_VER:
                Cursor c = null;
                try {
                    ECDevInfoParam devInfo = (ECDevInfoParam) obj;
                    c = mDBHelper.query(mUid);
                    // If the query returns null or no row, the exception this raises is caught and
                    // nothing is written.
                    c.moveToFirst();
                    ContentValues cv = new ContentValues();
                    cv.put("devType", c.getInt(1));
                    cv.put("devName", c.getString(2));
                    cv.put("uid", c.getString(3));
                    cv.put("userName", c.getString(4));
                    cv.put("password", c.getString(5));
                    cv.put("notification", c.getInt(6));
                    cv.put("lockId", c.getString(7));
                    cv.put("reserve2", c.getInt(8));
                    cv.put("msgToken", c.getString(9));
                    cv.put("reserve3", devInfo.getFWVerCode());
                    cv.put("productName", devInfo.getProductName());
                    cv.put("modelName", devInfo.getModelName());
                    if (devInfo.getCapability() != null) {
                        cv.put("isVThreeDevice", 300);
                        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NONE)) {
                            cv.put("SupportPtz",devInfo.getCapability().getSupportPtz());
                        }
                    } else {
                        cv.put("isVThreeDevice", -1);
                    }
                    // The update is keyed by the uid this activity was started with.
                    mDBHelper.update(cv, mUid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (c != null) {
                    c.close();
                }
                break;

            default:
                break;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and given to the current fragment, which decides whether to leave;
        // other keys, and back with no current fragment, go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mCurSelectedFragment instanceof VideoFragmentLiteOS) {
                ((VideoFragmentLiteOS) mCurSelectedFragment).onBackPressed();
                return true;
            } else if (mCurSelectedFragment instanceof CallFragment) {
                ((CallFragment) mCurSelectedFragment).onBackPressed();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape hides the top spacer and portrait shows it, the same rule onCreate applies.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity_about_top_view.setVisibility(View.GONE);
        } else {
            activity_about_top_view.setVisibility(View.VISIBLE);
        }

    }
}
