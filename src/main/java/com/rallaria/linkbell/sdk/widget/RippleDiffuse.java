/*
 * Draws three fading rings that grow from the view's centre, one step per frame, after
 * showWaveAnimation is called. cancelWaveAnimation ends the redraw loop and leaves the view blank.
 */
package com.rallaria.linkbell.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Rings spreading out from the centre while the wave animation is on (the "tap to play" hint). */
public class RippleDiffuse extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mAnimating;
    private float mPhase;

    public RippleDiffuse(Context context) {
        this(context, null);
    }

    public RippleDiffuse(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4f);
        mPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
    }

    public void showWaveAnimation() {
        mAnimating = true;
        invalidate();
    }

    public void cancelWaveAnimation() {
        mAnimating = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mAnimating) {
            return;
        }
        float max = Math.min(getWidth(), getHeight()) / 2f;
        for (int i = 0; i < 3; i++) {
            // The rings sit a third of a cycle apart. With mPhase 0.5 their radii are 0.5, 0.83
            // and 0.17 of max, and each ring fades as it grows.
            float f = (mPhase + i / 3f) % 1f;
            mPaint.setAlpha((int) (255 * (1 - f)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, max * f, mPaint);
        }
        // A step of 0.02 with a 40 ms delay gives 50 frames, about 2 s, per ring cycle. The loop
        // stops only because onDraw returns early once mAnimating is false.
        mPhase = (mPhase + 0.02f) % 1f;
        postInvalidateDelayed(40);
    }
}
