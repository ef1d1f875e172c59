package com.galrenex.leto.game.base.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtil {

	/**
	 * Writes the text in the given charset, replacing the file.
	 */
	public static void write(File file, String text, String charset) throws IOException {
		Files.write(file.toPath(), text.getBytes(charset));
	}
}
