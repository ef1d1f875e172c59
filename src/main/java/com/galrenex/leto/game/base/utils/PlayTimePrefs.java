/*
 * Keeps a per-day running total of play seconds and a toast-visibility flag in a private
 * SharedPreferences file named after the class. init must run first; until then reads return 0 or
 * true and writes are dropped.
 */
package com.galrenex.leto.game.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PlayTimePrefs {

    protected static SharedPreferences prefs;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd", Locale.getDefault());

    public synchronized static void init(Context context) {
        // Only the first call opens the store; contexts passed in later calls are ignored.
        if (prefs == null) {
            prefs = context.getSharedPreferences(PlayTimePrefs.class.getName(), Context.MODE_PRIVATE);
        }
    }

    private static String getTodayDateKey() {
        // The key holds the date only, in the default time zone, so the total starts fresh each
        // local day and earlier days' keys remain stored.
        return dateFormat.format(new Date());
    }

    public static long getTodayPlayTime() {
        if (prefs == null) {
            return 0;
        }
        String key = "prfs_today_play_total_time_" + getTodayDateKey();
        return prefs.getLong(key,  0);
    }

    public static void addTodayPlayTime(long seconds) {
        if (prefs == null) {
            return;
        }
        String key = "prfs_today_play_total_time_" + getTodayDateKey();
        // This is a read-modify-write: for example, 120 stored plus 30 gives 150 under today's
        // key.
        long totalSeconds = getTodayPlayTime();
        totalSeconds += seconds;
        prefs.edit().putLong(key, totalSeconds).apply();
    }

    public static void setShowToast(boolean isShow) {
        if (prefs != null) {
            prefs.edit().putBoolean("prfs_thirdparty_show_toast", isShow).apply();
        }
    }

    public static boolean isShowToast() {
        if (prefs != null) {
            return prefs.getBoolean("prfs_thirdparty_show_toast", true);
        } else {
            return true;
        }
    }

}
