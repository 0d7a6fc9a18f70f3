/*
 * Converts AppBarLayout offset callbacks into onStateChanged, fired only when the derived state
 * changes, and onOffsetChanged(State, float), fired on every offset with the collapse fraction.
 */
package com.rallaria.linkbell.sdk.util;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Turns an AppBarLayout's offset into a state (expanded, collapsed, in between) and a fraction
 * 0 (expanded) .. 1 (collapsed).
 */
public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {

    public enum State {
        EXPANDED,
        COLLAPSED,
        IDLE
    }

    /**
     * Starting as IDLE means a first offset in mid-scroll reports no state change.
     */
    private State mCurrentState = State.IDLE;

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int range = appBarLayout.getTotalScrollRange();
        // Offset -50 of range 200 gives 0.25; a range of 0 yields 0 rather than dividing by zero.
        float absValue = range == 0 ? 0 : Math.abs(verticalOffset) / (float) range;
        State state;
        if (verticalOffset == 0) {
            state = State.EXPANDED;
        } else if (Math.abs(verticalOffset) >= range) {
            state = State.COLLAPSED;
        } else {
            state = State.IDLE;
        }
        if (state != mCurrentState) {
            mCurrentState = state;
            onStateChanged(appBarLayout, state);
        }
        onOffsetChanged(state, absValue);
    }

    public abstract void onStateChanged(AppBarLayout appBarLayout, State state);

    public abstract void onOffsetChanged(State state, float absValue);
}
