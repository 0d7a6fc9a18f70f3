/*
 * Shows devices in groups: each outer row has a group title and an inner three-column grid of that
 * group's devices. Titles and child lists are parallel lists read with the same position, so entry
 * i of each belongs together. Each view holder owns its own device list and a child
 * DeviceSelectDetailsAdapter, built on the first bind and refreshed on later binds. The station
 * flag and station UID given to the constructor are passed on to every child adapter.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.DeviceSelectItemInfo;

import java.util.ArrayList;

public class RecyclerViewDeviceAdapter extends RecyclerView.Adapter<RecyclerViewDeviceAdapter.MyViewHolder> {

    private Context mContext;
    private ArrayList<String> mGroupDeviceTitle;
    /**
     * Element i holds the devices shown under title i, so it needs at least as many elements as
     * there are titles.
     */
    private ArrayList<ArrayList<DeviceSelectItemInfo>> mChildrenDeviceList;
    private boolean mIsStationDev;
    private String mStationUID;

    public RecyclerViewDeviceAdapter(Context context, ArrayList<String> groupDeviceTitles, ArrayList<ArrayList<DeviceSelectItemInfo>> childrenDeviceList, boolean isStationDev, String StationUID) {
        this.mGroupDeviceTitle = groupDeviceTitles;
        this.mContext = context;
        this.mChildrenDeviceList = childrenDeviceList;
        this.mIsStationDev = isStationDev;
        this.mStationUID = StationUID;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.recyclerview_device_title, viewGroup, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder myViewHolder, int position) {
        myViewHolder.mDeviceTitle.setText(mGroupDeviceTitle.get(position));

        // The holder's own list is cleared and refilled in place, so the same object given to the
        // child adapter on the first bind now holds this group's devices.
        myViewHolder.mChildDeviceList.clear();
        myViewHolder.mChildDeviceList.addAll(mChildrenDeviceList.get(position));

        // The first bind of a holder creates the child adapter and its grid; a recycled holder
        // keeps both and only pushes the flag, UID and a refresh.
        if (myViewHolder.mChildAdapter == null) {
            myViewHolder.mChildAdapter = new DeviceSelectDetailsAdapter(mContext, myViewHolder.mChildDeviceList, mIsStationDev, mStationUID);

            // Three device cells per row in the inner grid.
            GridLayoutManager manager = new GridLayoutManager(mContext, 3);
            myViewHolder.mRecyclerViewChild.setLayoutManager(manager);
            myViewHolder.mRecyclerViewChild.setAdapter(myViewHolder.mChildAdapter);
        } else {
            myViewHolder.mChildAdapter.setUpdateData(mIsStationDev, mStationUID);
            myViewHolder.mChildAdapter.notifyDataSetChanged();
        }

        // The divider is hidden only under the last group; with 4 groups, position 3 hides it and
        // positions 0 to 2 show it.
        if ((position + 1) == mGroupDeviceTitle.size()) {
            myViewHolder.mdivider.setVisibility(View.GONE);
        } else {
            myViewHolder.mdivider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // The count follows the title list only; a null title list gives no rows.
        return mGroupDeviceTitle == null ? 0 : mGroupDeviceTitle.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView mDeviceTitle;
        RecyclerView mRecyclerViewChild;
        TextView mdivider;
        /**
         * Created per holder, so each outer row has a separate backing list for its child adapter.
         */
        ArrayList<DeviceSelectItemInfo> mChildDeviceList = new ArrayList<DeviceSelectItemInfo>();
        DeviceSelectDetailsAdapter mChildAdapter;
        public MyViewHolder(View itemView) {
            super(itemView);
            mDeviceTitle = itemView.findViewById(R.id.tx_group_device_title);
            mRecyclerViewChild = itemView.findViewById(R.id.recyclerView_child);
            mdivider = itemView.findViewById(R.id.RecyclerView_divider);
        }
    }
}
