/*
 * Resets a context's resource configuration to the process's default locale.
 */
package com.belrolia.taskbarw8.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocaleUtil {

	/**
	 * Config has no language setting, so the context's resources get the default locale.
	 */
	public static void setLocale(Context context) {
		Resources res = context.getResources();
		// The configuration is copied so that only the locale changes and every other current
		// setting is kept.
		Configuration config = new Configuration(res.getConfiguration());
		config.locale = Locale.getDefault();
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}
