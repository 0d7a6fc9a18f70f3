/*
 * Holds the two flags that ECTalkControlCommand sends to open or close talk, and the
 * openTalkResult it writes back from the device's reply.
 */
package com.rallaria.easycamsdk;

public class ECTalkControlParam {
    private boolean isEnable;
    private boolean mIsClose;
    /** The device's answer to an open request: 1 or -1 = talk granted, anything else = busy. */
    private int openTalkResult;

    public boolean getIsEnable() {
        return isEnable;
    }

    public void setIsEnable(boolean isEnable) {
        this.isEnable = isEnable;
    }

    public boolean ismIsClose() {
        return mIsClose;
    }

    public void setmIsClose(boolean mIsClose) {
        this.mIsClose = mIsClose;
    }

    public int getOpenTalkResult() {
        return openTalkResult;
    }

    /**
     * Set by ECTalkControlCommand.onCommandResult; the value is 0 if the reply lacked the key.
     */
    public void setOpenTalkResult(int openTalkResult) {
        this.openTalkResult = openTalkResult;
    }
}
