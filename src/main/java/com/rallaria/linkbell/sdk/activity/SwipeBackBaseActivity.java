/*
 * Base activity that adds swipe-to-go-back through SwipeWindowHelper and a light status and
 * navigation bar through ImmersionBar. Subclasses opt out of either feature by overriding
 * supportSlideBack or isShowWhiteBar.
 */
package com.rallaria.linkbell.sdk.activity;

import android.os.Bundle;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.SwipeWindowHelper;

public class SwipeBackBaseActivity extends AppCompatActivity {

    private SwipeWindowHelper mSwipeWindowHelper;

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        if (!supportSlideBack()) {
            return super.dispatchTouchEvent(motionEvent);
        }

        // Created lazily on the first touch and reused for every later event.
        if (mSwipeWindowHelper == null) {
            mSwipeWindowHelper = new SwipeWindowHelper(getWindow());
        }

        try {
            // The helper gets each event first; normal dispatch runs only when it does not consume
            // the event. An IllegalArgumentException from either path is swallowed, and the event
            // is reported as not handled.
            return mSwipeWindowHelper.processTouchEvent(motionEvent) || super.dispatchTouchEvent(motionEvent);
        } catch (java.lang.IllegalArgumentException e) {
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Styling is applied after super.onCreate.
        if (isShowWhiteBar()) {
            ImmersionBar.with(this)
                    .statusBarColor(R.color.default_light_white_bar)     //状态栏颜色，不写默认透明色
                    .statusBarDarkFont(true)              //状态栏字体是深色，不写默认为亮色
                    .fitsSystemWindows(true)
                    .navigationBarColor(R.color.default_light_white_nar)
                    .navigationBarDarkIcon(true)
                    .autoDarkModeEnable(true)
                    .init();
        }
    }


    protected boolean isShowWhiteBar() {
        return true;
    }

    protected boolean supportSlideBack() {
        return true;
    }
}
