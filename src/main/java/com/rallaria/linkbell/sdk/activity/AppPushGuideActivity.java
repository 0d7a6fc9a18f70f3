/*
 * Shows a paged walkthrough with a back-arrow toolbar, two indicator images and one button that
 * reads "next" on the first page and "ok" on any later one. onCreate binds the views and attaches
 * a page-change listener. The listener keeps mSelectPosition, the button label and the indicators
 * in step with the pager. The click handler reads mSelectPosition to decide whether to advance to
 * page 1 or close the screen.
 */
package com.rallaria.linkbell.sdk.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.AppPushGuideViewPagerAdapter;

public class AppPushGuideActivity extends SwipeBackBaseActivity {


    private Toolbar mToolbar;
    private ViewPager mViewPager;
    private Button mNextButton;
    private ImageView mIvIndicatorOne, mIvIndicatorTwo;
    private AppPushGuideViewPagerAdapter pagerAdapter;
    /**
     * Index of the page last reported by onPageSelected. It starts at 0 to match the pager's first
     * page, and the button click decides between advancing and finishing from it.
     */
    private int mSelectPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_push_guide_layout);


        mToolbar = findViewById(R.id.toolbar);
        // Blanks the built-in title, and enabling the up button makes the back arrow arrive in
        // onOptionsItemSelected as the home item.
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);


        mViewPager = findViewById(R.id.activity_push_guide_viewPager);
        mNextButton = findViewById(R.id.activity_app_push_guide_btn_next);
        mIvIndicatorOne = findViewById(R.id.iv_Indicator_one);
        mIvIndicatorTwo = findViewById(R.id.iv_Indicator_two);

        // Sets the indicators for page 0 up front, since the listener below only updates them when
        // the page changes.
        mIvIndicatorOne.setImageDrawable(getDrawable(R.drawable.viewpager_ring_shape_press));
        mIvIndicatorTwo.setImageDrawable(getDrawable(R.drawable.viewpager_ring_shape_normal));

        pagerAdapter = new AppPushGuideViewPagerAdapter(this);

        mViewPager.setAdapter(pagerAdapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.e("PushGuide", "onPageSelected " + position);
                mSelectPosition = position;

                // Position 0 gets the "next" label with the first indicator pressed. Any other
                // position, e.g. 1, gets "ok" with the second indicator pressed, so there are only
                // two visual states whatever the page count.
                if (position == 0) {
                    mNextButton.setText(getString(R.string.btn_next));
                    mIvIndicatorOne.setImageDrawable(getDrawable(R.drawable.viewpager_ring_shape_press));
                    mIvIndicatorTwo.setImageDrawable(getDrawable(R.drawable.viewpager_ring_shape_normal));
                } else {
                    mNextButton.setText(getString(R.string.btn_ok));
                    mIvIndicatorOne.setImageDrawable(getDrawable(R.drawable.viewpager_ring_shape_normal));
                    mIvIndicatorTwo.setImageDrawable(getDrawable(R.drawable.viewpager_ring_shape_press));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On page 1 the button closes the screen; on any other page it jumps to page 1.
                // From page 0 a tap moves to 1, and the listener then relabels the button as "ok".
                if (mSelectPosition == 1) {
                    AppPushGuideActivity.this.finish();
                } else {
                    mViewPager.setCurrentItem(1);
                }
            }
        });
    }

    @Override
    protected boolean supportSlideBack() {
        // Answers false to the base class's slide-back query for this screen.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar arrow arrives as android.R.id.home and finishes the activity; every item is
        // still passed to super.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
