/*
 * Draws one sine curve across the view and, while the view is shown, asks for a redraw every 40
 * ms, advancing the phase each time so the wave scrolls. The setters only store values, and the
 * next frame picks them up. The paint is a stroke, so the wave is drawn as a line, not a filled
 * area.
 */
package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/** A moving sine wave: height (fraction of the view), stroke width, colour, periods, speed. */
public class SoundWaveView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private float mWaveHeight = 0.5f;
    private int mWaveAmount = 4;
    private float mWaveSpeed = 0.05f;
    private float mPhase;

    public SoundWaveView(Context context) {
        this(context, null);
    }

    public SoundWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(5f);
    }

    public void setWaveHeight(float height) {
        mWaveHeight = height;
    }

    public void setWaveWidth(float width) {
        mPaint.setStrokeWidth(width);
    }

    public void setWaveColor(int color) {
        mPaint.setColor(color);
    }

    public void setWaveAmount(int amount) {
        mWaveAmount = amount;
    }

    public void setWaveSpeed(float speed) {
        mWaveSpeed = speed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        float mid = getHeight() / 2f;
        // mWaveHeight is a fraction of half the height; 0.5 on a 100-pixel view gives a 25-pixel
        // amplitude around y 50.
        float amp = mid * mWaveHeight;
        mPath.reset();
        for (int x = 0; x <= w; x += 4) {
            // Spreads mWaveAmount full periods across the width, sampled every 4 pixels; width 400
            // and amount 4 gives one period per 100 pixels. Math.max keeps a zero width from
            // dividing by zero.
            float y = mid + amp * (float) Math.sin(2 * Math.PI * mWaveAmount * x / Math.max(w, 1) + mPhase);
            if (x == 0) {
                mPath.moveTo(x, y);
            } else {
                mPath.lineTo(x, y);
            }
        }
        canvas.drawPath(mPath, mPaint);
        // At the default 0.05 per 40 ms frame, the phase moves about 1.25 radians a second.
        mPhase += mWaveSpeed;
        // Once the view is hidden, no further frame is posted, and the loop resumes only when
        // onDraw runs again.
        if (isShown()) {
            postInvalidateDelayed(40);
        }
    }
}
