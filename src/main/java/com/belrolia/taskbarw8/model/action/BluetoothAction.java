/*
 * Quick-settings action that toggles Bluetooth through NetworkUtil on tap and opens Bluetooth
 * settings on long press. It registers for the adapter state change broadcast, and isActive asks
 * the default adapter for its state to choose the icon. isSupportFeature offers it only where
 * TaskbarApp.FEATUREMAP reports the Bluetooth feature.
 */
package com.belrolia.taskbarw8.model.action;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.provider.Settings;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.TaskbarApp;
import com.belrolia.taskbarw8.model.Action;
import com.belrolia.taskbarw8.util.setting.NetworkUtil;

public class BluetoothAction extends Action {

	public BluetoothAction() {
		super(3);
	}

	@Override
	public void addReceiverFilters(IntentFilter filter) {
		filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
	}

	@Override
	public void execute(Context context) {
		NetworkUtil.toggleBluetooth(context);
	}

	@Override
	public boolean executeLongClick(Context context) {
		startSettingActivity(context, Settings.ACTION_BLUETOOTH_SETTINGS);
		return true;
	}

	@Override
	public Drawable getIcon(Context context, int display) {
		// Display 2 always shows the on drawable; otherwise isActive decides.
		return (display == 2) ? context.getResources().getDrawable(
				R.drawable.action_bluetooth_default) : isActive(context) ? context
				.getResources().getDrawable(R.drawable.action_bluetooth_default)
				: context.getResources().getDrawable(
						R.drawable.action_bluetooth_off_default);
	}

	@Override
	public String getLabel(Context context) {
		return context.getString(R.string.bluetooth);
	}

	/**
	 * Only STATE_ON returns true, so the turning-on and turning-off states both read as off; any
	 * throw, such as from a null default adapter on a device without Bluetooth, also yields false.
	 */
	public boolean isActive(Context context) {
		try {
			switch (BluetoothAdapter.getDefaultAdapter().getState()) {
			case BluetoothAdapter.STATE_ON:
				return true;
			}
		} catch (Throwable e) {
		}
		return false;
	}

	@Override
	public boolean isSupportFeature() {
		return TaskbarApp.FEATUREMAP.get(PackageManager.FEATURE_BLUETOOTH);
	}
}
