/*
 * Routes system and app broadcasts to the taskbar services. Configuration changes restart
 * TaskbarService with that action, and battery changes refresh the notification. Screen on and off
 * start or stop app watching, package adds and removes go to ControlService, and radio changes and
 * every unmatched action refresh the quick settings view through mService. The instance built with
 * a TaskbarService is attached and detached through register and unregister, which share the
 * registered flag.
 */
package com.belrolia.taskbarw8.service;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.belrolia.taskbarw8.model.Action;
import com.belrolia.taskbarw8.util.Config;
import com.belrolia.taskbarw8.util.Util;

public class BroadcastReceiverEx extends BroadcastReceiver {

	private TaskbarService mService;
	/**
	 * True only after registerReceiver succeeded, so repeated register calls add nothing and
	 * unregister never detaches a receiver Android does not hold, which would throw
	 * IllegalArgumentException.
	 */
	boolean registered = false;

	public BroadcastReceiverEx() {

	}

	public BroadcastReceiverEx(TaskbarService service) {
		this.mService = service;
	}

	private void refreshQuickSeting() {
		mService.updateViewSeting();
	}

	private void updateXposedNavbarStatus(boolean hidden) {
		mService.updateXposedNavbarStatus(hidden);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		Config config = Config.get(context);

		// The change is forwarded as a service start rather than handled here, so TaskbarService
		// does the relayout on its own.
		if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
			context.startService(new Intent(context, TaskbarService.class)
					.setAction(Intent.ACTION_CONFIGURATION_CHANGED));
		} else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
			// Checked again here because the style can change after register built its filter;
			// with style 0 a battery broadcast already in the filter is ignored.
			if (config.getNotificationStyle() == 1)
				Util.updateNotification(context, config.isNotificationEnabled());
		} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			// A missing extra yields -1, which falls to default; only the settled on and off
			// states refresh, so transitional states cause no redraw.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			switch (state) {
			case BluetoothAdapter.STATE_ON:
			case BluetoothAdapter.STATE_OFF:
				refreshQuickSeting();
				break;
			default:
				break;
			}
		} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			// Enabled, disabled and enabling refresh, while disabling and unknown states are
			// skipped.
			int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
			switch (state) {
			case WifiManager.WIFI_STATE_ENABLED:
				refreshQuickSeting();
				break;
			case WifiManager.WIFI_STATE_DISABLED:
				refreshQuickSeting();
				break;
			case WifiManager.WIFI_STATE_ENABLING:
				refreshQuickSeting();
				break;
			default:
				break;
			}
		} else if (ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED.equals(action)) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// A device without a mobile radio has no mobile network info.
			NetworkInfo.State mobileState = mobile == null ? NetworkInfo.State.UNKNOWN : mobile.getState();

			// Every mobile state, UNKNOWN included, ends in the same refresh.
			switch (mobileState) {
			case CONNECTED:
			case DISCONNECTED:
				refreshQuickSeting();
				break;
			default:
				refreshQuickSeting();
				break;
			}
		} else if ("com.ru.anyxposed.intent.action.ACTION_NAVBAR_STATUS".equals(action)) {
			// A broadcast without the status extra counts as the navigation bar being shown.
			boolean hidden = intent.getBooleanExtra("status", false);
			updateXposedNavbarStatus(hidden);
		} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			// App watching is stopped only in launcher-only mode, but screen on always restarts
			// it.
			if (config.isShowOnlyOnLaunchers())
				TaskbarService.setAction(context, "com.belrolia.taskbarw8.STOP_APP_WATCH");
		} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
			TaskbarService.setAction(context, "com.belrolia.taskbarw8.START_APP_WATCH");
		} else if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			// Registered in the manifest for the package scheme; ControlService updates the list.
			context.startService(new Intent(context, ControlService.class)
					.setAction(Intent.ACTION_PACKAGE_ADDED.equals(action) ? "action.com.belrolia.taskbarw8.ADDED_PACKAGE"
							: "action.com.belrolia.taskbarw8.REMOVED_PACKAGE")
					.putExtra("com.rootuninstall.taskbarw8.extra.DATA", intent.getData().getSchemeSpecificPart()));
		} else {
			// Broadcasts added by each Action's receiver filters arrive here, so any such state
			// change redraws the settings view.
			refreshQuickSeting();
		}
	}

	/**
	 * Battery updates are filtered in only for notification style 1, and each configured Action
	 * adds its own broadcasts. A failed registration is logged and leaves registered false, so a
	 * later call tries again.
	 */
	public void register(TaskbarService service, Handler handler) {
		if (!registered) {
			final Config config = Config.get(service);

			IntentFilter intentFilter = new IntentFilter();
			if (config.getNotificationStyle() == 1)
				intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

			intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);

			intentFilter.addAction(Intent.ACTION_SCREEN_ON);
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

			intentFilter.addAction("com.ru.anyxposed.intent.action.ACTION_NAVBAR_STATUS");

			for (Action action : Util.convertToAction(config.getListSetting())) {
				action.addReceiverFilters(intentFilter);
			}

			try {
				service.registerReceiver(this, intentFilter);
				registered = true;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Safe to call repeatedly or before register: without a successful registration nothing
	 * happens.
	 */
	public void unregister(Context context) {
		if (registered) {
			context.unregisterReceiver(this);
			registered = false;
		}
	}

}
