package com.rallaria.linkbell.sdk.model;

/** One row of the album (PhotoListRecylerAdapter): a date header when photoUri is null, else a file. */
public class PhotoItemInfo {
    /** The file's path; null for a date header. */
    public String photoUri;
    /** What the tile's thumbnail loads. */
    public String QphotoUri;
    /** 0 picture, 1 video. */
    public int mediaType;
    /** 0 hidden, 1 unselected, 2 selected. */
    public int selectStatus;
    public int photoTimeYear;
    /** 1..12 */
    public int photoTimeMon;
    public int photoTimeDay;
}
