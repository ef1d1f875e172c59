package com.galrenex.leto.game.base.utils;

import android.os.Handler;
import android.os.Looper;

public class MainHandler {

	/**
	 * Runs the task on the Android main thread (main Looper).
	 */
	public static void runOnUIThread(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}
}
