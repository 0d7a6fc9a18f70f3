package com.rallaria.linkbell.sdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** Dates in recording names. */
public class DateUtils {

    /** "yyyyMMdd_HHmmss" (local time) to Unix seconds. */
    public static long dateToStamp(String date) throws ParseException {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).parse(date).getTime() / 1000L;
    }
}
