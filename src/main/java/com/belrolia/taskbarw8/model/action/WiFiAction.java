package com.belrolia.taskbarw8.model.action;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.model.Action;
import com.belrolia.taskbarw8.util.setting.NetworkUtil;

/**
 * Wi-Fi toggle whose label shows the connected SSID when there is one.
 */
public class WiFiAction extends Action {

	public WiFiAction() {
		super(2);
	}

	private String getLableByState(Context context) {
		return context.getString(isActive(context) ? R.string.wifi
				: R.string.wifi_off);
	}

	@Override
	public void addReceiverFilters(IntentFilter f) {
		// The icon and label refresh on Wi-Fi state change broadcasts.
		f.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
	}

	@Override
	public void execute(Context context) {
		NetworkUtil.toggleWifi(context);
	}

	@Override
	public boolean executeLongClick(Context context) {
		// A long click is consumed without opening anything.
		return true;
	}

	@Override
	public String flatten() {
		// Returns null rather than a serialized form.
		return null;
	}

	@Override
	public Drawable getIcon(Context context, int state) {
		if (state == 2) {
			return context.getResources().getDrawable(
					R.drawable.action_wifi_default);
		}
		return isActive(context) ? context.getResources().getDrawable(
				R.drawable.action_wifi_default) : context.getResources()
				.getDrawable(R.drawable.action_wifi_off_default);
	}

	@Override
	public String getLabel(Context context) {
		String label = null;
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		try {
			WifiInfo wi = wm.getConnectionInfo();
			// Null connection info or a network id of -1 means no network is connected, so the
			// on/off string is used. Exceptions and empty SSIDs fall back the same way below.
			if (wi == null || wi.getNetworkId() == -1)
				label = getLableByState(context);
			else
				label = wi.getSSID();
		} catch (Throwable t) {
		}
		if (TextUtils.isEmpty(label))
			label = getLableByState(context);
		return label;
	}

	protected boolean isActive(Context context) {
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// Only the fully enabled state counts as on. Enabling, disabling and unknown all read as
		// off.
		switch (wm.getWifiState()) {
		case WifiManager.WIFI_STATE_DISABLED:
		case WifiManager.WIFI_STATE_DISABLING:
			return false;
		case WifiManager.WIFI_STATE_ENABLED:
			return true;
		case WifiManager.WIFI_STATE_ENABLING:
		case WifiManager.WIFI_STATE_UNKNOWN:
		default:
			return false;
		}
	}

}
