/*
 * Builds the add-device list. onCreate reads isStationDev and StationUID from the intent and sets
 * up the toolbar. It then fills two parallel lists, one of group titles and one of item groups,
 * each group made by items from a drawable and matching type and name arrays. Both lists, the
 * station flag and the station UID go to RecyclerViewDeviceAdapter, which draws the groups.
 */
package com.rallaria.linkbell.sdk.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.RecyclerViewDeviceAdapter;
import com.rallaria.linkbell.sdk.model.DeviceSelectItemInfo;

import java.util.ArrayList;

/**
 * The device types that can be added, in groups. Under a station (isStationDev, StationUID) only
 * the battery cameras and doorbells a station pairs are offered.
 */
public class DeviceSelectActivity extends SwipeBackBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_select);
        // A missing extra reads as false, so a plain start lists all three groups, station
        // included.
        boolean isStationDev = getIntent().getBooleanExtra("isStationDev", false);
        String stationUid = getIntent().getStringExtra("StationUID");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.main_add_device);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        // titles and groups stay index-aligned: titles.get(i) heads groups.get(i), so every add to
        // one list is paired with an add to the other.
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<ArrayList<DeviceSelectItemInfo>> groups = new ArrayList<>();
        titles.add(getString(R.string.device_select_group_doorbell));
        groups.add(items(R.drawable.device_type_doorbell, new int[]{1, 2},
                new int[]{R.string.device_select_doorbell_1, R.string.device_select_doorbell_2}));
        titles.add(getString(R.string.device_select_group_camera));
        groups.add(items(R.drawable.device_type_camera, new int[]{0, 11, 12, 18},
                new int[]{R.string.device_select_camera_0, R.string.device_select_camera_11,
                        R.string.device_select_camera_12, R.string.device_select_camera_18}));
        // With isStationDev set, the station group is left out and only the doorbell and camera
        // groups show.
        if (!isStationDev) {
            titles.add(getString(R.string.device_select_group_station));
            groups.add(items(R.drawable.device_type_station, new int[]{14}, new int[]{R.string.device_select_station}));
        }

        RecyclerView list = findViewById(R.id.rv_device_select);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new RecyclerViewDeviceAdapter(this, titles, groups, isStationDev, stationUid));
    }

    /**
     * Builds one group from parallel arrays: it loops over types.length and indexes names[i], so
     * names must be at least as long as types. Each entry gets its own drawable from the same
     * resource id. For example, types {1, 2} with the two doorbell strings yields two items with
     * devType 1 and 2, both using the doorbell image.
     */
    private ArrayList<DeviceSelectItemInfo> items(int img, int[] types, int[] names) {
        ArrayList<DeviceSelectItemInfo> list = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            DeviceSelectItemInfo info = new DeviceSelectItemInfo();
            info.img = ContextCompat.getDrawable(this, img);
            info.name = getString(names[i]);
            info.devType = types[i];
            list.add(info);
        }
        return list;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen, and the call still falls through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
