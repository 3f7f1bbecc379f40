/*
 * Reads and toggles system display settings through Settings.System: screen brightness,
 * auto-brightness mode and auto-rotation. It also probes by reflection whether the device offers
 * automatic brightness. Writes need the write-settings permission. Most reads return a fallback
 * value on error.
 */
package com.belrolia.taskbarw8.util;

import android.content.Context;
import android.provider.Settings;

import java.lang.reflect.Field;

public class DisplayUtil {
	/**
	 * @return -1 if error
	 */
	public static int getBrightnessPercent(Context context) {
		// Scales the 0–255 level to a percentage and truncates it: a stored 128 gives 128/255*100
		// ≈ 50.2, returned as 50.
		try {
			return (int) (((float) Settings.System.getInt(context.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS)) / 255f * 100);
		} catch (Exception e) {
			return -1;
		}

	}

	/**
	 * Returns the raw level; unlike getBrightnessPercent, a failure gives 0 rather than -1.
	 */
	public static int getValueBrightness(Context context) {
		try {
			return Settings.System.getInt(context.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS);
		} catch (Throwable e) {
			return 0;
		}
	}

	/**
	 * The current mode is read first. A failed read counts as manual, so in that case the mode is
	 * switched to automatic.
	 */
	public static void toggleAutoBrightness(Context context) {
		if (DisplayUtil.isAutoBrightness(context)) {
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE,
					Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		} else {
			Settings.System
					.putInt(context.getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS_MODE,
							Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		}
	}

	public static boolean isAutoBrightness(Context context) {

		boolean automatic;
		try {
			automatic = Settings.System.getInt(context.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		} catch (Exception e) {
			return false;
		}
		return automatic;
	}

	public static boolean isAutoBrightnessAvailable(Context context) {
		try {
			// Loads the platform's internal resource class by reflection and picks its nested
			// class whose name ends in "bool". If none matches, the field is looked up on the
			// outer class instead; any throwable along the way gives false.
			Class<?> clazz = Class.forName("com.android.internal.R");
			Class<?>[] nestedClasses = clazz.getDeclaredClasses();
			// find the class with the name "bool"
			for (int i = 0; i < nestedClasses.length; i++) {
				if (nestedClasses[i].getName().endsWith("bool")) {
					clazz = nestedClasses[i];
					break;
				}
			}
			Field field = clazz
					.getField("config_automatic_brightness_available");
			field.setAccessible(true);
			// The static field holds a resource id, which is then resolved as a boolean resource.
			return context.getResources().getBoolean(field.getInt(null));
		} catch (Throwable e) {
		}
		return false;
	}

	public static boolean toggleScreenRotation(Context context) {
		// Reads -1 when the setting is absent. Only 0 and 1 are flipped; any other value leaves
		// the setting unchanged and returns false.
		int orientation = Settings.System.getInt(context.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, -1);
		boolean complete = false;
		switch (orientation) {
		case 0:
			complete = Settings.System.putInt(context.getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION, 1);
			break;

		case 1:
			complete = Settings.System.putInt(context.getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION, 0);
			break;
		}
		return complete;
	}
}
