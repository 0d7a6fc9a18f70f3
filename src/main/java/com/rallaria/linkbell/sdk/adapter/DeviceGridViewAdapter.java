/*
 * Fills a grid that always has four cells from a caller-supplied device list. The first cells, one
 * per device, show the device name, a cached thumbnail or a vendor default, an online indicator
 * and action buttons. The cell right after the last device shows the add layout, and any cells
 * left over show the tx_Stance placeholder. For example, with two devices, cells 0 and 1 are
 * devices, cell 2 is the add cell and cell 3 is a placeholder. Each clickable view stores its
 * adapter position as its tag and reports a flag to DeviceGridViewOnClickListener, which tells the
 * caller which action was tapped.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.easycamsdk.ESDevListParam;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.FileCache;

import java.util.List;

/**
 * The list reference is stored as given, so changes to it appear only after the affected cells are
 * bound again.
 */
public class DeviceGridViewAdapter extends RecyclerView.Adapter<DeviceGridViewAdapter.DeviceGridViewHolder> {
    private Context mContext;
    private List<ESDevListParam.ESDevListInfo> mList;
    private DeviceGridViewHolder GridViewHolder;
    private FileCache fileCache;
    private DeviceGridViewOnClickListener mOnClickListener;

    public DeviceGridViewAdapter(Context context, List<ESDevListParam.ESDevListInfo> list, DeviceGridViewOnClickListener onClickListener) {
        mContext = context;
        mList = list;
        mOnClickListener = onClickListener;
        fileCache = new FileCache(context);
    }

    @Override
    public DeviceGridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.station_device_list_item, parent, false);
        return new DeviceGridViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DeviceGridViewHolder holder, int position) {
        // Each clickable view is tagged with its position so the shared listener can find the item
        // from the view alone; flags are 0 thumbnail, 2 settings, 3 remote play, 4 alarm and 7
        // add.
        holder.mItemImg.setOnClickListener(v -> mOnClickListener.OnClick(v, 0));
        holder.mItemImg.setTag(position);

        holder.btnSetting.setOnClickListener(v -> mOnClickListener.OnClick(v, 2));
        holder.btnSetting.setTag(position);

        holder.btnRemotePlay.setOnClickListener(v -> mOnClickListener.OnClick(v, 3));
        holder.btnRemotePlay.setTag(position);

        holder.btnAlarm.setOnClickListener(v -> mOnClickListener.OnClick(v, 4));
        holder.btnAlarm.setTag(position);

        // Behaves like the lambdas above, reporting flag 7 for the add cell.
        holder.addChildDeviceIma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnClickListener.OnClick(v, 7);
            }
        });
        holder.addChildDeviceIma.setTag(position);

        // Handlers and tags are set for every cell before this branch, so even hidden buttons
        // carry a current position.
        if (mList.size() > 0) {
            if (mList.size() > position) {
                // Content is shown and the add cell and placeholder are hidden, because a recycled
                // holder may have shown either.
                holder.mContentLayout.setVisibility(View.VISIBLE);
                holder.addChildDeviceIma.setVisibility(View.GONE);
                holder.tx_Stance.setVisibility(View.GONE);
                Log.d("TAN", "mDevName:" + mList.get(position).mDevName + "---mOnlineStatus" + mList.get(position).mOnlineStatus);
                // A null name leaves the TextView's current text untouched.
                if (mList.get(position).mDevName != null) {
                    holder.deviceName.setText(mList.get(position).mDevName);
                }
                // The cache key is built from the serial number; serial ABC gives
                // "Thumbnail_ABC_large".
                Bitmap bitmap = fileCache.getBitmap("Thumbnail_" + mList.get(position).mDevSn + "_large");
                if (bitmap != null) {
                    holder.mItemImg.setImageBitmap(bitmap);
                } else {
                    // With no cached thumbnail, the first vendor constant equal to OEM_VENDOR
                    // picks the default drawable, and if none matches the generic default is used.
                    if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
                        holder.mItemImg.setImageResource(R.drawable.default_thumbnail_ylt);
                    } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ANGOO)) {
                        holder.mItemImg.setImageResource(R.drawable.default_thumbnail_angoo);
                    } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_PUREBELL)) {
                        holder.mItemImg.setImageResource(R.drawable.default_thumbnail_purebell);
                    } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NVDP)) {
                        holder.mItemImg.setImageResource(R.drawable.default_thumbnail_nvdp);
                    } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_KODAK)) {
                        holder.mItemImg.setImageResource(R.drawable.default_thumbnail_kodak);
                    } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_BESTHOME)) {
                        holder.mItemImg.setImageResource(R.drawable.default_thumbnail_besthome);
                    } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ACEVIEWER)) {
                        holder.mItemImg.setImageResource(R.drawable.default_thumbnail_ace_viewer);
                    } else {
                        holder.mItemImg.setImageResource(R.drawable.default_thumbnail);
                    }
                }
                // Status -1 shows only the spinner; 1 shows the green dot and online text; 0 or -3
                // shows the red dot and offline text; any other value hides all three.
                if (mList.get(position).mOnlineStatus == -1) { // connecting
                    holder.loading.setVisibility(View.VISIBLE);
                    holder.onlineStatus.setVisibility(View.INVISIBLE);

                    holder.mImageState.setVisibility(View.INVISIBLE);
                } else if (mList.get(position).mOnlineStatus == 1) { // online
                    holder.loading.setVisibility(View.INVISIBLE);
                    holder.onlineStatus.setVisibility(View.VISIBLE);

                    holder.mImageState.setVisibility(View.VISIBLE);
                    holder.onlineStatus.setText(R.string.doorbell_main_device_online);
                    // Colors are opaque ARGB ints, so the 0xFF alpha byte is required for the text
                    // to be visible.
                    holder.onlineStatus.setTextColor(0xFF669900);
                    holder.mImageState.setImageResource(R.drawable.image_device_green_state_round_shape);
                } else if (mList.get(position).mOnlineStatus == 0 || mList.get(position).mOnlineStatus == -3) { // offline
                    holder.loading.setVisibility(View.INVISIBLE);
                    holder.onlineStatus.setVisibility(View.VISIBLE);
                    holder.mImageState.setVisibility(View.VISIBLE);
                    holder.onlineStatus.setText(R.string.doorbell_main_device_offline);
                    holder.onlineStatus.setTextColor(0xFFCC0000);
                    holder.mImageState.setImageResource(R.drawable.image_device_red_state_round_shape);
                } else {
                    holder.loading.setVisibility(View.INVISIBLE);
                    holder.onlineStatus.setVisibility(View.INVISIBLE);

                    holder.mImageState.setVisibility(View.INVISIBLE);
                }
                // setCompoundDrawables draws using each drawable's own bounds, so every icon gets
                // explicit 0..50 pixel bounds before being placed above the button text.
                Drawable drawable_alarm = mContext.getResources().getDrawable(R.drawable.ic_device_alarm_normal);
                drawable_alarm.setBounds(0, 0, 50, 50);
                holder.btnAlarm.setCompoundDrawables(null, drawable_alarm, null, null);
                Drawable drawable_remote_play = mContext.getResources().getDrawable(R.drawable.ic_device_remote_play_normal);
                drawable_remote_play.setBounds(0, 0, 50, 50);
                holder.btnRemotePlay.setCompoundDrawables(null, drawable_remote_play, null, null);
                // An mNewestVersionCode of exactly 1 swaps the settings icon for the tip version;
                // any other value uses the normal icon.
                if (mList.get(position).mNewestVersionCode == 1) {
                    Drawable drawable_setting_tip = mContext.getResources().getDrawable(R.drawable.ic_device_setting_tip);
                    drawable_setting_tip.setBounds(0, 0, 50, 50);
                    holder.btnSetting.setCompoundDrawables(null, drawable_setting_tip, null, null);
                } else {
                    Drawable drawable_setting_normal = mContext.getResources().getDrawable(R.drawable.ic_device_setting_normal);
                    drawable_setting_normal.setBounds(0, 0, 50, 50);
                    holder.btnSetting.setCompoundDrawables(null, drawable_setting_normal, null, null);
                }
                // Device types 768 and 769 hide the alarm button; it is made visible again for
                // every other type because holders are reused.
                if (mList.get(position).mDevType == 768 || mList.get(position).mDevType == 769) {
                    holder.btnAlarm.setVisibility(View.GONE);
                } else {
                    holder.btnAlarm.setVisibility(View.VISIBLE);
                }
            } else {
                // The cell right after the last device is the add cell; for example, with three
                // devices, position 3 is the add cell.
                if (mList.size() == position) {
                    holder.addChildDeviceIma.setVisibility(View.VISIBLE);
                    holder.tx_Stance.setVisibility(View.GONE);
                } else {
                    holder.addChildDeviceIma.setVisibility(View.GONE);
                    holder.tx_Stance.setVisibility(View.VISIBLE);
                }
                // Hiding the content layout keeps a recycled device cell from showing stale data
                // behind the add cell or placeholder.
                holder.mContentLayout.setVisibility(View.GONE);
            }
        } else {
            // With an empty list, cell 0 becomes the add cell and cells 1 to 3 show the
            // placeholder.
            if (position == 0) {
                holder.addChildDeviceIma.setVisibility(View.VISIBLE);
                holder.tx_Stance.setVisibility(View.GONE);
            } else {
                holder.addChildDeviceIma.setVisibility(View.GONE);
                holder.tx_Stance.setVisibility(View.VISIBLE);
            }
            holder.mContentLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // The count is fixed at 4 whatever the list size, so at most the first four devices
        // appear.
        return 4;
    }

    @Override
    public long getItemId(int position) {
        // The item id is just the position, so ids follow positions, not devices.
        return position;
    }

    /**
     * The flag tells the caller which control was tapped; the position comes from the view's tag.
     */
    public interface DeviceGridViewOnClickListener {
        void OnClick(View view, int flag);
    }

    /**
     * View lookups run once per inflated cell so that binding only updates state.
     */
    class DeviceGridViewHolder extends RecyclerView.ViewHolder {
        private ImageView mItemImg, mImageState;
        private RadioButton mImageMessage;
        private RadioButton btnSetting, btnRemotePlay, btnAlarm;
        private TextView deviceName, tx_Stance, onlineStatus;
        private ProgressBar loading;
        private ImageView btnAddStationDev;
        private CardView CardView;
        private LinearLayout addChildDeviceIma; // 添加布局文件
        private LinearLayout mContentLayout; // 设备内容布局

        public DeviceGridViewHolder(View itemView) {
            super(itemView);
            mItemImg = itemView.findViewById(R.id.iv_device_list_item_img);
            CardView = itemView.findViewById(R.id.CardView);
            addChildDeviceIma = itemView.findViewById(R.id.ll_add_station_child_device);
            btnAddStationDev = itemView.findViewById(R.id.iv_add_station_device);
            deviceName = itemView.findViewById(R.id.tv_station_device_list_item_name);
            loading = itemView.findViewById(R.id.pb_station_dev_list_item_loading);
            onlineStatus = itemView.findViewById(R.id.tv_station_dev_list_item_online_status);
            btnSetting = itemView.findViewById(R.id.btn_device_setting);
            btnRemotePlay = itemView.findViewById(R.id.btn_device_remote_play);
            btnAlarm = itemView.findViewById(R.id.btn_device_alarm);
            tx_Stance = itemView.findViewById(R.id.tx_Stance);
            mImageState = itemView.findViewById(R.id.image_station_device_round_state);
            mContentLayout = itemView.findViewById(R.id.gridView_item_content_layout);
        }
    }
}
