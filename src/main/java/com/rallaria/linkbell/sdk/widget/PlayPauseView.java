/*
 * Keeps one playing flag that onDraw reads. play and pause set the flag and request a redraw. The
 * click listener installed in the constructor calls them and then tells the PlayPauseListener. The
 * view starts paused, with the triangle shown.
 */
package com.rallaria.linkbell.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The player's play/pause button: bars while playing, a triangle while paused. A user's tap
 * toggles it and tells the listener; play() and pause() called by code only change the drawing.
 */
public class PlayPauseView extends View {

    public interface PlayPauseListener {
        void play();

        void pause();
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private boolean mPlaying;
    private PlayPauseListener mListener;

    public PlayPauseView(Context context) {
        this(context, null);
    }

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        // Calling setOnClickListener on this view later replaces this toggle, and taps then stop
        // switching the state.
        setOnClickListener(v -> {
            if (mPlaying) {
                // The flag changes before the listener is told, so isPlaying() already returns the
                // new state inside the callback.
                pause();
                if (mListener != null) {
                    mListener.pause();
                }
            } else {
                play();
                if (mListener != null) {
                    mListener.play();
                }
            }
        });
    }

    public void setPlayPauseListener(PlayPauseListener listener) {
        mListener = listener;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void play() {
        mPlaying = true;
        invalidate();
    }

    public void pause() {
        mPlaying = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        if (mPlaying) {
            // Two bars spanning 25–42% and 58–75% of the width and 20–80% of the height; on a
            // 100×100 view, the bars run x 25..42 and 58..75.
            canvas.drawRect(w * 0.25f, h * 0.2f, w * 0.42f, h * 0.8f, mPaint);
            canvas.drawRect(w * 0.58f, h * 0.2f, w * 0.75f, h * 0.8f, mPaint);
        } else {
            mPath.reset();
            // Right-pointing triangle through (30%, 20%), (80%, 50%) and (30%, 80%) of the view.
            mPath.moveTo(w * 0.3f, h * 0.2f);
            mPath.lineTo(w * 0.8f, h * 0.5f);
            mPath.lineTo(w * 0.3f, h * 0.8f);
            mPath.close();
            canvas.drawPath(mPath, mPaint);
        }
    }
}
