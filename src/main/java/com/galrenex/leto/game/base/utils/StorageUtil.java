package com.galrenex.leto.game.base.utils;

import android.content.Context;

import java.io.File;

public class StorageUtil {

	/**
	 * The SDK's folder in the app's private storage, created when missing.
	 */
	public static File getLetoDir(Context context) {
		File dir = new File(context.getFilesDir(), "leto");
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}
}
