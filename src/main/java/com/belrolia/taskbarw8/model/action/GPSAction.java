package com.belrolia.taskbarw8.model.action;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.TaskbarApp;
import com.belrolia.taskbarw8.model.Action;

/**
 * Quick-settings action for GPS. It flips the provider directly when the settings widget receiver
 * is usable. Otherwise it opens the location settings screen.
 */
public class GPSAction extends Action {

	public static boolean GPSTOGGLABLE = false;

	public GPSAction() {
		super(5);
	}

	/**
	 * Sets GPSTOGGLABLE to true only when the settings package has an exported
	 * SettingsAppWidgetProvider receiver. Below SDK 8 the flag is always false. A missing settings
	 * package leaves the flag unchanged.
	 */
	public static void checkGPSTogglity(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			GPSTOGGLABLE = false;
			return;
		}
		PackageManager pkgManager = context.getPackageManager();
		try {
			PackageInfo pkgInfo = pkgManager.getPackageInfo(
					"com.android.settings",
					PackageManager.GET_RECEIVERS);
			if (pkgInfo != null) {
				for (ActivityInfo actInfo : pkgInfo.receivers) {
					if (actInfo.name
							.equals("com.android.settings.widget.SettingsAppWidgetProvider")
							&& actInfo.exported)
						GPSTOGGLABLE = true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	@Override
	public void execute(Context context) {
		// The flag is set by checkGPSTogglity, so that must run first or every tap opens settings.
		if (GPSTOGGLABLE) {
			// The target is the opposite of the current state read from the allowed-providers
			// setting.
			boolean state = !isActive(context);
			try {
				Settings.Secure.setLocationProviderEnabled(
						context.getContentResolver(),
						LocationManager.GPS_PROVIDER, state);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(
						context, 0, new Intent(
								"android.appwidget.action.APPWIDGET_UPDATE"),
						0);
				pendingIntent.send();
			} catch (Throwable th) {
				th.printStackTrace();
			}

			// Ask the settings widget provider to toggle GPS when the direct write did not take
			if (isActive(context) != state) {
				Intent poke = new Intent();
				poke.setClassName("com.android.settings",
						"com.android.settings.widget.SettingsAppWidgetProvider");
				poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
				poke.setData(Uri.parse("3"));
				context.sendBroadcast(poke);
			}
		} else {
			// With no toggle route, a tap behaves like a long click.
			executeLongClick(context);
		}
	}

	@Override
	public boolean executeLongClick(Context context) {
		startSettingActivity(context, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		return true;
	}

	@Override
	public Drawable getIcon(Context context, int state) {
		// State 2 always shows the enabled icon, whatever the real GPS state.
		if (state == 2)
			return context.getResources().getDrawable(
					R.drawable.action_gps_default);
		return isActive(context) ? context.getResources().getDrawable(
				R.drawable.action_gps_default) : context.getResources()
				.getDrawable(R.drawable.action_gps_off_default);
	}

	@Override
	public String getLabel(Context context) {
		return context.getString(R.string.gps);
	}

	/**
	 * GPS counts as on when the allowed-providers list contains the GPS provider name.
	 */
	public boolean isActive(Context context) {
		String state = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		return state.contains(LocationManager.GPS_PROVIDER);
	}

	@Override
	public boolean isSupportFeature() {
		return TaskbarApp.FEATUREMAP
				.get(PackageManager.FEATURE_LOCATION_GPS);
	}

}
