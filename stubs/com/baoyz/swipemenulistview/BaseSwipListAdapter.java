/*
 * STAND-IN for SwipeMenuListView's BaseSwipListAdapter (the library is not served by the Maven
 * registry). The list rows here are plain rows: every row may be swiped, as in the library's default.
 */
package com.baoyz.swipemenulistview;

import android.widget.BaseAdapter;

public abstract class BaseSwipListAdapter extends BaseAdapter {

    public boolean getSwipEnableByPosition(int position) {
        return true;
    }
}
