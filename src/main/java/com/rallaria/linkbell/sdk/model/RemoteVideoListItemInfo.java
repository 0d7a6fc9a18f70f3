package com.rallaria.linkbell.sdk.model;

/** One recording of the SD-card list: its name, thumbnail id and path, and whether it is playing. */
public class RemoteVideoListItemInfo {
    public String mVideoName;
    private String mFileId;
    private String mBitMapUrl;
    private boolean mPlaying;

    public RemoteVideoListItemInfo(String videoName) {
        mVideoName = videoName;
    }

    public String getFileId() {
        return mFileId;
    }

    public void setFileId(String fileId) {
        mFileId = fileId;
    }

    public String getmBitMapUrl() {
        return mBitMapUrl;
    }

    public void setmBitMapUrl(String bitMapUrl) {
        mBitMapUrl = bitMapUrl;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void setPlaying(boolean playing) {
        mPlaying = playing;
    }
}
