/*
 * Keeps the activation and next-day-retention states as ints in the "mpsdk_sp" preferences, 0 when
 * never stored. Each call reads the Context from AppUtil, so AppUtil.init must run first. apply()
 * makes a new value readable at once and writes it to disk later.
 */
package com.talretia.game.mpsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SPManager {

    private static final String KEY_TRANSFORM_ACTIVE_STATE = "transform_active_state";
    private static final String KEY_TRANSFORM_NEXT_DAY_RETENTION_STATE = "transform_next_day_retention_state";

    /**
     * Holds no state of its own, so the eager singleton only groups the calls.
     */
    private static final SPManager sInstance = new SPManager();

    private SPManager() {
    }

    public static SPManager getInstance() {
        return sInstance;
    }

    private SharedPreferences prefs() {
        return AppUtil.getCurContext().getSharedPreferences("mpsdk_sp", Context.MODE_PRIVATE);
    }

    public int getTransformActiveState() {
        return prefs().getInt(KEY_TRANSFORM_ACTIVE_STATE, 0);
    }

    public void putTransformActiveState(int state) {
        prefs().edit().putInt(KEY_TRANSFORM_ACTIVE_STATE, state).apply();
    }

    public int getTransformNextDayRetentionState() {
        return prefs().getInt(KEY_TRANSFORM_NEXT_DAY_RETENTION_STATE, 0);
    }

    public void putTransformNextDayRetentionState(int state) {
        prefs().edit().putInt(KEY_TRANSFORM_NEXT_DAY_RETENTION_STATE, state).apply();
    }
}
