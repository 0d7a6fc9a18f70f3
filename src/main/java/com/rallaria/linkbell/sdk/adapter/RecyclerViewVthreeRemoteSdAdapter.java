/*
 * Lists recorded videos by parsing each file name into an event-type label and icon plus an
 * HH:MM:SS time, and shows a thumbnail from a URL or a vendor-specific default picture. The
 * default drawable is picked once in the constructor from the configured OEM vendor and serves
 * Glide both as the error image and as the image when there is no URL. A playing item gets
 * highlight colours, a scale animation and visible playing indicators; for other items all of
 * these are undone, because holders are recycled. Row taps go to OnItemClickListener with the
 * position and ID_ITEM_ONCLICK.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.RemoteVideoListItemInfo;
import com.rallaria.linkbell.sdk.widget.RoundedImageView;

import java.util.List;

public class RecyclerViewVthreeRemoteSdAdapter extends RecyclerView.Adapter<RecyclerViewVthreeRemoteSdAdapter.MyViewHolder> {

    private Context context;
    private List<RemoteVideoListItemInfo> mVideoList;
    /**
     * A single Animation loaded once and started on the title and icon of whichever rows are
     * playing.
     */
    private Animation animation;
    private OnItemClickListener mOnItemClickListener;

    /**
     * The item id passed to onItemClick for a row tap, and the only id this adapter sends.
     */
    public static final int ID_ITEM_ONCLICK = 1;
    private Drawable mDrawable = null;

    public RecyclerViewVthreeRemoteSdAdapter(Context context, List<RemoteVideoListItemInfo> mVideoList) {
        this.context = context;
        this.mVideoList = mVideoList;
        animation = AnimationUtils.loadAnimation(context, R.anim.item_scale_big);

        // The vendor is compared once at construction; a vendor not in this chain gets the generic
        // default thumbnail.
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
            mDrawable = this.context.getDrawable(R.drawable.default_thumbnail_ylt);
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ANGOO)) {
            mDrawable = this.context.getDrawable(R.drawable.default_thumbnail_angoo);
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_PUREBELL)) {
            mDrawable = this.context.getDrawable(R.drawable.default_thumbnail_purebell);
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NVDP)) {
            mDrawable = this.context.getDrawable(R.drawable.default_thumbnail_nvdp);
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_KODAK)) {
            mDrawable = this.context.getDrawable(R.drawable.default_thumbnail_kodak);
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_BESTHOME)) {
            mDrawable = this.context.getDrawable(R.drawable.default_thumbnail_besthome);
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ACEVIEWER)) {
            mDrawable = this.context.getDrawable(R.drawable.default_thumbnail_ace_viewer);
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ASTA_EYE)) {
            mDrawable = this.context.getDrawable(R.drawable.asta_eye_thumbnail);
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_PHILIPS_BELL)) {
            mDrawable = this.context.getDrawable(R.drawable.philips_bell_thumbnail);
        } else {
            mDrawable = this.context.getDrawable(R.drawable.default_thumbnail);
        }
    }

    public void setmOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_recyclerview_vthree_remote_layout, viewGroup, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder myViewHolder, final int position) {
        // Video name is "<type>_<x>_<HHMMSS...>" or, for old recordings, "<x>_<HHMMSS...>"
        String videoName = mVideoList.get(position).mVideoName;
        String hour = "";
        String min = "";
        String second = "";

        // Three parts mean a typed name and two mean an old one; for example "ring_a_143005"
        // splits to ring, a and 143005, giving the doorbell label and the time 14:30:05.
        String[] arrays = videoName.split("_");
        if (arrays.length == 3) {
            // The prefix picks the label and icon: motion gives the PIR type, remove gives alarm,
            // ring gives doorbell, and any other prefix gives unknown.
            switch (arrays[0]) {
                case "motion":
                    myViewHolder.mTxPlayBackType.setText(context.getString(R.string.vThree_playback_type_pir));
                    myViewHolder.mHumanImage.setImageResource(R.drawable.human_run_ic);
                    break;
                case "remove":
                    myViewHolder.mTxPlayBackType.setText(context.getString(R.string.vThree_playback_type_alarm));
                    myViewHolder.mHumanImage.setImageResource(R.drawable.alarm_vthree_remote_sd_icon);
                    break;
                case "ring":
                    myViewHolder.mTxPlayBackType.setText(context.getString(R.string.vThree_playback_type_doorbell));
                    myViewHolder.mHumanImage.setImageResource(R.drawable.doorbell_vthree_remote_sd_icon);
                    break;
                default:
                    myViewHolder.mTxPlayBackType.setText(context.getString(R.string.vThree_playback_type_unknown));
                    myViewHolder.mHumanImage.setImageResource(R.drawable.unknow_vthree_remote_sd_icon);
                    break;
            }

            // Only the first six characters of the last part are read, so that part needs at least
            // six characters or substring throws StringIndexOutOfBoundsException.
            String time = arrays[2].substring(0, 6);
            hour = time.substring(0, 2);
            min = time.substring(2, 4);
            second = time.substring(4, 6);
        } else {
            // Two-part names take the time from the second part; with any other part count the
            // fields stay empty and the time shows as "::". In both cases the row gets the
            // old-recording label.
            if (arrays.length == 2) {
                String time = arrays[1].substring(0, 6);
                hour = time.substring(0, 2);
                min = time.substring(2, 4);
                second = time.substring(4, 6);
            }
            myViewHolder.mTxPlayBackType.setText(context.getString(R.string.vThree_playback_type_old));
            myViewHolder.mHumanImage.setImageResource(R.drawable.alarm_vthree_remote_sd_icon);
        }
        // For example hour "09", min "05" and second "00" give "09:05:00".
        myViewHolder.mTxPlayBackTime.setText(hour + ":" + min + ":" + second);
        // A non-empty URL is loaded remotely, with mDrawable if that load fails; a null or empty
        // URL loads the default picture directly.
        if (!TextUtils.isEmpty(mVideoList.get(position).getmBitMapUrl())) {
            Glide.with(context).load(mVideoList.get(position).getmBitMapUrl()).error(mDrawable).into(myViewHolder.mRoundedImageView);
        } else if (mDrawable != null) {
            Glide.with(context).load(mDrawable).into(myViewHolder.mRoundedImageView);
        }

        // This whole block runs on every bind: the else branch clears the animations, colours and
        // indicators a recycled holder may still carry from a playing item.
        if (mVideoList.get(position).isPlaying()) {
            myViewHolder.mTxPlayBackTime.setTextColor(context.getResources().getColor(R.color.add_device_step1_not_blinking_title_color));
            myViewHolder.mTxPlayBackType.setTextColor(context.getResources().getColor(R.color.add_device_step1_not_blinking_title_color));
            myViewHolder.mLayoutTitle.startAnimation(animation);
            myViewHolder.mHumanImage.startAnimation(animation);
            myViewHolder.mVideoImage.setVisibility(View.VISIBLE);
            myViewHolder.mLLCanvas.setVisibility(View.VISIBLE);
        } else {
            myViewHolder.mLayoutTitle.clearAnimation();
            myViewHolder.mTxPlayBackTime.setTextColor(context.getResources().getColor(R.color.default_light_back));
            myViewHolder.mTxPlayBackType.setTextColor(context.getResources().getColor(R.color.default_light_back));
            myViewHolder.mHumanImage.clearAnimation();
            myViewHolder.mVideoImage.setVisibility(View.GONE);
            myViewHolder.mLLCanvas.setVisibility(View.GONE);
        }

        // A new listener is set on each bind and captures this bind's position, so a tap reports
        // the entry currently shown.
        myViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(position, ID_ITEM_ONCLICK);
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        // There is no null check here, so the list passed to the constructor must not be null.
        return mVideoList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        private RoundedImageView mRoundedImageView;
        private TextView mTxPlayBackTime;
        private TextView mTxPlayBackType;
        private ImageView mHumanImage;
        private ImageView mVideoImage;
        private LinearLayout mLLCanvas;
        private LinearLayout mLayoutTitle;

        public MyViewHolder(View itemView) {
            super(itemView);

            mRoundedImageView = itemView.findViewById(R.id.RoundedImageView_remote_sd);
            mTxPlayBackTime = itemView.findViewById(R.id.tx_playBack_time);
            mVideoImage = itemView.findViewById(R.id.iv_playing_video_image);
            mHumanImage = itemView.findViewById(R.id.iv_human_run);
            mLLCanvas = itemView.findViewById(R.id.ll_canvas);
            mTxPlayBackType = itemView.findViewById(R.id.tx_playBack_type);
            mLayoutTitle = itemView.findViewById(R.id.ll_playBack_title_layout);
        }
    }

    public interface OnItemClickListener {
        /**
         * For row taps, itemId is always ID_ITEM_ONCLICK.
         */
        void onItemClick(int position, int itemId);
    }

}
