/*
 * Shows a catalog of device types and opens the next add-device screen when one is tapped. Each
 * row has an image, a name with an optional subtitle and a "new" badge. The station flag and UID
 * from the constructor or setUpdateData decide the target screen. With the flag set,
 * AddDeviceStep1Activity receives the type, flag and UID; otherwise StationAddModeSelActivity
 * receives only the type. The click handler is installed once per holder and finds its row through
 * the position stored as the view's tag in onBindViewHolder.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.activity.AddDeviceStep1Activity;
import com.rallaria.linkbell.sdk.activity.StationAddModeSelActivity;
import com.rallaria.linkbell.sdk.model.DeviceSelectItemInfo;

import java.util.ArrayList;

public class DeviceSelectDetailsAdapter extends RecyclerView.Adapter<DeviceSelectDetailsAdapter.MyViewHolder> {

    private Context mContext;
    private ArrayList<DeviceSelectItemInfo> mDeviceList;
    private boolean mIsStationDev;
    private String mStationUID;

    public DeviceSelectDetailsAdapter(Context context, ArrayList<DeviceSelectItemInfo> deviceList,
                                      boolean isStationDev, String stationUID) {
        mContext = context;
        mDeviceList = deviceList;
        mIsStationDev = isStationDev;
        mStationUID = stationUID;
    }

    /**
     * Changes the target for later taps without any rebind, because the click handler reads these
     * fields when it runs.
     */
    public void setUpdateData(boolean isStationDev, String stationUID) {
        mIsStationDev = isStationDev;
        mStationUID = stationUID;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.recyclerview_device_information,viewGroup,false);
        return new MyViewHolder(view);
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onBindViewHolder(@NonNull DeviceSelectDetailsAdapter.MyViewHolder viewHolder, final int position) {
        // A null image leaves whatever drawable the recycled view already had.
        if(mDeviceList.get(position).img != null){
            viewHolder.mDeviceIma.setImageDrawable(mDeviceList.get(position).img);
        }

        // For example, name "Doorbell" with subtitle "2K" shows "Doorbell-2K"; without a subtitle
        // only the name is shown.
        if(mDeviceList.get(position).subTitle != null){
            viewHolder.mTxDeviceName.setText(mDeviceList.get(position).name + "-" + mDeviceList.get(position).subTitle);
        }else{
            viewHolder.mTxDeviceName.setText(mDeviceList.get(position).name);
        }
        if( mDeviceList.get(position).isNewDevice ){
            viewHolder.mNewIcon.setVisibility(View.VISIBLE);
        }else{
            viewHolder.mNewIcon.setVisibility(View.GONE);
        }
        // The click handler in MyViewHolder reads this tag to find the item, so it has to be
        // refreshed on every bind.
        viewHolder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mDeviceList == null ? 0 : mDeviceList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder{
        ImageView mDeviceIma;
        TextView mTxDeviceName,mDeviveDescribe;
        ImageView mNewIcon;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            mTxDeviceName = itemView.findViewById(R.id.tx_device_name);
            mDeviceIma = itemView.findViewById(R.id.image_device_photo);
            mDeviveDescribe = itemView.findViewById(R.id.tx_device_describe);
            mNewIcon = itemView.findViewById(R.id.iv_new_icon);

            // Created once per holder. It reads the tag and the current mIsStationDev and
            // mStationUID at tap time, so it always uses the latest bind and setUpdateData values.
            itemView.setOnClickListener(v -> {
                int pos = (int) v.getTag();
                if (mIsStationDev){
                    Intent deviceInfIntent = new Intent(mContext, AddDeviceStep1Activity.class);
                    deviceInfIntent.putExtra("DEV_TYPE", mDeviceList.get(pos).devType);
                    deviceInfIntent.putExtra("isStationDev", mIsStationDev);
                    deviceInfIntent.putExtra("StationUID", mStationUID);
                    mContext.startActivity(deviceInfIntent);
                }else {
                    Intent deviceInfIntent = new Intent(mContext, StationAddModeSelActivity.class);
                    deviceInfIntent.putExtra("DEV_TYPE", mDeviceList.get(pos).devType);
                    mContext.startActivity(deviceInfIntent);
                }
            });
        }
    }
}
