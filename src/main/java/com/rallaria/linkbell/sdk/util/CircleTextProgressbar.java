/*
 * Draws a gray full ring, then a blue arc for progress 0..100 clockwise from twelve o'clock, and
 * lets the TextView paint its centred text on top; setProgress and reStart change only the arc.
 */
package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/** A text (the remaining time) inside a ring that fills with progress 0..100. */
public class CircleTextProgressbar extends AppCompatTextView {

    public enum ProgressType {
        /** The ring fills as progress grows. */
        COUNT
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private ProgressType mProgressType = ProgressType.COUNT;
    private int mProgress;

    public CircleTextProgressbar(Context context) {
        this(context, null);
    }

    public CircleTextProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setProgressType(ProgressType type) {
        mProgressType = type;
        invalidate();
    }

    public void setProgress(int progress) {
        // Values outside 0..100 are clamped, so 150 draws a full ring and -5 an empty one.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    /** Starts the ring over, empty. */
    public void reStart() {
        setProgress(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke width scales with the view, and the oval is inset by it so the stroke stays
        // inside the bounds.
        float stroke = getWidth() / 20f;
        mOval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawArc(mOval, 0, 360, false, mPaint);
        mPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        // At 3.6 degrees per unit, progress 25 sweeps 90 degrees, from -90 (the top) to 0.
        canvas.drawArc(mOval, -90, 3.6f * mProgress, false, mPaint);
        super.onDraw(canvas);
    }
}
