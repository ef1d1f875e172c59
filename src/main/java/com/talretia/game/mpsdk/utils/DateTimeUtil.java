package com.talretia.game.mpsdk.utils;

import java.util.Calendar;

public class DateTimeUtil {

    /**
     * Whether the time falls on today's local calendar date.
     */
    public static boolean isToday(long millis) {
        return isDaysAgo(millis, 0);
    }

    /**
     * Whether the time falls on yesterday's local calendar date.
     */
    public static boolean isYeaterday(long millis) {
        return isDaysAgo(millis, 1);
    }

    private static boolean isDaysAgo(long millis, int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -days);
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(millis);
        return day.get(Calendar.YEAR) == time.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR);
    }
}
