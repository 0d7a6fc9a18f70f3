/*
 * Draws a rounded track, green when on and grey when off, with a white knob at the matching end.
 * The state changes through setOpened or a click, and both redraw. performClick flips mOpened
 * before the base class runs the click listener.
 */
package com.rallaria.linkbell.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch drawn as a track and a knob. A tap turns it over before the click listener
 * runs, so the listener reads the new state with isOpened().
 */
public class SwitchView extends View {
    private boolean mOpened;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets a tap reach performClick even if no listener has been set.
        setClickable(true);
    }

    public boolean isOpened() {
        return mOpened;
    }

    public void setOpened(boolean opened) {
        mOpened = opened;
        invalidate();
    }

    @Override
    public boolean performClick() {
        mOpened = !mOpened;
        invalidate();
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        // 52 x 30 dp by default. resolveSize lets an EXACTLY spec replace this size and an AT_MOST
        // spec cap it.
        setMeasuredDimension(resolveSize((int) (52 * d), widthMeasureSpec), resolveSize((int) (30 * d), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A radius of half the height rounds the track's ends. The knob is centred r from the left
        // or right edge, and its radius is 3 px less than the track's half height.
        float w = getWidth(), h = getHeight(), r = h / 2;
        mPaint.setColor(mOpened ? Color.rgb(42, 165, 21) : Color.rgb(190, 190, 190));
        canvas.drawRoundRect(0, 0, w, h, r, r, mPaint);
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(mOpened ? w - r : r, r, r - 3, mPaint);
    }
}
