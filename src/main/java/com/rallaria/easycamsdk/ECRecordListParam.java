package com.rallaria.easycamsdk;

import java.util.ArrayList;
import java.util.List;

/**
 * The recordings of one day, asked for page by page. The answer keeps the asked date and page;
 * totalNum is -1 when there are no more pages; result 0 ok, -1 no SD card, -8 unsupported format.
 */
public class ECRecordListParam {
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mPage;
    private int mTotalNum;
    private int mResult;
    private List<String> mRecordList = new ArrayList<>();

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

    public int getDay() {
        return mDay;
    }

    public void setDay(int day) {
        mDay = day;
    }

    public int getPage() {
        return mPage;
    }

    public void setPage(int page) {
        mPage = page;
    }

    public int getTotalNum() {
        return mTotalNum;
    }

    public void setTotalNum(int totalNum) {
        mTotalNum = totalNum;
    }

    public int getResult() {
        return mResult;
    }

    public void setResult(int result) {
        mResult = result;
    }

    public List<String> getRecordList() {
        return mRecordList;
    }

    public void setRecordList(List<String> recordList) {
        mRecordList = recordList;
    }
}
