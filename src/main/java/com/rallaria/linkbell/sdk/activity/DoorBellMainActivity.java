/*
 * Lists the saved devices from the device database and routes taps to live view, settings,
 * playback, messages and adding devices. loadDevices rereads every row into mDevices on each
 * onResume, and again whenever LinkBellService broadcasts ACTION_DEVICE_LIST_CHANGED;
 * DeviceListAdapter then redraws from that list. A row with devType 14 also gets a two-column grid
 * of the devices paired to it, parsed from the row's JSON pairedDevList. Each grid action reuses
 * the same open methods, passing the sub-device's name, type, MAC and serial. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.easycamsdk.ESDevListParam;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.DeviceGridViewAdapter;
import com.rallaria.linkbell.sdk.philips.DoorPhilipSettingActivity;
import com.rallaria.linkbell.sdk.service.LinkBellService;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/** The home screen: the saved devices; every screen returns here. */
public class DoorBellMainActivity extends SwipeBackBaseActivity {

    /** One saved device, as its database row holds it. */
    public static class DeviceRow {
        public int devType;
        public String devName;
        public String uid;
        public String userName;
        /**
         * Kept with the row so live view can be opened without another database read.
         */
        public String password;
        /**
         * JSON list of paired sub-devices; it is used only for devType 14 rows and may be empty or
         * null.
         */
        public String pairedDevList;
    }

    /**
     * Shared by reference with DeviceListAdapter and changed only by loadDevices, which clears and
     * refills it in place so the adapter keeps seeing the same list.
     */
    private final List<DeviceRow> mDevices = new ArrayList<>();
    private DeviceListAdapter mAdapter;
    private TextView mEmptyText;

    /**
     * Reloads the list while the screen exists, even between resumes, whenever the service reports
     * a device list change.
     */
    private final BroadcastReceiver mDeviceListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadDevices();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doorbell_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);

        mEmptyText = findViewById(R.id.tv_main_empty);
        RecyclerView list = findViewById(R.id.rv_main_device_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new DeviceListAdapter();
        list.setAdapter(mAdapter);

        // The registration lives from onCreate to onDestroy, so broadcasts are received while
        // other screens sit on top of this one.
        LocalBroadcastManager.getInstance(this).registerReceiver(mDeviceListReceiver,
                new IntentFilter(LinkBellService.ACTION_DEVICE_LIST_CHANGED));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up devices added, renamed or removed by screens started
        // from here.
        loadDevices();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDeviceListReceiver);
        super.onDestroy();
    }

    @Override
    protected boolean supportSlideBack() {
        // The home screen opts out of the swipe-back gesture, so a swipe cannot dismiss it.
        return false;
    }

    /**
     * Reads columns by index: 1 type, 2 name, 3 UID, 4 user name, 5 password, 13 paired list. A
     * change to the table's column order must be matched here, in openSettings and in
     * MessageListActivity.
     */
    private void loadDevices() {
        mDevices.clear();
        DevListDatabaseHelper db = new DevListDatabaseHelper(this);
        // try-with-resources closes the cursor before the finally block closes the helper, whether
        // the loop ends normally or throws.
        try (Cursor c = db.queryAll()) {
            while (c.moveToNext()) {
                DeviceRow row = new DeviceRow();
                row.devType = c.getInt(1);
                row.devName = c.getString(2);
                row.uid = c.getString(3);
                row.userName = c.getString(4);
                row.password = c.getString(5);
                row.pairedDevList = c.getString(13);
                mDevices.add(row);
            }
        } finally {
            db.close();
        }
        // The empty-state text shows only when no rows were read.
        mEmptyText.setVisibility(mDevices.isEmpty() ? View.VISIBLE : View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_doorbell_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_main_setting) {
            startActivity(new Intent(this, SettingActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.menu_main_album) {
            startActivity(new Intent(this, PhotoListActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.menu_main_messages) {
            startActivity(new Intent(this, MessageListActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.menu_main_add_device) {
            openAddDevice();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openAddDevice() {
        startActivity(new Intent(this, DeviceSelectActivity.class));
    }

    /**
     * A null sub-device means the saved row itself is opened.
     */
    private void openLiveView(DeviceRow row) {
        openLiveView(row, null);
    }

    /** The live view of a saved device, or of subDev, a device paired to the station row. */
    private void openLiveView(DeviceRow row, ESDevListParam.ESDevListInfo subDev) {
        // UID, user name and password always come from the row; only name and type switch to the
        // sub-device's, and MAC and SN are added just for a sub-device.
        Intent intent = new Intent(this, RingActivity.class);
        intent.putExtra("FROM", "DEVICE_LIST");
        intent.putExtra("DEV_NAME", subDev == null ? row.devName : subDev.mDevName);
        intent.putExtra("UID", row.uid);
        intent.putExtra("USERNAME", row.userName);
        intent.putExtra("PASSWORD", row.password);
        intent.putExtra("DEV_TYPE", subDev == null ? row.devType : subDev.mDevType);
        if (subDev != null) {
            intent.putExtra("MAC", subDev.mDevMac);
            intent.putExtra("SN", subDev.mDevSn);
        }
        startActivity(intent);
    }

    private void openSettings(DeviceRow row) {
        openSettings(row, null);
    }

    /** The settings of a saved device, or of subDev, a device paired to the station row. */
    private void openSettings(DeviceRow row, ESDevListParam.ESDevListInfo subDev) {
        // The extra keys differ from openLiveView's: the sub-device MAC goes under macDev and its
        // serial under DEV_SN.
        Intent intent = new Intent(this, DoorPhilipSettingActivity.class);
        intent.putExtra("UID", row.uid);
        intent.putExtra("DEV_NAME", subDev == null ? row.devName : subDev.mDevName);
        intent.putExtra("DEV_TYPE", subDev == null ? row.devType : subDev.mDevType);
        if (subDev != null) {
            intent.putExtra("macDev", subDev.mDevMac);
            intent.putExtra("DEV_SN", subDev.mDevSn);
        }
        // Notification state is read fresh by the row's UID. Columns 6, 8 and 9 are passed as they
        // are, and isVthreeDevice is true only when column 15 holds 300. If no row matches, these
        // extras are left out.
        DevListDatabaseHelper db = new DevListDatabaseHelper(this);
        try (Cursor c = db.query(row.uid)) {
            if (c.moveToFirst()) {
                intent.putExtra("HasNotificationSubscribed", c.getInt(6));
                intent.putExtra("NotToken", c.getInt(8));
                intent.putExtra("MsgToken", c.getString(9));
                intent.putExtra("isVthreeDevice", c.getInt(15) == 300);
            }
        } finally {
            db.close();
        }
        startActivity(intent);
    }

    private void openPlayback(DeviceRow row) {
        // Playback always uses the saved row's UID, including when it is opened from a station's
        // grid.
        startActivity(new Intent(this, VthreeRemoteSdCardActivity.class).putExtra("UID", row.uid));
    }

    /** Shows a station's sub-devices in its row. */
    private void showStationDevices(RecyclerView grid, DeviceRow row) {
        // A null or empty pairedDevList, or JSON that Gson turns into null, leaves an empty list,
        // so the grid adapter always gets a non-null list.
        List<ESDevListParam.ESDevListInfo> subDevs = null;
        if (!TextUtils.isEmpty(row.pairedDevList)) {
            subDevs = new Gson().fromJson(row.pairedDevList, new TypeToken<List<ESDevListParam.ESDevListInfo>>() {
            }.getType());
        }
        final List<ESDevListParam.ESDevListInfo> list = subDevs == null ? new ArrayList<>() : subDevs;
        grid.setLayoutManager(new GridLayoutManager(this, 2));
        // The adapter calls back with the tapped view, whose tag holds the slot index, and a flag
        // choosing the action: 0 live view, 2 settings, 3 playback, 4 station messages, 7 add a
        // device under this station. Any other flag does nothing.
        grid.setAdapter(new DeviceGridViewAdapter(this, list, (view, flag) -> {
            int slot = (int) view.getTag();
            // A slot past the end of the list gives a null sub-device, so live view and settings
            // fall back to the row's own name and type.
            ESDevListParam.ESDevListInfo subDev = slot < list.size() ? list.get(slot) : null;
            if (flag == 0) {
                openLiveView(row, subDev);
            } else if (flag == 2) {
                openSettings(row, subDev);
            } else if (flag == 3) {
                openPlayback(row);
            } else if (flag == 4) {
                startActivity(new Intent(this, StationMessageActivity.class).putExtra("UID", row.uid)
                        .putExtra("PASSWORD", row.password).putExtra("MAC", subDev.mDevMac)
                        .putExtra("DEV_NAME", subDev.mDevName));
            } else if (flag == 7) {
                // Opens the add-device list in station mode, which drops the station group and
                // hands this row's UID to the adapter.
                startActivity(new Intent(this, DeviceSelectActivity.class).putExtra("isStationDev", true)
                        .putExtra("StationUID", row.uid));
            }
        }));
    }

    /**
     * Maps a type to its label: 14 is station, 768 through 773 inclusive is station camera, and
     * anything else is camera. For example, 770 gives the station-camera string and 12 gives the
     * camera string.
     */
    private static String typeName(Context context, int devType) {
        if (devType == 14) {
            return context.getString(R.string.main_dev_type_station);
        }
        if (devType >= 768 && devType <= 773) {
            return context.getString(R.string.main_dev_type_station_camera);
        }
        return context.getString(R.string.main_dev_type_camera);
    }

    private class DeviceListAdapter extends RecyclerView.Adapter<DeviceHolder> {
        @Override
        public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DeviceHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_main_device, parent, false));
        }

        /**
         * Listeners are set again on every bind because holders are recycled across rows. The
         * grid's visibility is also set every time, so a holder reused from a station row hides
         * its grid.
         */
        @Override
        public void onBindViewHolder(DeviceHolder holder, int position) {
            DeviceRow row = mDevices.get(position);
            holder.name.setText(row.devName);
            holder.type.setText(typeName(DoorBellMainActivity.this, row.devType));
            holder.itemView.setOnClickListener(v -> openLiveView(row));
            holder.settings.setOnClickListener(v -> openSettings(row));
            holder.playback.setOnClickListener(v -> openPlayback(row));
            holder.stationDevices.setVisibility(row.devType == 14 ? View.VISIBLE : View.GONE);
            if (row.devType == 14) {
                // The nested grid gets a fresh adapter on each bind, which parses the JSON again.
                showStationDevices(holder.stationDevices, row);
            }
        }

        @Override
        public int getItemCount() {
            return mDevices.size();
        }
    }

    /**
     * Caches the item's views, found once per inflated layout.
     */
    private static class DeviceHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView type;
        final View settings;
        final View playback;
        final RecyclerView stationDevices;

        DeviceHolder(View view) {
            super(view);
            settings = view.findViewById(R.id.btn_main_device_settings);
            playback = view.findViewById(R.id.btn_main_device_playback);
            stationDevices = view.findViewById(R.id.rv_main_station_devices);
            name = view.findViewById(R.id.tv_main_device_name);
            type = view.findViewById(R.id.tv_main_device_type);
        }
    }
}
