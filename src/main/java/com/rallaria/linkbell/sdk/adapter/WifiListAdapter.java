/*
 * Binds scanned networks to the rows of the add-device Wi-Fi dialog, one row per MyWifiInfo. Each
 * row shows the SSID and the level with " dBm" appended. The list is held by reference, so changes
 * to it show after the owner notifies the adapter.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.MyWifiInfo;

import java.util.ArrayList;

/** The scanned Wi-Fi networks of the add-device Wi-Fi list dialog: SSID and signal level. */
public class WifiListAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<MyWifiInfo> mList;

    public WifiListAdapter(Context context, ArrayList<MyWifiInfo> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are shown and getItem and getView are not asked
        // for any position.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a layout is inflated only when no view is passed in. Both texts are
        // set on every call, so a reused row never keeps the previous network's values.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.wifi_list_item, parent, false);
        }
        MyWifiInfo info = mList.get(position);
        ((TextView) convertView.findViewById(R.id.tv_wifi_list_item_ssid)).setText(info.getWifiSSID());
        ((TextView) convertView.findViewById(R.id.tv_wifi_list_item_level)).setText(info.getWifiValue() + " dBm");
        return convertView;
    }
}
