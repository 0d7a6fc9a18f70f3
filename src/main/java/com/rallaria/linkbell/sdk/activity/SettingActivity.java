/*
 * Shows a settings list with notification guidance and cache clearing, and keeps LinkBellService
 * bound from onCreate to onDestroy. Cache clearing totals the size of the cache root recursively,
 * formats it for a confirm dialog and, on OK, deletes each child of that root depth-first. The
 * root folder itself is kept. The inner connection class stores the service binder and a connected
 * flag for the activity.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.SettingListAdapter;
import com.rallaria.linkbell.sdk.model.SettingItemInfo;
import com.rallaria.linkbell.sdk.service.LinkBellService;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 系统设置
 */
public class SettingActivity extends SwipeBackBaseActivity {

    // 参数
    private Context mContext;
    // 控件
    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private ListView mSettingListView;

    //设置列表
    private List<SettingItemInfo> mSettingList = new ArrayList<>();
    /**
     * The adapter displays mSettingList, so getSettingList must run before the adapter is built.
     */
    private SettingListAdapter mSettingListAdapter;

    //Service
    public LinkBellServiceConnection mServiceConn;
    /**
     * Assigned in onServiceConnected.
     */
    private LinkBellService.LinkBellServiceBinder mServiceBinder;
    /**
     * Set by the connection callbacks.
     */
    private boolean mIsServiceConned = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        mContext = this;
        // 控件初始化
        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mSettingListView = findViewById(R.id.lv_setting);

        mToolbar.setTitle("");
        mToolbarTitle.setText(getString(R.string.drawer_menu_name_setting));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        getSettingList();

        mSettingListAdapter = new SettingListAdapter(this, mSettingList, false);
        mSettingListView.setAdapter(mSettingListAdapter);
        mSettingListView.setOnItemClickListener(mOnItemClickListener);

        // 绑定服务
        mServiceConn = new LinkBellServiceConnection();
        Intent serviceIntent = new Intent(this, LinkBellService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; onDestroy releases the
        // binding.
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Positions match the order built in getSettingList: 0 notification, 1 clear cache.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0) {
                startActivity(new Intent(mContext, AppPushGuideActivity.class));
            } else if (position == 1) {
                showClearCacheAlertDialog();
            }
        }
    };

    private void showClearCacheAlertDialog() {
        // The size shown is 0 when the cache root is not a directory.
        final File cacheDir = Paths.getCacheRoot(mContext);
        String size = formatFileSize(cacheDir.isDirectory() ? getFileSize(cacheDir) : 0);
        new CustomAlertDialog.Builder(mContext).setTitle(R.string.setting_clear_cache_title)
                .setMessage(getString(R.string.setting_clear_cache_message, size))
                .setNegativeButton(R.string.btn_cancel, (dialog, which) -> dialog.dismiss())
                .setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                    dialog.dismiss();
                    // A null listFiles result becomes an empty array, so nothing is deleted. Only
                    // the root's contents are removed, never the root folder.
                    for (File f : cacheDir.listFiles() == null ? new File[0] : cacheDir.listFiles()) {
                        DeleteFile(f);
                    }
                }).create().show();
    }

    /**
     * 初始化系统设置列表数据源
     */
    private void getSettingList() {
        // The order of adding sets the list positions that mOnItemClickListener tests:
        // notification at 0, clear cache at 1.
        SettingItemInfo notification = new SettingItemInfo();
        notification.settingName = getString(R.string.setting_message_notification);
        notification.type = 0;
        mSettingList.add(notification);

        SettingItemInfo clearCache = new SettingItemInfo();
        clearCache.settingName = getString(R.string.setting_clear_cache);
        clearCache.type = 1;
        mSettingList.add(clearCache);


    }

    /**
     * Sums file lengths recursively, so directories add only what they contain.
     */
    private long getFileSize(File f) {
        long size = 0;
        File flist[] = f.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size = size + getFileSize(flist[i]);
            } else {
                size = size + flist[i].length();
            }
        }
        return size;
    }

    public String formatFileSize(long fileS) {
        // The pattern "#.00" always shows two decimals and drops a zero integer part. For example,
        // 1536 gives 1536/1024 = 1.5, so "1.50K", and 0 gives ".00B".
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString;
        // The unit limits are 1024, 1024² = 1048576 and 1024³ = 1073741824.
        if (fileS < 1024) {
            fileSizeString = df.format((double) fileS) + "B";
        } else if (fileS < 1048576) {
            fileSizeString = df.format((double) fileS / 1024) + "K";
        } else if (fileS < 1073741824) {
            fileSizeString = df.format((double) fileS / 1048576) + "M";
        } else {
            fileSizeString = df.format((double) fileS / 1073741824) + "G";
        }
        return fileSizeString;
    }

    /**
     * Deletes depth-first because File.delete fails on a directory that still has children.
     */
    private void DeleteFile(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                // An empty directory, or one whose listing returns null, is deleted at once.
                if (files == null || files.length == 0) {
                    file.delete();
                    return;
                } else {
                    for (int i = 0; i < files.length; i++) {
                        DeleteFile(files[i]);
                    }
                }
                file.delete();
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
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

        // The binding made in onCreate is released whether or not the service is connected now.
        // Exceptions from unbindService are ignored so that teardown always completes.
        if (mServiceConn != null) {
            try {
                unbindService(mServiceConn);
            } catch (Exception e) {}
        }
    }



    public class LinkBellServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to LinkBellServiceBinder, the type the service's onBind is
            // expected to return.
            mServiceBinder = (LinkBellService.LinkBellServiceBinder)binder;
            mIsServiceConned = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; mServiceBinder keeps its last reference.
            mIsServiceConned = false;
        }
    }
}
