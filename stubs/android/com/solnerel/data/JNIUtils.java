package com.solnerel.data;

import android.content.Context;

/** Stand-in for the app's native library (not part of this project): its check is called and does nothing. */
public class JNIUtils {
	public static void a(Context context) {
	}
}
