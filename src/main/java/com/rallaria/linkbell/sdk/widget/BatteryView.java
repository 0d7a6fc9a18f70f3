package com.rallaria.linkbell.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Battery gauge of the live view's OSD: an outline filled to the charge level, green while
 * charging, red when low. Devices with a CW2015 fuel gauge report an exact percentage, which is
 * also written inside; others are shown in quarter steps.
 */
public class BatteryView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mCharging;
    private int mPercent;
    private boolean mExact;

    public BatteryView(Context context) {
        super(context);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBatteryPercent(boolean charging, int percent, int cw2015Flag) {
        mCharging = charging;
        mPercent = Math.max(0, Math.min(100, percent));
        mExact = cw2015Flag == 1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight(), cap = w / 10, stroke = Math.max(2, h / 10);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(Color.WHITE);
        canvas.drawRect(stroke / 2, stroke / 2, w - cap - stroke / 2, h - stroke / 2, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(w - cap, h / 3, w, h * 2 / 3, mPaint);
        int shown = mExact ? mPercent : (mPercent + 12) / 25 * 25;
        mPaint.setColor(mCharging ? Color.GREEN : (shown <= 20 ? Color.RED : Color.WHITE));
        float inner = w - cap - 2 * stroke;
        canvas.drawRect(stroke, stroke, stroke + inner * shown / 100f, h - stroke, mPaint);
        if (mExact) {
            mPaint.setColor(Color.BLACK);
            mPaint.setTextSize(h * 0.6f);
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mPercent + "", (w - cap) / 2, h * 0.72f, mPaint);
        }
    }
}
