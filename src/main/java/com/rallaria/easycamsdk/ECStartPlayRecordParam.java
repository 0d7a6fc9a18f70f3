package com.rallaria.easycamsdk;

/**
 * Starts playing one recording of the SD card. The answer gives its length (ms) and picture size;
 * result 0 ok, -1 no SD card, -2 already started, -3 open failed, -4 too many connections.
 */
public class ECStartPlayRecordParam {
    private String mFileName;
    private boolean mShareVideo;
    private int mTotalTime;
    private int mResult;
    private int mVideoWidth;
    private int mVideoHeight;
    private boolean mSupportSessionNo;

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public boolean isShareVideo() {
        return mShareVideo;
    }

    public void setShareVideo(boolean shareVideo) {
        mShareVideo = shareVideo;
    }

    public int getTotalTime() {
        return mTotalTime;
    }

    public void setTotalTime(int totalTime) {
        mTotalTime = totalTime;
    }

    public int getResult() {
        return mResult;
    }

    public void setResult(int result) {
        mResult = result;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        mVideoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        mVideoHeight = videoHeight;
    }

    public boolean getSupportSessionNo() {
        return mSupportSessionNo;
    }

    public void setSupportSessionNo(boolean supportSessionNo) {
        mSupportSessionNo = supportSessionNo;
    }
}
