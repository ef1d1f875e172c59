package com.talretia.game.mpsdk.utils;

import android.content.Context;

public class AppUtil {

    private static Context sContext;

    /**
     * The host hands in its Context once, before the reports run.
     */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getCurContext() {
        return sContext;
    }
}
