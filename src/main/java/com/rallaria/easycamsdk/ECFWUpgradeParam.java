package com.rallaria.easycamsdk;

/** Where the device downloads its new firmware from. */
public class ECFWUpgradeParam {
    private String mFWDownloadUrl;

    public String getFWDownloadUrl() {
        return mFWDownloadUrl;
    }

    public void setFWDownloadUrl(String url) {
        mFWDownloadUrl = url;
    }
}
