package com.rallaria.easycamsdk;

/** The days of a month (1-12) that hold recordings: bit (day - 1) set; -1 when there is no SD card. */
public class ECRecordBitmapParam {
    private int mYear;
    private int mMonth;
    private int mBitmap;

    public int getYear() {
        return mYear;
    }

    public void setYear(int year) {
        mYear = year;
    }

    public int getMonth() {
        return mMonth;
    }

    public void setMonth(int month) {
        mMonth = month;
    }

    public int getBitmap() {
        return mBitmap;
    }

    public void setBitmap(int bitmap) {
        mBitmap = bitmap;
    }
}
