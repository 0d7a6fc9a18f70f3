package com.rallaria.easycamsdk;

import org.json.JSONException;
import org.json.JSONObject;

/** Which file of the device to download (folder and name), and the device's answer: result, name, size. */
public class ECStartFileDownloadParam {
    private String mDirName;
    private String mFileName;
    /** 0 when the device starts sending the file. */
    private int mResult = -1;
    /** In bytes. */
    private int mFileSize;

    public void setDirName(String dirName) {
        mDirName = dirName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public String getFileName() {
        return mFileName;
    }

    public int getResult() {
        return mResult;
    }

    public int getFileSize() {
        return mFileSize;
    }

    void toJson(JSONObject o) throws JSONException {
        o.put("dirName", mDirName);
        o.put("fileName", mFileName);
    }

    static void fill(ECStartFileDownloadParam p, JSONObject o) {
        p.mResult = o.optInt("result", p.mResult);
        p.mFileName = o.optString("fileName", p.mFileName);
        p.mFileSize = o.optInt("fileSize", p.mFileSize);
    }
}
