/*
 * Binds a list of ESGetMessageParam.MsgListBean event records into cards. Each card shows a
 * day/month header, a thumbnail, a time-stamped event line and an optional delete checkbox. The
 * constructor picks a fallback thumbnail from LinkBellSdkConfig.OEM_VENDOR once. onBindViewHolder
 * reuses that image both as Glide's error image and as the image shown when an item has no URL.
 * Each card reports taps through ItemClickCallBack with one of the ONCLICK_ID_* codes and long
 * presses through ItemLongClickListener, so the host must register those receivers for taps to do
 * anything. The datas list is shared with the caller, and getItemCount reads its size directly.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.rallaria.easycamsdk.ESGetMessageParam;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.widget.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DeviceMessageAdapter extends RecyclerView.Adapter<DeviceMessageAdapter.ViewHolder> {

    /**
     * These codes are both the id passed to ItemClickCallBack and the values bound from
     * getMsgDeleteState(). 1 shows an unselected delete box, 2 shows a selected one and 0 hides
     * it. 3 is only ever sent as a click id.
     */
    public static final int ONCLICK_ID_DELETE_MESSAGE = 1;//删除消息
    public static final int ONCLICK_ID_DELETE_CARDVIEW = 2;//删除卡片
    public static final int ONCLICK_ID_PREVIEW = 3;//点击预览文字框

    /**
     * Public and held by reference, so the caller can edit it and then notify the adapter. It must
     * not be null, because getItemCount and onBindViewHolder dereference it without a check.
     */
    public ArrayList<ESGetMessageParam.MsgListBean> datas = null;
    private Context mContext;
    private String mDevName;
    private ItemClickCallBack clickCallBack;
    /**
     * Placeholder thumbnail resolved once in the constructor. It is used as Glide's error image
     * and as the image for items without a thumbnail URL.
     */
    private Drawable mDrawable = null;
    private ItemLongClickListener longClickListener;

    /**
     * Stores the list, the context and the device name, which is inserted into every message line.
     * It then resolves mDrawable by comparing OEM_VENDOR against each vendor constant in turn,
     * falling back to default_thumbnail when none match.
     */
    public DeviceMessageAdapter(ArrayList<ESGetMessageParam.MsgListBean> datas,Context context,String name) {
        Log.e("jsmith","onCreate DeviceMessageAdapter ");
        this.datas = datas;
        this.mContext = context;
        this.mDevName = name;
        if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) { //ylt
            mDrawable = mContext.getDrawable(R.drawable.default_thumbnail_ylt);
        }else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ANGOO)) { //angoo
            mDrawable = mContext.getDrawable(R.drawable.default_thumbnail_angoo);
        }else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_PUREBELL)) { //purebell
            mDrawable = mContext.getDrawable(R.drawable.default_thumbnail_purebell);
        }else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NVDP)) { //nvdp
            mDrawable = mContext.getDrawable(R.drawable.default_thumbnail_nvdp);
        }else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_KODAK)) { //kodak
            mDrawable = mContext.getDrawable(R.drawable.default_thumbnail_kodak);
        }else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_BESTHOME)){
            mDrawable = mContext.getDrawable(R.drawable.default_thumbnail_besthome);
        }else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ACEVIEWER)){
            mDrawable = mContext.getDrawable(R.drawable.default_thumbnail_ace_viewer);
        }else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ASTA_EYE)){
            mDrawable = mContext.getDrawable(R.drawable.asta_eye_thumbnail);
        }else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_PHILIPS_BELL)){
            mDrawable = mContext.getDrawable(R.drawable.philips_bell_thumbnail);
        } else {
            mDrawable = mContext.getDrawable(R.drawable.default_thumbnail);
        }
    }

    /**
     * The receiver gets every short tap on a card, its delete box and its link text. Until one is
     * set, those taps do nothing.
     */
    public void setClickCallBack(ItemClickCallBack clickCallBack){
        this.clickCallBack = clickCallBack;
    }

    /**
     * Long presses are consumed even when no listener is set, because onLongClick always returns
     * true.
     */
    public void setLongClickCallBack(ItemLongClickListener longClickCallBack){
        this.longClickListener = longClickCallBack;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recyclerview_station_message_item_layout,viewGroup,false);

        return new ViewHolder(view);
    }

    /**
     * Fills one card in order: date header, delete-box state, thumbnail, event title and text,
     * then the three listeners, which capture the position given here.
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, @SuppressLint("RecyclerView") final int position) {
        // The header appears only when the item has a date and isShowMsgTime is set. Otherwise
        // both header views are cleared so a recycled card does not keep another item's date.
        if(!TextUtils.isEmpty(datas.get(position).getMsgDate()) && datas.get(position).isShowMsgTime){
            // The date is split on "/"; the third part is shown as the day and the second as the
            // month. A value with fewer than three parts throws ArrayIndexOutOfBoundsException
            // here.
            String []data = datas.get(position).getMsgDate().split("/");
            viewHolder.mTimeTitleDay.setText(data[2]);
            // 去掉月份前导零
            String month = data[1].startsWith("0") ? data[1].substring(1) : data[1];
            // When the localized msg_time string is exactly "Mon", the month number maps to an
            // English abbreviation; for example "04" is trimmed to "4" and shows "Apr". A month
            // outside 1 to 12 leaves the month view untouched.
            if (mContext.getString(R.string.msg_time).equals("Mon") && !TextUtils.isEmpty(month)) {
                switch (month) {
                    case "1":
                        viewHolder.mTimeTitleMonth.setText("Jan");
                        break;
                    case "2":
                        viewHolder.mTimeTitleMonth.setText("Feb");
                        break;
                    case "3":
                        viewHolder.mTimeTitleMonth.setText("Mar");
                        break;
                    case "4":
                        viewHolder.mTimeTitleMonth.setText("Apr");
                        break;
                    case "5":
                        viewHolder.mTimeTitleMonth.setText("May");
                        break;
                    case "6":
                        viewHolder.mTimeTitleMonth.setText("Jun");
                        break;
                    case "7":
                        viewHolder.mTimeTitleMonth.setText("Jul");
                        break;
                    case "8":
                        viewHolder.mTimeTitleMonth.setText("Aug");
                        break;
                    case "9":
                        viewHolder.mTimeTitleMonth.setText("Sep");
                        break;
                    case "10":
                        viewHolder.mTimeTitleMonth.setText("Oct");
                        break;
                    case "11":
                        viewHolder.mTimeTitleMonth.setText("Nov");
                        break;
                    case "12":
                        viewHolder.mTimeTitleMonth.setText("Dec");
                        break;
                }
            } else {
                // In other locales the number is followed by the msg_time text, e.g. "4" plus that
                // locale's suffix.
                viewHolder.mTimeTitleMonth.setText(month + mContext.getString(R.string.msg_time));
            }
        }else {
            viewHolder.mTimeTitleDay.setText("");
            viewHolder.mTimeTitleMonth.setText("");

        }

        // Values other than 0, 1 and 2 match no case, so the box keeps whatever visibility and
        // image the recycled view had.
        switch (datas.get(position).getMsgDeleteState()){
            case ONCLICK_ID_DELETE_MESSAGE://显示未选中的对应删除按钮
                viewHolder.mImageChooseDelete.setVisibility(View.VISIBLE);
                viewHolder.mImageChooseDelete.setImageResource(R.drawable.ic_pic_unselect);
                break;
            case ONCLICK_ID_DELETE_CARDVIEW://显示已经选中对应删除按钮
                viewHolder.mImageChooseDelete.setVisibility(View.VISIBLE);
                viewHolder.mImageChooseDelete.setImageResource(R.drawable.ic_pic_selected);
                break;
            case 0://不显示对应的删除按钮
                viewHolder.mImageChooseDelete.setVisibility(View.GONE);
                break;
        }

        // A remote thumbnail loads with mDrawable as its error fallback. Without a URL, the
        // placeholder itself goes through Glide, so it replaces any pending load left on the
        // recycled ImageView.
        if(!TextUtils.isEmpty(datas.get(position).getmThumbailUrl())){ //如果 图片URL不为空
            Glide.with(mContext)
                    .load(datas.get(position).getmThumbailUrl()) //加载网络
                    .error(mDrawable)
                    .into(viewHolder.mStationMessageImage);

        }else{//显示默认图片
            if(mDrawable != null){
                Glide.with(mContext).load(mDrawable).into(viewHolder.mStationMessageImage);
            }
        }
        // Renders only the time of day in 24-hour form, such as 14:05:09, for the dateStr prefix
        // of the message line.
        SimpleDateFormat sdf=new SimpleDateFormat("HH:mm:ss");
        String dateStr = sdf.format(datas.get(position).getMsgTime());

        // msgId 1 gets the doorbell_setting_pir title and msgId 0 the ring title. Both build
        // "HH:mm:ss | <message with device name><click-to-view text>". Any other id leaves the
        // title and text from the previous binding.
        if(datas.get(position).getMsgId() == 1){
            viewHolder.mTxMessageTitle.setText(mContext.getString(R.string.doorbell_setting_pir));
            String msg_item = String.format(Locale.getDefault(), mContext.getString(R.string.msg_content), mDevName);
            msg_item = msg_item + mContext.getString(R.string.msg_click_to_view);
            setTextOnclick(viewHolder, position, dateStr + " | " + msg_item);
        } else if(datas.get(position).getMsgId() == 0){
            viewHolder.mTxMessageTitle.setText(mContext.getString(R.string.msg_type_ring));
            String msg_item = String.format(Locale.getDefault(), mContext.getString(R.string.station_message_type_doorbell), mDevName);
            msg_item = msg_item + mContext.getString(R.string.msg_click_to_view);
            setTextOnclick(viewHolder, position, dateStr+" | "+msg_item);
        }

        // These listeners report the position captured when this card was bound.
        viewHolder.mCardView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(longClickListener != null){
                    longClickListener.onItemLongClick(position);
                }
                return true;
            }
        });

        // Tapping the delete box sends ONCLICK_ID_DELETE_MESSAGE with the box view itself.
        viewHolder.mImageChooseDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(clickCallBack != null){
                    clickCallBack.onItemClick(position, ONCLICK_ID_DELETE_MESSAGE, view);
                }
            }
        });

        // Tapping the card sends ONCLICK_ID_DELETE_CARDVIEW but passes the thumbnail view, not the
        // card, so the receiver gets the image view to work with.
        viewHolder.mCardView.setOnClickListener(new View.OnClickListener() {//点击卡片预览或选择是否删除
            @Override
            public void onClick(View view) {
                if(clickCallBack != null){
                    clickCallBack.onItemClick(position, ONCLICK_ID_DELETE_CARDVIEW, viewHolder.mStationMessageImage);
                }
            }
        });
    }
    /**
     * Turns the trailing msg_click_to_view text into a coloured link. It finds the last occurrence
     * of that string and spans from there to the end. Both callers append that string last, so it
     * is found; if it were absent, lastIndexOf would return -1 and setSpan would throw.
     */
    private void setTextOnclick(ViewHolder viewHolder, int position, String str){
        SpannableStringBuilder spannableString = new SpannableStringBuilder(str);

        int start = str.lastIndexOf(mContext.getString(R.string.msg_click_to_view));
        // The link reports ONCLICK_ID_PREVIEW with the message TextView as the view.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if(clickCallBack != null){
                    clickCallBack.onItemClick(position, ONCLICK_ID_PREVIEW, widget);
                }
            }
        };
        spannableString.setSpan(clickableSpan,start,str.length(),Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        viewHolder.mMessageContext.setText(spannableString);
        spannableString.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.CircleProgressView_Progress_Color)),start,str.length(),Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // LinkMovementMethod is what routes touches on the TextView to the ClickableSpan; without
        // it the link text would not respond.
        viewHolder.mMessageContext.setMovementMethod(LinkMovementMethod.getInstance());
        viewHolder.mMessageContext.setText(spannableString);

    }

    /**
     * The base implementation ignores payloads and calls the two-argument onBindViewHolder, so
     * every update rebinds the whole card.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    /**
     * Caches the card's child views so each bind avoids repeated findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        public TextView mTimeTitleDay;//时间标题
        public TextView mTimeTitleMonth;//时间标题
        private CardView mCardView;
        private RoundedImageView mStationMessageImage;//对应的图片
        public TextView mTxMessageTitle;//事件类型
        private TextView mMessageContext;//图片内容
        private ImageView mImageChooseDelete;//是否已经选择删除
        private LinearLayout mParentLayout;
        public ViewHolder(View view) {
            super(view);
            mTimeTitleDay = view.findViewById(R.id.time_title_day);
            mTimeTitleMonth = view.findViewById(R.id.time_title_month);
            mStationMessageImage = view.findViewById(R.id.station_message_imageView);
            mTxMessageTitle = view.findViewById(R.id.tx_station_message_adapter_context_title);
            mMessageContext = view.findViewById(R.id.tx_station_message_adapter_context);
            mImageChooseDelete = view.findViewById(R.id.iv_station_message_choose_delete);
            mParentLayout = view.findViewById(R.id.ll_station_message_adapter_parent_layout);
            mCardView = view.findViewById(R.id.CardView_station_message_adapter_layout);
        }
    }

    /**
     * id is one of the ONCLICK_ID_* codes, and view depends on it: the delete box, the thumbnail,
     * or the message TextView.
     */
    public interface ItemClickCallBack{
        void onItemClick(int pos, int id, View view);
    }

    public interface  ItemLongClickListener{
        void onItemLongClick(int pos);
    }

}
