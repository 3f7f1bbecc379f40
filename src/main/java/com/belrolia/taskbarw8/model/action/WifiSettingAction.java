package com.belrolia.taskbarw8.model.action;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.provider.Settings;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.model.Action;

/**
 * Opens the system Wi-Fi settings screen. It has no toggle and no live state.
 */
public class WifiSettingAction extends Action {

	public WifiSettingAction() {
		super(11);
	}

	@Override
	public void execute(Context context) {
		// Goes through startSettingActivity, the same path other settings shortcuts use.
		startSettingActivity(context, new Intent(Settings.ACTION_WIFI_SETTINGS));
	}

	@Override
	public Drawable getIcon(Context context, int state) {
		return context.getResources().getDrawable(R.drawable.action_wifi_setting_default);
	}

	@Override
	public String getLabel(Context context) {
		return context.getString(R.string.wifi_setting);
	}

}
