package com.galrenex.leto.game.base.utils;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

public class GameUtil {

	/**
	 * The file's text (UTF-8), or null when it cannot be read. It never throws.
	 */
	public static String loadStringFromFile(Context context, File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), "utf-8");
		} catch (Throwable e) {
			return null;
		}
	}
}
