/*
 * STAND-IN for com.jeek.calendar (xiaojianglaile/Calendar, a fork of it), which no registry
 * serves: only the listener the SD-card playback screen implements. Months are 0-based.
 */
package com.jeek.calendar.widget.calendar;

public interface OnCalendarClickListener {
    void onClickDate(int year, int month, int day);

    void onPageChange(int year, int month, int day);
}
