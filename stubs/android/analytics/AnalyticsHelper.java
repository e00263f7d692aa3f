package analytics;

import android.content.Context;

/** Stand-in for the analytics service the app reported page views to: it records nothing. */
public class AnalyticsHelper {
	public static void setAutoTrack(boolean enabled) {}
	public static void onPageStart(String page) {}
	public static void onPageEnd(String page) {}
	public static void onResume(Context context) {}
	public static void onPause(Context context) {}
}
