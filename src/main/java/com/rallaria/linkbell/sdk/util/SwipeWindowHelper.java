package com.rallaria.linkbell.sdk.util;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

/**
 * Swipe back: a drag that starts at the left edge of the screen moves the screen with the finger,
 * and closes it when let go past a third of its width.
 */
public class SwipeWindowHelper {
    private static final int EDGE_DP = 20;

    private final Window mWindow;
    private boolean mDragging;
    private float mStartX;

    public SwipeWindowHelper(Window window) {
        mWindow = window;
    }

    /** True when the event belongs to a swipe and must not reach the views. */
    public boolean processTouchEvent(MotionEvent event) {
        View content = mWindow.getDecorView();
        float edge = EDGE_DP * content.getResources().getDisplayMetrics().density;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragging = event.getRawX() < edge;
                mStartX = event.getRawX();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    content.setTranslationX(Math.max(0, event.getRawX() - mStartX));
                }
                return mDragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mDragging) {
                    return false;
                }
                mDragging = false;
                boolean close = event.getActionMasked() == MotionEvent.ACTION_UP
                        && event.getRawX() - mStartX > content.getWidth() / 3f;
                content.setTranslationX(0);
                if (close && mWindow.getContext() instanceof Activity) {
                    ((Activity) mWindow.getContext()).finish();
                }
                return true;
            default:
                return mDragging;
        }
    }
}
