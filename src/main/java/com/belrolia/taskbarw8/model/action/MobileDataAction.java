package com.belrolia.taskbarw8.model.action;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.TaskbarApp;
import com.belrolia.taskbarw8.model.Action;
import com.belrolia.taskbarw8.util.setting.NetworkUtil;

/**
 * Mobile data toggle. Its icon and label refresh on the background-data setting broadcast.
 */
public class MobileDataAction extends Action {

	public MobileDataAction() {
		super(4);
	}

	private String getMobileDataStateName(Context context) {
		return isActive(context) ? context.getString(R.string.mobile_data)
				: context.getString(R.string.mobile_data_off);
	}

	@Override
	public void addReceiverFilters(IntentFilter f) {
		f.addAction("android.net.conn.BACKGROUND_DATA_SETTING_CHANGED");
	}

	@Override
	public void execute(final Context context) {
		try {
			// The old state is captured first so the delayed check can tell whether the change
			// took effect.
			final boolean state = NetworkUtil.isMobileDataEnabled(context);
			NetworkUtil.setMobileDataEnable(context, !state);
			// If the state did not change, open the phone settings instead
			new Handler().postDelayed(new Runnable() {

				// Runs 100 ms later on the calling thread's looper, so execute must be called from
				// a thread with a Looper.
				public void run() {
					boolean newState = NetworkUtil
							.isMobileDataEnabled(context);
					if (newState == state) {
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.setClassName("com.android.phone",
								"com.android.phone.Settings");

						startSettingActivity(context, intent);
					}
				}
			}, 100);
		} catch (Throwable e) {
			// Failures are logged and shown as a long toast with the exception message.
			e.printStackTrace();
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean executeLongClick(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName("com.android.phone", "com.android.phone.Settings");
		startSettingActivity(context, intent);
		return true;
	}

	@Override
	public Drawable getIcon(Context context, int state) {
		// State 2 always shows the enabled icon.
		if (state == 2) {
			return context.getResources().getDrawable(
					R.drawable.action_mobiledata_default);
		}
		return isActive(context) ? context.getResources().getDrawable(
				R.drawable.action_mobiledata_default) : context.getResources()
				.getDrawable(R.drawable.action_mobiledata_off_default);
	}

	@Override
	public String getLabel(Context context) {
		// Tries the operator name, then subtype, extra info and type name. If all are empty or the
		// result is "UNKNOWN", it uses the on/off string. Any exception also ends on the on/off
		// string.
		String label = null;
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mMobileInfo = cm
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			label = tm.getNetworkOperatorName();
			if (TextUtils.isEmpty(label))
				label = mMobileInfo.getSubtypeName();
			if (TextUtils.isEmpty(label))
				label = mMobileInfo.getExtraInfo();
			if (TextUtils.isEmpty(label))
				label = mMobileInfo.getTypeName();
			if (TextUtils.isEmpty(label) || label.equals("UNKNOWN"))
				label = getMobileDataStateName(context);
		} catch (Throwable t) {
			label = getMobileDataStateName(context);
		}
		return label;
	}

	public boolean isActive(Context context) {
		return NetworkUtil.isMobileDataEnabled(context);
	}

	@Override
	public boolean isSupportFeature() {
		// FEATUREMAP must map the telephony feature, or the unboxing throws.
		return TaskbarApp.FEATUREMAP
				.get(PackageManager.FEATURE_TELEPHONY);
	}

}
