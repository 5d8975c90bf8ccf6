package com.dormevik.dormevik.Utils;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;

/** Dates and times as the rider reads them, in the device's zone and 12/24-hour setting. */
public class TimeFormat {
    public static String formatDate(Date date) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    public static String formatTime(Date date, Context context) {
        return android.text.format.DateFormat.getTimeFormat(context).format(date);
    }
}
