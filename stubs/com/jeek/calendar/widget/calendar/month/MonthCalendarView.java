/*
 * STAND-IN for com.jeek.calendar's MonthCalendarView (see OnCalendarClickListener): shows one
 * month (a MonthView); the last/next-month calls move it and report onPageChange, a tapped day
 * reports onClickDate, and setMonthFlagBitmap marks the days whose bit (day - 1) is set.
 * SelectedMonth takes a 1-based month, as its caller passes.
 */
package com.jeek.calendar.widget.calendar.month;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.jeek.calendar.widget.calendar.OnCalendarClickListener;

import java.util.Calendar;

/**
 * Unlike the library's MonthCalendarView, a ViewPager whose months can be swiped, this stub holds
 * a single MonthView and rebuilds it on each month change, so months change only through
 * SelectedLastMonth, SelectedNextMonth or SelectedMonth.
 */
public class MonthCalendarView extends LinearLayout {
    private MonthView mMonthView;
    private OnCalendarClickListener mListener;

    public MonthCalendarView(Context context) {
        this(context, null);
    }

    public MonthCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Calendar today = Calendar.getInstance();
        show(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
    }

    public void setOnCalendarClickListener(OnCalendarClickListener listener) {
        mListener = listener;
    }

    public MonthView getCurrentMonthView() {
        return mMonthView;
    }

    public void setMonthFlagBitmap(int bitmap) {
        mMonthView.setFlags(bitmap);
    }

    public void SelectedLastMonth() {
        move(-1);
    }

    public void SelectedNextMonth() {
        move(1);
    }

    public void SelectedMonth(int year, int month, int day) {
        if (year == mMonthView.getSelectYear() && month - 1 == mMonthView.getSelectMonth()) {
            mMonthView.setSelectDay(day);
        } else {
            show(year, month - 1, day);
            pageChanged();
        }
    }

    void onDayClicked(int year, int month, int day) {
        if (mListener != null) {
            mListener.onClickDate(year, month, day);
        }
    }

    private void move(int months) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(mMonthView.getSelectYear(), mMonthView.getSelectMonth(), 1);
        c.add(Calendar.MONTH, months);
        show(c.get(Calendar.YEAR), c.get(Calendar.MONTH), mMonthView.getSelectDay());
        pageChanged();
    }

    private void show(int year, int month, int day) {
        removeAllViews();
        mMonthView = new MonthView(getContext(), year, month, day, this);
        addView(mMonthView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private void pageChanged() {
        if (mListener != null) {
            mListener.onPageChange(mMonthView.getSelectYear(), mMonthView.getSelectMonth(), mMonthView.getSelectDay());
        }
    }
}
