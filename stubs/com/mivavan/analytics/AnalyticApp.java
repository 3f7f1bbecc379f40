/*
 * Stand-in for the analytics library's Application base (com.mivavan.analytics), which cannot be
 * had here. It records nothing; it is a plain Application with the members the app reads.
 */
package com.mivavan.analytics;

import android.app.Application;
import android.os.Build;

public class AnalyticApp extends Application {

	/**
	 * Evaluated once when the class loads.
	 */
	public static boolean API10 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
}
