/*
 * STAND-IN for com.jeek.calendar's MonthView (see OnCalendarClickListener): one month as rows of
 * day cells (TextViews showing the day number). A marked day (it holds recordings) is activated
 * and orange; the selected day is selected and bold.
 */
package com.jeek.calendar.widget.calendar.month;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Unlike the library's MonthView, a single View that paints its day grid on a Canvas, this stub
 * builds rows of TextView cells, so selection and marks show through each cell's selected and
 * activated state and its background.
 */
public class MonthView extends LinearLayout {
    private final int mYear;
    private final int mMonth;
    private int mSelectDay;
    private final TextView[] mDays;

    MonthView(Context context, int year, int month, int selectDay, final MonthCalendarView parent) {
        super(context);
        setOrientation(VERTICAL);
        mYear = year;
        mMonth = month;
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, 1);
        int count = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        int lead = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        mDays = new TextView[count + 1];
        LinearLayout row = null;
        for (int cell = 0; cell < lead + count; cell++) {
            if (cell % 7 == 0) {
                row = new LinearLayout(context);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            TextView tv = new TextView(context);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(0, 12, 0, 12);
            row.addView(tv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            final int day = cell - lead + 1;
            if (day >= 1) {
                tv.setText(String.valueOf(day));
                tv.setOnClickListener(v -> {
                    setSelectDay(day);
                    parent.onDayClicked(mYear, mMonth, day);
                });
                mDays[day] = tv;
            }
        }
        setSelectDay(Math.min(Math.max(selectDay, 1), count));
    }

    public int getSelectYear() {
        return mYear;
    }

    public int getSelectMonth() {
        return mMonth;
    }

    public int getSelectDay() {
        return mSelectDay;
    }

    void setSelectDay(int day) {
        mSelectDay = day;
        for (int d = 1; d < mDays.length; d++) {
            mDays[d].setSelected(d == day);
            mDays[d].setTypeface(null, d == day ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    void setFlags(int bitmap) {
        for (int d = 1; d < mDays.length; d++) {
            boolean marked = bitmap > 0 && (bitmap & (1 << (d - 1))) != 0;
            mDays[d].setActivated(marked);
            mDays[d].setBackgroundColor(marked ? Color.rgb(255, 140, 0) : Color.TRANSPARENT);
        }
    }
}
