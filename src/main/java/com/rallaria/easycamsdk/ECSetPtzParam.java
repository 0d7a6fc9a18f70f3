/*
 * Holds one PTZ direction that ECSetPtzCommand sends as PtzDirection; the constants step by 2: up
 * 0, right 2, down 4, left 6.
 */
package com.rallaria.easycamsdk;

public class ECSetPtzParam {
    private int mPtzType;

    public static final int up = 0;
    public static final int right = 2;
    public static final int down = 4;
    public static final int left = 6;

    public int getmPtzType() {
        return mPtzType;
    }

    public void setmPtzType(int mPtzType) {
        this.mPtzType = mPtzType;
    }
}
