package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.rallaria.linkbell.sdk.R;

import java.util.HashMap;

/** The 32 x 18 cells of the detection-zone grid; a cell whose position is a key of the map is drawn as selected. */
public class VthreeGridViewAdapter extends BaseAdapter {
    private static final int COLUMNS = 32;
    private static final int ROWS = 18;
    private final Context mContext;
    private final HashMap<Integer, Boolean> mSelected;

    public VthreeGridViewAdapter(Context context, HashMap<Integer, Boolean> selectedPositions) {
        mContext = context;
        mSelected = selectedPositions;
    }

    @Override
    public int getCount() {
        return COLUMNS * ROWS;
    }

    @Override
    public Object getItem(int position) {
        return mSelected.containsKey(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView != null ? convertView : new View(mContext);
        // 18 rows fill the grid's height, so the grid lies exactly over the video.
        int height = Math.max(1, parent.getHeight() / ROWS);
        cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        cell.setBackgroundResource(mSelected.containsKey(position) ? R.drawable.zone_cell_selected : R.drawable.zone_cell_normal);
        return cell;
    }
}
