/*
 * A grid with no spacing, no visible selector and no scrolling that refuses touches until
 * setTouch(true) is called. While it refuses them it consumes nothing, so the parent can pass the
 * touch to other views.
 */
package com.rallaria.linkbell.sdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.GridView;

/** The detection-zone grid laid over the video: no gaps, no scrolling; setTouch(false) lets touches through. */
public class StationGridView extends GridView {
    private boolean mTouch;

    public StationGridView(Context context) {
        super(context);
        setHorizontalSpacing(0);
        setVerticalSpacing(0);
        setStretchMode(STRETCH_COLUMN_WIDTH);
        setSelector(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public void setTouch(boolean touch) {
        mTouch = touch;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With mTouch false, super is never called and false is returned, so the grid and its
        // cells see no events at all.
        return mTouch && super.dispatchTouchEvent(ev);
    }
}
