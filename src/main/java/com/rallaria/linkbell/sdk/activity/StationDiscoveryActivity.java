/*
 * Runs a local-network search for one device and shows whether it was found. startSearchStation
 * starts a worker thread that works out the Wi-Fi subnet broadcast address and starts the
 * EasyCamApi search on it. At the same time, a TimerTask polls getDevList every 100 ms for an
 * entry whose uid equals the UID extra. On a match, or after 10 seconds, the task calls
 * stopSearchStation and posts a result code through MyHandler, whose handleMsg updates the views
 * on the main thread. Next stops any search and opens AddDeviceStep2_2Activity with the same UID
 * and type, while Retry restarts the whole cycle.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.DevListInfo;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 搜索局域网内的设备中间状态页。
 */

public class StationDiscoveryActivity extends SwipeBackBaseActivity{
    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private TextView mTvDiscoveryStatus;//搜索状态
    private TextView mTvDiscoveryPrompt,mTvDiscoveryPrompt2;//搜索结果反馈提示
    private LinearLayout mLLDiscoveryPrompt;//搜索结果反馈提示容器
    private TextView mTvDiscovery;//搜索过程状态提示
    private ProgressBar mProgressBar;//搜索中进度
    private Button mBtnNext,mBtnRetry;//成功后下一步按钮，失败后重试按钮

    /**
     * Set by startSearchStation and cleared by stopSearchStation after a successful join, so a
     * non-null value means a search may still be running.
     */
    private Thread mDiscoveryThread;//搜索发现设备的线程
    private int mDevType;//设备类型
    private String mUid;

    /**
     * Result codes sent from the worker thread or the polling task and read by handleMsg.
     */
    private final int MSG_ID_SEARCH_STATION_SUCCESS = 0;//搜索设备成功
    private final int MSG_ID_SEARCH_STATION_FAIL_GET_BROADCAST_IP_FAILED = 1;//获取wifi广播地址失败
    private final int MSG_ID_SEARCH_STATION_FAIL_DID_NOT_FIND_STATION = 2;//在局域网中没有搜索到设备

    /**
     * Created once in onCreate and reused across retries, because a cancelled Timer cannot
     * schedule new tasks; only its tasks are cancelled and replaced, and onDestroy cancels the
     * Timer itself.
     */
    private Timer mSearchResultCheckTimer;//定时检测搜索结果的定时器
    private TimerTask mSearchResultCheckTimerTask;
    /**
     * Reset to 0 at each start and raised by 100 on every poll, so the 10000 limit is reached
     * after 100 polls whether or not each one ran exactly on time.
     */
    private int mTotalSearchTimeMS = 0;//总的搜索时间

    /**
     * Built during construction on the main thread, so its messages are handled on the main looper
     * even when sent from the timer or worker thread.
     */
    private MyHandler mHandler = new MyHandler(this);

    private static class MyHandler extends Handler {
        /**
         * Held weakly so that messages still queued do not keep a finished activity from being
         * collected.
         */
        private WeakReference<StationDiscoveryActivity> reference;

        MyHandler(StationDiscoveryActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            reference.get().handleMsg(msg);
        }
    }

    /**
     * Maps each result code to a screen state. Success hides the progress bar and prompts and
     * shows Next. A failed broadcast lookup only hides the progress bar, leaving the "discovering"
     * text in place. Not-found shows a red status, both tips and Retry.
     */
    public void handleMsg(Message msg){
        switch (msg.what){
            case MSG_ID_SEARCH_STATION_SUCCESS://搜索到了设备，更新搜索条目
                mProgressBar.setVisibility(View.GONE);
                mTvDiscoveryStatus.setTextColor(Color.rgb(50, 205, 50));
                mTvDiscoveryStatus.setText(R.string.station_discover_successfully);
                mLLDiscoveryPrompt.setVisibility(View.GONE);
                mTvDiscovery.setVisibility(View.GONE);
                mBtnRetry.setVisibility(View.GONE);
                mBtnNext.setVisibility(View.VISIBLE);
                break;
            case MSG_ID_SEARCH_STATION_FAIL_GET_BROADCAST_IP_FAILED://获取广播地址失败
                mProgressBar.setVisibility(View.GONE);
                break;
            case MSG_ID_SEARCH_STATION_FAIL_DID_NOT_FIND_STATION://在局域网中没有搜索到设备
                mTvDiscoveryStatus.setTextColor(Color.rgb(255, 0, 0));
                mTvDiscoveryStatus.setText(R.string.station_discover_failed);
                mLLDiscoveryPrompt.setVisibility(View.VISIBLE);
                mTvDiscoveryPrompt.setText(R.string.station_discover_failed_tips_1);
                mTvDiscoveryPrompt2.setText(R.string.station_discover_failed_tips_2);
                mProgressBar.setVisibility(View.GONE);
                mBtnRetry.setVisibility(View.VISIBLE);
                mBtnNext.setVisibility(View.GONE);
                mTvDiscovery.setVisibility(View.GONE);
            default:
                break;
        }
    }


    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The search is stopped before leaving, so the worker and the polling task end while
            // this screen stays on the back stack.
            if(v == mBtnNext){//下一步
                stopSearchStation();
                Intent intent = new Intent(StationDiscoveryActivity.this,AddDeviceStep2_2Activity.class);
                intent.putExtra("FROM",0);
                intent.putExtra("UID",mUid);
                intent.putExtra("DEV_TYPE",mDevType);
                startActivity(intent);
            }else if(v == mBtnRetry){//重试
                startSearchStation();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_discovery);
        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mTvDiscoveryStatus = findViewById(R.id.tv_station_discovery_status);
        mTvDiscoveryPrompt = findViewById(R.id.tv_station_discovery_prompt);
        mTvDiscoveryPrompt2 = findViewById(R.id.tv_station_discovery_prompt2);
        mLLDiscoveryPrompt = findViewById(R.id.ll_station_discovery_prompt);
        mTvDiscovery = findViewById(R.id.tv_station_discovery);
        mProgressBar = findViewById(R.id.pb_station_discovery);
        mBtnNext = findViewById(R.id.btn_station_discovery_next);
        mBtnRetry = findViewById(R.id.btn_station_discovery_retry);

        // DEV_TYPE falls back to 0 when absent, and UID is null when the extra is missing; both
        // are passed on unchanged to the next step.
        mDevType = getIntent().getIntExtra("DEV_TYPE",0);
        mUid = getIntent().getStringExtra("UID");

        mToolbar.setTitle("");
        mToolbarTitle.setText(R.string.station_discover_title);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);
        mBtnNext.setOnClickListener(mOnClickListener);
        mBtnRetry.setOnClickListener(mOnClickListener);

        // The Timer must exist before startSearchStation schedules its first polling task on it.
        mSearchResultCheckTimer = new Timer();
        startSearchStation();
    }

    /**
     * 开始搜索
     */
    private void startSearchStation() {
        //先停止搜索
        stopSearchStation();
        // Reset after the stop, so every retry gets the full 10 seconds.
        mTotalSearchTimeMS = 0;
        mDiscoveryThread = new Thread(new Runnable() {
            @Override
            public void run() {
                InetAddress bcAddress;
                try {
                    // The Wi-Fi lookup and the SDK call run on this worker thread, not the main
                    // thread.
                    bcAddress = getBroadcastAddress();
                    if (bcAddress != null) {
                        String addr = bcAddress.getHostAddress();
                        EasyCamApi.getInstance().startSearchDev(15000,addr);
                    } else {
                        // A null address means Wi-Fi returned no DHCP info; only the progress bar
                        // reacts to this code.
                        mHandler.sendEmptyMessage(MSG_ID_SEARCH_STATION_FAIL_GET_BROADCAST_IP_FAILED);
                    }
                } catch (IOException e) {
                    Log.e("LinkBell","Get broadcast address fail:" + e.getMessage());
                    mHandler.sendEmptyMessage(MSG_ID_SEARCH_STATION_FAIL_GET_BROADCAST_IP_FAILED);
                }
            }
        });
        mDiscoveryThread.start();//开始搜索
        if(mSearchResultCheckTimerTask != null){
            mSearchResultCheckTimerTask.cancel();
        }
        //每100ms扫描一次是否搜索到了设备
        mSearchResultCheckTimerTask = new SearchResultCheckTimerTask();
        // A zero delay makes the first check run at once, then once every 100 ms until the task is
        // cancelled.
        mSearchResultCheckTimer.schedule(mSearchResultCheckTimerTask,0,100);

        // Puts the screen into the searching state and hides both buttons, so neither can be
        // pressed mid-search.
        mTvDiscoveryStatus.setTextColor(getResources().getColor(R.color.station_power_explain_title));
        mTvDiscoveryStatus.setText(R.string.station_discovering_tips);
        mTvDiscovery.setText(R.string.station_discover_wait_tips);
        mTvDiscovery.setVisibility(View.VISIBLE);
        mLLDiscoveryPrompt.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mBtnRetry.setVisibility(View.GONE);
        mBtnNext.setVisibility(View.GONE);
    }

    /**
     * 停止搜索
     */
    private void stopSearchStation(){
        // Runs on the main thread (Next, Retry, onDestroy) and on the timer thread inside the
        // polling task. The SDK search is stopped first, then join waits for the worker's run to
        // return; if the join is interrupted, the thread field stays set.
        if(mDiscoveryThread != null){
            try {
                EasyCamApi.getInstance().stopSearchDev();
                mDiscoveryThread.join();
                mDiscoveryThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Cancelling prevents further runs; a run already in progress still finishes.
        if(mSearchResultCheckTimerTask != null){
            mSearchResultCheckTimerTask.cancel();
            mSearchResultCheckTimerTask = null;
        }
    }

    /**
     * 定时检测搜索结果
     */
    private class SearchResultCheckTimerTask extends TimerTask {
        @Override
        public void run() {
            mTotalSearchTimeMS += 100;
            //如果超过10秒则判定为失败
            if(mTotalSearchTimeMS >= 10000){
                //搜索失败，停止搜索
                stopSearchStation();
                //发送提示消息
                mHandler.sendEmptyMessage(MSG_ID_SEARCH_STATION_FAIL_DID_NOT_FIND_STATION);
            }else {
                // A null list counts as no match, so polling simply continues until the limit.
                DevListInfo[] devs = EasyCamApi.getInstance().getDevList();
                //检测是否搜索到了指定的设备
                boolean isFound = false;
                if(devs != null){
                    for(DevListInfo dev : devs){
                        // Uses case-sensitive equality and stops at the first matching uid.
                        if(dev.uid.equals(mUid)){
                            isFound = true;
                            break;
                        }
                    }
                }

                //判断是否找到
                if(isFound){
                    //如果找到了则停止搜索
                    stopSearchStation();
                    //发送提示消息
                    mHandler.sendEmptyMessage(MSG_ID_SEARCH_STATION_SUCCESS);
                }
            }
        }
    }


    /**
     * 获取局域网广播地址.
     * @return InetAddress
     * @throws IOException IOException
     */
    private InetAddress getBroadcastAddress() throws IOException {
        // The application context is used for the Wi-Fi service rather than the activity.
        WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        if (dhcp == null) {
            System.out.println("Could not get broadcast address");
            return null;
        }
        // Network part of the address. For example, an IP with bytes 192,168,1,23 (low to high)
        // and netmask bytes 255,255,255,0 gives 192,168,1,0.
        int broadcast = dhcp.ipAddress & dhcp.netmask;
        // XOR with all ones flips every bit, so the mask bytes 255,255,255,0 become host bits
        // 0,0,0,255.
        int inverseMask = dhcp.netmask ^ 0xFFFFFFFF;
        // Setting all host bits turns 192,168,1,0 into the broadcast address 192,168,1,255.
        broadcast = broadcast | inverseMask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            // Byte k is taken from bits k*8 upward, so the lowest byte becomes the first octet.
            quads[k] = (byte) ((broadcast >> k * 8) & 0xff);
        }
        // With a four-byte array, no name lookup is done; an illegal length would throw
        // UnknownHostException, which the caller catches as IOException.
        return InetAddress.getByAddress(quads);
    }


    @Override
    protected void onDestroy() {
        // Ends the discovery thread, the polling task and its timer thread so none posts to this
        // activity after it is gone.
        stopSearchStation();
        // Ends the Timer's thread; no task can be scheduled on it afterwards.
        mSearchResultCheckTimer.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the screen, and onDestroy then stops the search.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
