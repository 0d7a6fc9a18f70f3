package com.rallaria.easycamsdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the thumbnails of recordings by their ids (decimal strings). The pictures come through
 * EasyCamApi.OnThumbnailRecvDataCallback with the same ids.
 */
public class EsMessageGetThumbnailsParam {
    private int mThumbnailType;
    private List<String> mTimeList = new ArrayList<>();
    private int mCmdRet;

    public int getThumbnailType() {
        return mThumbnailType;
    }

    public void setThumbnailType(int thumbnailType) {
        mThumbnailType = thumbnailType;
    }

    public List<String> getmTimeList() {
        return mTimeList;
    }

    public void setmTimeList(List<String> timeList) {
        mTimeList = new ArrayList<>(timeList);
    }

    public int getCmdRet() {
        return mCmdRet;
    }

    public void setCmdRet(int cmdRet) {
        mCmdRet = cmdRet;
    }
}
