/*
 * Shortcut that opens the system Bluetooth settings screen with a fixed icon and label, offered
 * only where TaskbarApp.FEATUREMAP reports the Bluetooth feature.
 */
package com.belrolia.taskbarw8.model.action;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.provider.Settings;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.TaskbarApp;
import com.belrolia.taskbarw8.model.Action;

public class BluetoothSettingAction extends Action {

	public BluetoothSettingAction() {
		super(10);
	}

	@Override
	public void execute(Context context) {
		// Unlike BluetoothAction, a tap toggles nothing and goes straight to the settings screen.
		startSettingActivity(context, Settings.ACTION_BLUETOOTH_SETTINGS);
	}

	@Override
	public Drawable getIcon(Context context, int display) {
		return context.getResources().getDrawable(
				R.drawable.action_bluetooth_setting_default);
	}

	@Override
	public String getLabel(Context context) {
		return context.getString(R.string.bluetooth_setting);
	}

	@Override
	public boolean isSupportFeature() {
		return TaskbarApp.FEATUREMAP.get(PackageManager.FEATURE_BLUETOOTH);
	}
}
