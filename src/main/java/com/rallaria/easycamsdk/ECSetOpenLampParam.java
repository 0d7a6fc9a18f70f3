/*
 * Holds the lamp state that the lamp command sends and that it updates from the device's reply.
 */
package com.rallaria.easycamsdk;

public class ECSetOpenLampParam {
    /** 1 = on, 0 = off. */
    private int mLampState;

    public int getmLampState() {
        return mLampState;
    }

    public void setmLampState(int mLampState) {
        this.mLampState = mLampState;
    }
}
