/*
 * Draws a number at the top right of a SeekBar. It shows the value last given to setmProgress, or
 * the bar's own progress while no non-negative value has been set, and each set triggers a redraw.
 */
package com.rallaria.linkbell.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

/** A SeekBar that shows the value being dragged (setmProgress) beside its track. */
public class RingSeekBar extends SeekBar {
    /**
     * -1 means nothing has been set; any negative value makes onDraw fall back to getProgress().
     */
    private int mProgress = -1;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RingSeekBar(Context context) {
        this(context, null);
    }

    public RingSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.rgb(33, 33, 33));
        // 12 scaled pixels, so the label follows the user's font size setting.
        mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        mPaint.setTextAlign(Paint.Align.RIGHT);
    }

    public void setmProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int value = mProgress < 0 ? getProgress() : mProgress;
        // The label is right-aligned 2 px from the right edge. Using the text size as the baseline
        // keeps the digits just inside the top of the view.
        canvas.drawText(String.valueOf(value), getWidth() - 2, mPaint.getTextSize(), mPaint);
    }
}
