package com.rallaria.easycamsdk;

/** Whether the device mirrors (left-right) and flips (upside down) its picture: 1 on, 0 off. */
public class ECMirrorFlipParam {
    private int mMirror = -1;
    private int mFlip = -1;

    public int getMirror() {
        return mMirror;
    }

    public void setMirror(int mirror) {
        mMirror = mirror;
    }

    public int getFlip() {
        return mFlip;
    }

    public void setFlip(int flip) {
        mFlip = flip;
    }
}
