package com.rallaria.easycamsdk;

/** Old and new password of a password change, and the device's answer. */
public class ECChangePasswordParam {
    private String mOldPassword;
    private String mNewPassword;
    /** 0 when the device took the new password. */
    private int mChangeResult = -1;
    /** The device's new push event channel, -1 when it keeps the old one. */
    private int mEventChannel = -1;

    public String getOldPassword() {
        return mOldPassword;
    }

    public void setOldPassword(String oldPassword) {
        mOldPassword = oldPassword;
    }

    public String getNewPassword() {
        return mNewPassword;
    }

    public void setNewPassword(String newPassword) {
        mNewPassword = newPassword;
    }

    public int getChangeResult() {
        return mChangeResult;
    }

    public void setChangeResult(int changeResult) {
        mChangeResult = changeResult;
    }

    public int getEventChannel() {
        return mEventChannel;
    }

    public void setEventChannel(int eventChannel) {
        mEventChannel = eventChannel;
    }
}
