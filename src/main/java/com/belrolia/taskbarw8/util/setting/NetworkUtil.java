/*
 * Toggles mobile data, airplane mode, Bluetooth and Wi-Fi. Mobile data is read and written by
 * reflection on hidden members of ConnectivityManager, or of the telephony service below API 9.
 * setMobileDataEnable reads the state back to report whether the change took. Airplane mode is
 * written to settings and broadcast directly on API 16 and below. From API 17,
 * toggleAirplaneWithRoot issues settings and broadcast command strings, but only when a_2.b() is
 * true; otherwise it shows the not-rooted toast. Bluetooth and Wi-Fi flip only from a settled on
 * or off state.
 */
package com.belrolia.taskbarw8.util.setting;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.a.a.a_2;
import com.a.a.b.b;
import com.belrolia.taskbarw8.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class NetworkUtil {
	public static boolean isMobileDataEnabled(Context context) {
		final ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean mobileEnabled = false;
		try {
			// The hidden getMobileDataEnabled method is looked up by name on the manager's runtime
			// class. Any failure prints a trace and leaves the result false.
			final Method conmanagerMethod = Class.forName(cManager.getClass().getName()).getDeclaredMethod("getMobileDataEnabled");
			conmanagerMethod.setAccessible(true);
			mobileEnabled = (Boolean) conmanagerMethod.invoke(cManager);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mobileEnabled;
	}

	public static boolean setMobileDataEnable(Context context, boolean enabled) {
		// API 9 is Android 2.3, the split the two helper comments describe.
		if (Build.VERSION.SDK_INT >= 9) {
			setMobileDataEnableV9(context, enabled);
		} else {
			setMobileDataEnableVOld(context, enabled);
		}
		// The result is inverted: true means the read-back state differs from the request. For
		// example, asking for true and reading false returns true.
		return isMobileDataEnabled(context) != enabled; // return true when failed
	}

	/**
	 * Mobile data of Android>= 2.3
	 */
	private static void setMobileDataEnableV9(Context context, boolean enabled) {
		final ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			// Reads the private mService field of the manager, then calls that object's
			// setMobileDataEnabled(boolean). Any reflection failure returns silently and is caught
			// only by the caller's read-back.
			final Field connectivityManagerField = Class.forName(cManager.getClass().getName())
					.getDeclaredField("mService");
			connectivityManagerField.setAccessible(true);
			final Object connectivityManagerService = connectivityManagerField.get(cManager);
			final Class connectivityManagerClazz = Class.forName(connectivityManagerService.getClass().getName());
			final Method setMobileDataEnabledMethod = connectivityManagerClazz.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);
			setMobileDataEnabledMethod.invoke(connectivityManagerService, enabled);
		} catch (Throwable t) {
			return;
		}
	}

	/**
	 * Mobile data of Android < 2.3
	 */
	private static void setMobileDataEnableVOld(Context context, boolean enabled) {
		final TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// The hidden getITelephony method yields the telephony service. Its
			// enableDataConnectivity or disableDataConnectivity is then chosen from the flag.
			final Class telephonyManagerClazz = Class.forName(telManager.getClass().getName());
			final Method getITelephonyMethod = telephonyManagerClazz.getDeclaredMethod("getITelephony");
			getITelephonyMethod.setAccessible(true);
			final Object telephonyService = getITelephonyMethod.invoke(telManager);

			final Class ITelephonyClazz = Class.forName(telephonyService.getClass().getName());
			Method mobileDataRelatedMethod;
			if (enabled) {
				mobileDataRelatedMethod = ITelephonyClazz.getDeclaredMethod("enableDataConnectivity");
			} else {
				mobileDataRelatedMethod = ITelephonyClazz.getDeclaredMethod("disableDataConnectivity");
			}
			mobileDataRelatedMethod.setAccessible(true);
			mobileDataRelatedMethod.invoke(telephonyService);
		} catch (Throwable e) {
			return;
		}
	}

	public static void toggleAirplaneMode(final Context ctx) {
		final Intent broadcast = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);

		// Call the change airplane mode
		boolean success = true;
		// A missing key gives -1, and any state other than 0 or 1 changes nothing.
		int airplaneModeState = Settings.System.getInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, -1);

		// Above 16 means API 17 and later.
		if (Build.VERSION.SDK_INT > 16) {
			// Newer releases need root to change the state
			switch (airplaneModeState) {
				case 0: {
					// 0 means airplane mode is off, so turn it on
					toggleAirplaneWithRoot(ctx, 1);
					break;
				}
				case 1: {
					// 1 means airplane mode is on, so turn it off
					toggleAirplaneWithRoot(ctx, 0);
					break;
				}
				default:
					break;
			}
		} else {
			switch (airplaneModeState) {
				case 0: {
					// 0 means airplane mode is off, so turn it on
					if (Settings.System.putInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1)) {
						// The "state" extra carries the new mode to receivers of
						// ACTION_AIRPLANE_MODE_CHANGED.
						broadcast.putExtra("state", true);
					} else {
						success = false;
					}
					break;
				}
				case 1: {
					// 1 means airplane mode is on, so turn it off
					if (Settings.System.putInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0)) {
						broadcast.putExtra("state", false);
					} else {
						success = false;
					}
					break;
				}
				default:
					// An unknown state clears success, so no broadcast is sent.
					success = false;
			}

			// If we successfully changed the airplane mode state
			if (success) {
				// Broadcast the change
				ctx.sendBroadcast(broadcast);
			}
		}
	}

	/**
	 * A nextSetting of 0 turns airplane mode off; any other value turns it on. Returns true only
	 * when every command was issued without throwing, which does not confirm the setting changed.
	 */
	private static boolean toggleAirplaneWithRoot(final Context ctx, final int nextSetting) {
		boolean result;
		if (a_2.b()) {
			try {
				b cmd;
				// Below API 17 the key is written to both the system and secure tables; from 17 on
				// only the global table is written.
				if (Build.VERSION.SDK_INT < 17) {
					if (nextSetting == 0) {
						cmd = new b(0, new String[] { "settings put system airplane_mode_on 0" });
						a_2.b(true).a(cmd);
						cmd = new b(0, new String[] { "settings put secure airplane_mode_on 0" });
						a_2.b(true).a(cmd);
						// Each branch ends by broadcasting the new state so listeners see the
						// change.
						cmd = new b(0, new String[] { "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state false" });
						a_2.b(true).a(cmd);
					} else {
						cmd = new b(0, new String[] { "settings put system airplane_mode_on 1" });
						a_2.b(true).a(cmd);
						cmd = new b(0, new String[] { "settings put secure airplane_mode_on 1" });
						a_2.b(true).a(cmd);
						cmd = new b(0, new String[] { "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state true" });
						a_2.b(true).a(cmd);
					}
				} else {
					if (nextSetting == 0) {
						cmd = new b(0, new String[] { "settings put global airplane_mode_on 0" });
						a_2.b(true).a(cmd);
						cmd = new b(0, new String[] { "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state false" });
						a_2.b(true).a(cmd);
					} else {
						cmd = new b(0, new String[] { "settings put global airplane_mode_on 1" });
						a_2.b(true).a(cmd);
						cmd = new b(0, new String[] { "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state true" });
						a_2.b(true).a(cmd);
					}

				}
				result = true;
			} catch (Throwable e) {
				result = false;
			}
		} else {
			// When a_2.b() is false, nothing is run; the user sees a long toast and the result is
			// false.
			Toast.makeText(ctx, R.string.alert_not_rooted, Toast.LENGTH_LONG).show();
			result = false;
		}
		return result;
	}

	public static void toggleBluetooth(Context context) {
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Only the settled on and off states toggle. While the adapter is turning on or off, or
		// where there is none, nothing happens.
		if (adapter != null) switch (adapter.getState()) {
			case BluetoothAdapter.STATE_ON:
				adapter.disable();
				break;
			case BluetoothAdapter.STATE_OFF:
				adapter.enable();
				break;
		}
	}

	public static void toggleWifi(Context context) {
		final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// The enabling, disabling and unknown states fall through, so a Wi-Fi change already under
		// way is left alone.
		switch (wifi.getWifiState()) {
			case WifiManager.WIFI_STATE_ENABLED:
				wifi.setWifiEnabled(false);
				break;
			case WifiManager.WIFI_STATE_DISABLED:
				wifi.setWifiEnabled(true);
				break;
		}
	}
}
