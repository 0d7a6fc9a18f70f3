/*
 * Shows a flat list of photo entries in a RecyclerView, where each entry is either a date header
 * or a media thumbnail depending on whether the item has a photoUri. onCreateViewHolder inflates
 * the matching layout and, for thumbnails only, attaches click, long-click and play-button
 * handlers once per view. onBindViewHolder stores the current position as the tag on the cell and
 * on its play button, and those handlers read the tag back to find the touched entry. Callers
 * install the two listener interfaces through the setters; while a listener is unset, the matching
 * taps do nothing.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.PhotoItemInfo;
import com.rallaria.linkbell.sdk.widget.RoundedImageView;

import java.util.List;
import java.util.Locale;

public class PhotoListRecylerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private List<PhotoItemInfo> mPhotoList;
    private OnItemClickListener mOnItemClickListener;
    private OnPlayButtonClickListener mOnPlayButtonClickListener;
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder;
     * thumbnails are 0 and date headers are 1.
     */
    private final int VIEW_TYPE_IMAGE = 0;
    private final int VIEW_TYPE_DATE = 1;
    public static boolean test = false;

    public PhotoListRecylerAdapter(Context context, List<PhotoItemInfo> photoLists) {
        this.mContext = context;
        this.mPhotoList = photoLists;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public void setOnPlayButtonClickListener(OnPlayButtonClickListener listener) {
        this.mOnPlayButtonClickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Only a null photoUri marks a date header, so an item with any non-null value, even an
        // empty string, is laid out as a thumbnail.
        if (mPhotoList.get(position).photoUri == null)
            return VIEW_TYPE_DATE;
        else
            return VIEW_TYPE_IMAGE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_DATE){
            // Date rows get no listeners, so tapping a header reaches neither callback.
            View view = LayoutInflater.from(mContext).inflate(R.layout.photo_list_date_item, parent, false);
            return new DateViewHolder(view);
        }

        View view = LayoutInflater.from(mContext).inflate(R.layout.photo_list_grid_item, parent, false);
        final ImageViewHolder imageViewHolder = new ImageViewHolder(view);
        // The listener is attached once when the view is created, but it reads the position from
        // the tag, so a recycled cell reports the position it is currently bound to.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    // The view handed to the callback is the thumbnail image inside the cell, not
                    // the whole cell.
                    mOnItemClickListener.onItemClick(imageViewHolder.imageView, (Integer) view.getTag());
                }
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mOnItemClickListener != null) {
                    // The long press is consumed only when a listener exists; returning false
                    // otherwise leaves the event to the default handling.
                    mOnItemClickListener.onItemLongClick(imageViewHolder.imageView, (Integer) view.getTag());
                    return true;
                }
                return false;
            }
        });

        view.findViewById(R.id.btn_video_list_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnPlayButtonClickListener != null) {
                    // The play button has its own position tag, and the URI passed on is the
                    // entry's photoUri, looked up when the tap happens.
                    mOnPlayButtonClickListener.onPlayButtonClick((Integer) view.getTag(), mPhotoList.get((Integer) view.getTag()).photoUri);
                }
            }
        });

        view.findViewById(R.id.btn_video_list_play).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mOnPlayButtonClickListener != null) {
                    mOnPlayButtonClickListener.onPlayButtonLongClick((Integer) view.getTag());
                }
                // Unlike the cell's long-click, a long press on the play button is always
                // consumed, even with no listener set.
                return true;
            }
        });

        return imageViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if(holder instanceof DateViewHolder){
            DateViewHolder dateViewHolder = (DateViewHolder) holder;
            // The header is plain year-month-day with no zero padding, so month 5 and day 7 print
            // as 5 and 7 rather than 05 and 07.
            dateViewHolder.date.setText(String.format(Locale.getDefault(), "%d-%d-%d",
                mPhotoList.get(position).photoTimeYear,
                mPhotoList.get(position).photoTimeMon,
                mPhotoList.get(position).photoTimeDay));
        }else if(holder instanceof ImageViewHolder){
            ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
            // Tags are rewritten on every bind because holders are recycled across positions and
            // the click handlers depend on them.
            imageViewHolder.itemView.setTag(position);
            imageViewHolder.playButton.setTag(position);
            // The placeholder is set first so a recycled cell does not show the previous entry's
            // picture while Glide loads the new one.
            imageViewHolder.imageView.setImageResource(R.drawable.photo_list_default_img);
            // Hidden by default, so a selectStatus other than 0, 1 or 2 leaves the box hidden.
            imageViewHolder.selectBox.setVisibility(View.GONE);
            // media type 1 is a video
            if (mPhotoList.get(position).mediaType == 1) {
                imageViewHolder.playButton.setVisibility(View.VISIBLE);
            } else {
                imageViewHolder.playButton.setVisibility(View.GONE);
            }

            // select status: 0 hidden, 1 unselected, 2 selected
            if (mPhotoList.get(position).selectStatus == 0) {
                imageViewHolder.selectBox.setVisibility(View.GONE);
            } else if (mPhotoList.get(position).selectStatus == 1) {
                imageViewHolder.selectBox.setImageResource(R.drawable.ic_pic_unselect);
                imageViewHolder.selectBox.setVisibility(View.VISIBLE);
            } else if (mPhotoList.get(position).selectStatus == 2) {
                imageViewHolder.selectBox.setImageResource(R.drawable.ic_pic_selected);
                imageViewHolder.selectBox.setVisibility(View.VISIBLE);
            }
            // The picture is loaded from QphotoUri, a different field from the photoUri used for
            // the view type and the play callback.
            Glide.with(mContext).load(mPhotoList.get(position).QphotoUri).into(imageViewHolder.imageView);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items; the other methods index the list directly.
        return mPhotoList == null ? 0 : mPhotoList.size();
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {
        private RoundedImageView imageView;
        private Button playButton;
        private ImageView selectBox;
        private ProgressBar progressBar;

        ImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            playButton = itemView.findViewById(R.id.btn_video_list_play);
            selectBox = itemView.findViewById(R.id.iv_photolist_select_box);
            progressBar = itemView.findViewById(R.id.progress);
        }
    }

    class DateViewHolder extends RecyclerView.ViewHolder {
        private TextView date;

        DateViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.tv_photo_list_date);
        }
    }

    /**
     * Both callbacks get the cell's thumbnail image view and the position taken from the cell's
     * tag.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * A tap also passes the entry's photoUri; a long press passes only the position.
     */
    public interface OnPlayButtonClickListener {
        void onPlayButtonClick(int position, String uri);

        void onPlayButtonLongClick(int position);
    }
}
