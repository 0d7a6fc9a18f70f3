/*
 * Shows a two-page guide for setting up push notifications. Page 0 shows an image with the first
 * title and content. Page 1 hides the image and shows a row of phone-brand labels with the second
 * title and content. Each page view is inflated fresh when the pager asks for it and is itself the
 * key object the pager tracks. The adapter is the single click listener for every label, and a tap
 * opens AppPushPhoneSetting with a display string under "Phone" and an integer under "PhoneType".
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.activity.AppPushPhoneSetting;

public class AppPushGuideViewPagerAdapter extends PagerAdapter implements View.OnClickListener {
    private Context mContext;

    public AppPushGuideViewPagerAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view is inflated with no parent, so it is only attached when it is added to the
        // container below.
        View centerTipsView = View.inflate(mContext, R.layout.item_app_push_guide_viewpager, null);
        ImageView imageView = centerTipsView.findViewById(R.id.app_push_guide_adapter_iv);
        LinearLayout phoneSettingLayout = centerTipsView.findViewById(R.id.app_push_guide_adapter_ll_phone_setting);
        TextView tx_SamSung = centerTipsView.findViewById(R.id.app_push_guide_adapter_tx_samSung);
        TextView tx_HuaWei = centerTipsView.findViewById(R.id.app_push_guide_adapter_tx_huaWei);
        TextView tx_XiaoMi = centerTipsView.findViewById(R.id.app_push_guide_adapter_tx_XiaoMi);
        TextView tx_Vivo = centerTipsView.findViewById(R.id.app_push_guide_adapter_tx_vivo);
        TextView tx_Oppo = centerTipsView.findViewById(R.id.app_push_guide_adapter_tx_oppo);

        TextView titleView = centerTipsView.findViewById(R.id.app_push_guide_adapter_tx_title);
        TextView tx_Content = centerTipsView.findViewById(R.id.app_push_guide_adapter_tx_content);
        // Any position other than 0 gets the second page; with a count of 2, that is only position
        // 1.
        if(position == 0){
            phoneSettingLayout.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            titleView.setText(mContext.getString(R.string.view_pager_adapter_one_title));
            tx_Content.setText(mContext.getString(R.string.view_pager_adapter_one_content));
        }else {
            phoneSettingLayout.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            titleView.setText(mContext.getString(R.string.view_pager_adapter_two_title));
            tx_Content.setText(mContext.getString(R.string.view_pager_adapter_two_content));
        }
        // The listeners are attached on both pages, but on page 0 the label row is GONE, so only
        // page 1 can fire them.
        tx_SamSung.setOnClickListener(this);
        tx_HuaWei.setOnClickListener(this);
        tx_XiaoMi.setOnClickListener(this);
        tx_Vivo.setOnClickListener(this);
        tx_Oppo.setOnClickListener(this);
        container.addView(centerTipsView);
        return centerTipsView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the inflated view itself as
        // the key.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast holds because the object passed back is the view returned by instantiateItem.
        container.removeView((View) object);
    }

    @Override
    public void onClick(View v) {
        // The adapter dispatches on the clicked view's id; an id matching none of the five labels
        // does nothing.
        if(v.getId() == R.id.app_push_guide_adapter_tx_samSung){
            Intent intent = new Intent(mContext, AppPushPhoneSetting.class);
            intent.putExtra("Phone",mContext.getString(R.string.samsung_phone));
            intent.putExtra("PhoneType",1);
            mContext.startActivity(intent);
        }else if(v.getId() == R.id.app_push_guide_adapter_tx_huaWei){
            Intent intent = new Intent(mContext, AppPushPhoneSetting.class);
            intent.putExtra("Phone",mContext.getString(R.string.HUAWEI_phone));
            intent.putExtra("PhoneType",2);
            mContext.startActivity(intent);
        }else if(v.getId() == R.id.app_push_guide_adapter_tx_XiaoMi){
            Intent intent = new Intent(mContext, AppPushPhoneSetting.class);
            intent.putExtra("Phone",mContext.getString(R.string.XiaoMi_phone));
            intent.putExtra("PhoneType",3);
            mContext.startActivity(intent);
        }else if(v.getId() == R.id.app_push_guide_adapter_tx_vivo){
            Intent intent = new Intent(mContext, AppPushPhoneSetting.class);
            intent.putExtra("Phone",mContext.getString(R.string.VIVO_phone));
            // PhoneType numbers do not follow label order: this label sends 5 and the next sends
            // 4, so keep each value tied to its label when editing.
            intent.putExtra("PhoneType",5);
            mContext.startActivity(intent);
        }else if(v.getId() == R.id.app_push_guide_adapter_tx_oppo){
            Intent intent = new Intent(mContext, AppPushPhoneSetting.class);
            intent.putExtra("Phone",mContext.getString(R.string.OPPO_phone));
            intent.putExtra("PhoneType",4);
            mContext.startActivity(intent);
        }
    }
}
