/*
 * Quick-settings action that toggles screen auto-rotation through DisplayUtil on tap and opens
 * display settings on long press. isActive reads the accelerometer rotation setting to choose
 * between the on and off icons.
 */
package com.belrolia.taskbarw8.model.action;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.provider.Settings;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.model.Action;
import com.belrolia.taskbarw8.util.DisplayUtil;

public class AutoRotateAction extends Action {

	public AutoRotateAction() {
		super(6);
	}

	@Override
	public void execute(Context context) {
		DisplayUtil.toggleScreenRotation(context);
	}

	@Override
	public boolean executeLongClick(Context context) {
		startSettingActivity(context, Settings.ACTION_DISPLAY_SETTINGS);
		return true;
	}

	@Override
	public Drawable getIcon(Context context, int display) {
		// Display 2 always shows the on drawable; any other value follows isActive.
		return (display == 2) ? context.getResources().getDrawable(
				R.drawable.action_rotation_default) : isActive(context) ? context
				.getResources().getDrawable(R.drawable.action_rotation_default)
				: context.getResources().getDrawable(
						R.drawable.action_rotation_off_default);
	}

	@Override
	public String getLabel(Context context) {
		return context.getString(R.string.autoration);
	}

	/**
	 * Only a value of 1 counts as on; a missing setting returns false.
	 */
	public boolean isActive(Context context) {
		try {
			return Settings.System.getInt(context.getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION) == 1;
		} catch (Settings.SettingNotFoundException e) {
		}
		return false;
	}
}
