package com.rallaria.linkbell.sdk.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/** View helpers. */
public class Utility {

    /** Slides v; the positions are fractions of the view's own size. */
    public static void translateAnimation(View v, float fromX, float toX, float fromY, float toY, long durationMs) {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(durationMs);
        v.startAnimation(animation);
    }
}
