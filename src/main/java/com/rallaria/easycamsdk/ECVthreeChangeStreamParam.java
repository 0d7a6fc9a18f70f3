/*
 * Holds the stream type that ECVthreeChangeStreamCommand requests and then overwrites with the
 * device's answer.
 */
package com.rallaria.easycamsdk;

public class ECVthreeChangeStreamParam {
    /** 0 = HD, 1 = smooth. */
    private int mStreamType;

    public int getmStreamType() {
        return mStreamType;
    }

    public void setmStreamType(int mStreamType) {
        this.mStreamType = mStreamType;
    }
}
