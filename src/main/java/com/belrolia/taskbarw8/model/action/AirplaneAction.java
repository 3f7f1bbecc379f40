/*
 * Quick-settings action that toggles airplane mode on tap and opens the airplane mode settings
 * screen on long press. Its receiver filter listens for the airplane mode broadcast. getIcon picks
 * the on or off drawable from isActive, which reads the system setting.
 */
package com.belrolia.taskbarw8.model.action;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.provider.Settings;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.model.Action;
import com.belrolia.taskbarw8.service.TaskbarService;
import com.belrolia.taskbarw8.util.setting.NetworkUtil;

public class AirplaneAction extends Action {

	public AirplaneAction() {
		super(1);
	}

	@Override
	public void addReceiverFilters(IntentFilter filter) {
		filter.addAction("android.intent.action.AIRPLANE_MODE");
	}

	@Override
	public void execute(Context context) {
		// The collapse action string goes to TaskbarService before NetworkUtil flips the mode.
		TaskbarService.setAction(context, "action.TASK_BAR_COLLAPSEPANLE");
		NetworkUtil.toggleAirplaneMode(context);
	}

	@Override
	public boolean executeLongClick(Context context) {
		startSettingActivity(context, Settings.ACTION_AIRPLANE_MODE_SETTINGS);
		return true;
	}

	@Override
	public Drawable getIcon(Context context, int display) {
		// Display 2 always gets the on drawable; any other value follows isActive.
		return (display == 2) ? context.getResources().getDrawable(
				R.drawable.action_airplane_default) : isActive(context) ? context
				.getResources().getDrawable(R.drawable.action_airplane_default)
				: context.getResources().getDrawable(
						R.drawable.action_airplane_off_default);
	}

	@Override
	public String getLabel(Context context) {
		return context.getString(R.string.aiplane_mode);
	}

	/**
	 * True only when the setting reads exactly 1; a missing setting yields false instead of an
	 * exception.
	 */
	protected boolean isActive(Context context) {
		try {
			return Settings.System.getInt(
					context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON) == 1;
		} catch (Settings.SettingNotFoundException e) {
		}
		return false;
	};

}
