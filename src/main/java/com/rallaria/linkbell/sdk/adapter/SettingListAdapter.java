/*
 * Backs a swipe-menu list of settings rows, each with an optional icon, a name, an optional value,
 * a right arrow that depends on the type, and an optional tip marker. getView inflates a row the
 * first time, stores its child views in a holder set as the view's tag, and reuses both when the
 * list hands back a recycled view. When the ring flag is set, newly inflated rows get a background
 * chosen by position: one shape for a single row, and others for the top, bottom and middle rows.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.BaseSwipListAdapter;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.SettingItemInfo;

import java.util.List;

public class SettingListAdapter extends BaseSwipListAdapter {
    private Context mContext;
    private List<SettingItemInfo> mSettingList;
    /**
     * When false, rows keep the background defined in the row layout.
     */
    private boolean mIsShowRing;

    /**
     * Caches the row's child views so a recycled row skips the findViewById lookups.
     */
    private class DoorbellSettingListItemHolder {
        public ImageView icon;
        public TextView setting;
        public TextView value;
        public ImageView rightArrow;
        public ImageView tip;
    }

    public SettingListAdapter(Context context, List<SettingItemInfo> settingList, boolean isShowRing) {
        this.mContext = context;
        this.mSettingList = settingList;
        this.mIsShowRing = isShowRing;
    }

    @Override
    public int getCount() {
        return mSettingList.size();
    }

    @Override
    public Object getItem(int position) {
        return mSettingList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id comes from the item's id field, not from its position.
        return mSettingList.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DoorbellSettingListItemHolder holder;
        View view;
        if (null == convertView) {
            holder = new DoorbellSettingListItemHolder();
            // With a null parent, the root layout_ attributes in the row XML are not applied
            // against the list.
            view = LayoutInflater.from(mContext).inflate(R.layout.setting_list_item, null);
            holder.icon = view.findViewById(R.id.iv_doorbell_setting_item_icon);
            holder.setting = view.findViewById(R.id.tv_doorbell_setting_item_name);
            holder.value = view.findViewById(R.id.tv_doorbell_setting_item_value);
            holder.rightArrow = view.findViewById(R.id.iv_doorbell_setting_right_arrow);
            holder.tip = view.findViewById(R.id.iv_doorbell_setting_tip);
            view.setTag(holder);
            // The background is set only when a row is first inflated; a recycled view keeps the
            // background chosen for the position it was created at.
            if (mIsShowRing) {
                // With four items, position 0 gets the top background, 3 the bottom one and 1 and
                // 2 the middle one; a single item gets the fully rounded shape.
                if (getCount() == 1) {
                    view.setBackgroundResource(R.drawable.list_view_round_shape);
                } else if (getCount() > 1) {
                    if (position == 0) {
                        view.setBackgroundResource(R.drawable.list_view_top_round_selector);
                    } else if (position == getCount() - 1) {
                        view.setBackgroundResource(R.drawable.list_view_bottom_round_shape);
                    } else {
                        view.setBackgroundResource(R.drawable.list_view_no_round_shape);
                    }
                }
            }
        } else {
            view = convertView;
            holder = (DoorbellSettingListItemHolder) convertView.getTag();
        }

        // A null iconRes hides the icon and frees its space with GONE.
        if (null != mSettingList.get(position).iconRes) {
            holder.icon.setImageDrawable(mSettingList.get(position).iconRes);
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        if (null != mSettingList.get(position).settingName) {
            holder.setting.setText(mSettingList.get(position).settingName);
        }
        if (null != mSettingList.get(position).value) {
            holder.value.setText(mSettingList.get(position).value);
            holder.value.setVisibility(View.VISIBLE);
        } else {
            holder.value.setVisibility(View.GONE);
        }
        // Type 0 shows the arrow and type 1 hides it with INVISIBLE, which keeps its space; any
        // other type leaves the arrow as it was.
        if (mSettingList.get(position).type == 0) {
            holder.rightArrow.setVisibility(View.VISIBLE);
        } else if (mSettingList.get(position).type == 1) {
            holder.rightArrow.setVisibility(View.INVISIBLE);
        }
        // showTip decides the tip marker on every call, so recycled rows never keep an old marker.
        if (mSettingList.get(position).showTip) {
            holder.tip.setVisibility(View.VISIBLE);
        } else {
            holder.tip.setVisibility(View.GONE);
        }

        return view;
    }

}
