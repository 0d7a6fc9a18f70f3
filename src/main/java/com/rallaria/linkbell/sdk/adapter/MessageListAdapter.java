/*
 * Renders MsgItemInfo events as rows with an icon, device name, time and a text chosen from the
 * event id. Each row also has a selection box that the caller shows and checks through the item's
 * flags. Click and long-click handlers are attached once in onCreateViewHolder. They find their
 * row through the position stored as the item view's tag on each bind, then forward it to
 * OnItemClickListener. Fields that are null or -1 are skipped, so those views keep what the
 * recycled row showed before.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.MsgItemInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MessageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private List<MsgItemInfo> mMsgList;
    private OnItemClickListener mOnItemClickListener = null;

    public MessageListAdapter(Context context, List<MsgItemInfo> msgItemInfoList) {
        mContext = context;
        mMsgList = msgItemInfoList;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.message_list_item, viewGroup, false);

        // Both handlers read the tag set in onBindViewHolder, so they report the row's most
        // recently bound position.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(view, (int)view.getTag());
                }
            }
        });

        // The long press is consumed only when a listener is set. Otherwise returning false lets
        // the view fall back to its default handling.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemLongClick(view, (int)view.getTag());
                    return true;
                }
                return false;
            }
        });

        return new MsgListItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {

        MsgListItemViewHolder holder = (MsgListItemViewHolder)viewHolder;

        // The tag is set first so the handlers from onCreateViewHolder resolve this row even if a
        // later step skips.
        holder.itemView.setTag(position);

        if (mMsgList.get(position).mImg != null) {
            holder.img.setImageDrawable(mMsgList.get(position).mImg);
        }

        if (mMsgList.get(position).mDevName != null) {
            holder.devName.setText(mMsgList.get(position).mDevName);
        }

        // -1 marks a missing time. Otherwise mTime is read as epoch milliseconds and shown as
        // 24-hour time, such as 09:30:05.
        if (mMsgList.get(position).mTime != -1L) {
            SimpleDateFormat sdf=new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            Date d = new Date(mMsgList.get(position).mTime);
            holder.eventTime.setText(sdf.format(d));
        }

        // getMsg returns null for unknown ids, and the text is then left as it was. The icon still
        // changes: ids 1, 2 and EVENT_RING share the doorbell icon, EVENT_PIR uses
        // icon_pir_message, and every other id gets the launcher icon.
        if (mMsgList.get(position).mEventId != -1) {
            String strMsg = getMsg(mMsgList.get(position).mEventId);
            if (strMsg != null) {
                holder.msg.setText(strMsg);
            }

            if (mMsgList.get(position).mEventId == 2 || mMsgList.get(position).mEventId == 1 || mMsgList.get(position).mEventId == MsgItemInfo.EVENT_RING) {
                holder.img.setImageResource(R.mipmap.icon_doorbell_msg);
            } else if (mMsgList.get(position).mEventId == MsgItemInfo.EVENT_PIR) {
                holder.img.setImageResource(R.mipmap.icon_pir_message);
            } else {
                holder.img.setImageResource(R.mipmap.ic_launcher);
            }
        }

        // mIsSelected picks the checked or unchecked image, and mShowSelectBox decides visibility
        // on its own. Selection therefore persists while the box is hidden.
        if (mMsgList.get(position).mIsSelected) {
            holder.selectBox.setImageResource(R.drawable.btn_pic_select_selected_style);
        } else {
            holder.selectBox.setImageResource(R.drawable.btn_pic_select_style);
        }

        if (mMsgList.get(position).mShowSelectBox) {
            holder.selectBox.setVisibility(View.VISIBLE);
        } else {
            holder.selectBox.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mMsgList == null ? 0 : mMsgList.size();
    }

    /**
     * Ids are row positions, so they identify an item only while the list order is unchanged. They
     * matter only if the host enables stable ids.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * index is the bound position taken from the row view's tag.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int index);

        void onItemLongClick(View view, int index);
    }

    private class MsgListItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView img;
        private TextView devName;
        private TextView eventTime;
        private TextView msg;
        private ImageView arrow;
        private ImageView selectBox;

        MsgListItemViewHolder(View view) {
            super(view);

            img = view.findViewById(R.id.iv_message_list_item_img);
            devName = view.findViewById(R.id.tv_message_list_item_dev_name);
            eventTime = view.findViewById(R.id.tv_message_list_item_msg_time);
            msg = view.findViewById(R.id.tv_message_list_item_msg);
            arrow = view.findViewById(R.id.iv_message_list_item_arrow);
            selectBox = view.findViewById(R.id.iv_message_list_select_box);
        }
    }

    /**
     * Maps ids 1, 2 and EVENT_RING to the ring text and EVENT_PIR to the pir text. Any other id
     * yields null, which the caller treats as "leave text unchanged".
     */
    private String getMsg(int eventId) {

        String msg;

        if (eventId == MsgItemInfo.EVENT_RING) {
            msg =  mContext.getString(R.string.msg_type_ring);
        } else if (eventId == 1) {
            msg =  mContext.getString(R.string.msg_type_ring);
        } else if (eventId == 2) {
            msg =  mContext.getString(R.string.msg_type_ring);
        } else if (eventId == MsgItemInfo.EVENT_PIR) {
            msg =  mContext.getString(R.string.msg_type_pir);
        } else {
            msg = null;
        }

        return msg;
    }
}
