/*
 * Thin static wrappers over File and Drawable; createDir and deleteFile return nothing, so callers
 * get no result for a failed create or delete.
 */
package com.solnerel.kaoshi.fund;

import java.io.File;

import android.graphics.drawable.Drawable;

/** File helpers for the question-image cache. */
public class FileUtils {
	public static void createDir(String path) {
		new File(path).mkdirs();
	}

	public static boolean fileExists(String path) {
		return new File(path).exists();
	}

	/** The decoded image, or null when the file can't be read as one. */
	public static Drawable loadDrawable(String path) {
		return Drawable.createFromPath(path);
	}

	public static void deleteFile(String path) {
		new File(path).delete();
	}
}
