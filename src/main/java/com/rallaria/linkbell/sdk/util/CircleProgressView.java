package com.rallaria.linkbell.sdk.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills with progress out of getMax() (40 steps: the wizard's 40 s countdown),
 * a label in its middle and, once setShowTick(true), a tick instead of the label.
 */
public class CircleProgressView extends View {

    public interface OnChangeListener {
        void onProgressChanged(float progress, float maxProgress);
    }

    private static final int MAX = 40;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private float mProgress;
    private String mLabelText = "";
    private boolean mShowTick;
    private OnChangeListener mListener;
    private ValueAnimator mAnimator;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getMax() {
        return MAX;
    }

    public void setProgress(int progress) {
        mProgress = Math.min(progress, MAX);
        invalidate();
    }

    public void setLabelText(String text) {
        mLabelText = text;
        invalidate();
    }

    public void setShowTick(boolean showTick) {
        mShowTick = showTick;
        invalidate();
    }

    public void setOnChangeListener(OnChangeListener listener) {
        mListener = listener;
    }

    /** Animates the progress from start to end in duration ms, reporting each step and the end. */
    public void showAnimation(int start, int end, int duration) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(start, end);
        mAnimator.setDuration(duration);
        mAnimator.addUpdateListener(a -> {
            mProgress = (float) a.getAnimatedValue();
            invalidate();
            if (mListener != null) {
                mListener.onProgressChanged(mProgress, MAX);
            }
        });
        mAnimator.start();
    }

    /** Fills the ring from empty to percent (of the whole ring) in duration ms (the live view's talk wait). */
    public void showAnimation(int percent, int duration) {
        showAnimation(0, percent * MAX / 100, duration);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = getWidth() / 16f;
        mOval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawArc(mOval, 0, 360, false, mPaint);
        mPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        canvas.drawArc(mOval, -90, 360f * mProgress / MAX, false, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(getHeight() / 5f);
        canvas.drawText(mShowTick && mProgress >= MAX ? "\u2713" : mLabelText, getWidth() / 2f,
                getHeight() / 2f + mPaint.getTextSize() / 3, mPaint);
    }
}
