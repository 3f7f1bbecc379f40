/*
 * Runs a store licence check from one shared instance bound to the first activity passed to
 * getInstance. doCheck builds a LicenseChecker with a server-managed policy whose cached data is
 * encrypted with the given salt, the package name and the device id. It then starts the check with
 * either the caller's callback or the built-in one, which shows the unlicensed dialog on a
 * refusal. onDestroy releases the checker and clears the shared instance.
 */
package com.mivavan.common.licensing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.util.Intents;

public class MarketLicensingWrapper {

	private static MarketLicensingWrapper instance = null;

	Activity activity = null;

	/**
	 * Later calls return the existing instance and ignore their activity argument until onDestroy
	 * clears it.
	 */
	public static final MarketLicensingWrapper getInstance(Activity activity) {
		if (instance == null) {
			synchronized (MarketLicensingWrapper.class) {
				instance = new MarketLicensingWrapper();
				instance.activity = activity;
			}
		}
		return instance;
	}

	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;

	public void doCheck(String BASE64_PUBLIC_KEY, byte[] SALT,
			LicenseCheckerCallback callback) {
		// the device id comes from android_id, with a fixed fallback
		String deviceId = "deviceId";
		try {
			// If reading ANDROID_ID throws, the literal "deviceId" stays as the id.
			deviceId = Settings.Secure.getString(
					activity.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Throwable e) {
		}

		// Construct the LicenseChecker with a Policy.

		mLicenseCheckerCallback = callback;

		// A null callback selects MyLicenseCheckerCallback, which reacts only to a refusal.
		if (mLicenseCheckerCallback == null) {
			mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		}

		// Each call builds a new checker and stores it over any earlier one.
		mChecker = new LicenseChecker(activity.getApplicationContext(),
				new ServerManagedPolicy(activity.getApplicationContext(),
						new AESObfuscator(SALT, activity.getPackageName(), deviceId)),
				BASE64_PUBLIC_KEY); // Your public licensing key.

		doCheck();

	}

	private void doCheck() {
		mChecker.checkAccess(mLicenseCheckerCallback);
	}

	public synchronized void onDestroy() {
		// Nothing happens unless a checker exists, so the shared instance survives an onDestroy
		// that comes before doCheck.
		if (mChecker != null) {
			mChecker.onDestroy();
			mChecker = null;
			instance = null;
		}
	}

	protected void showDialog() {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.unlicensed_dialog_title)
				.setMessage(R.string.unlicensed_dialog_body)
				.setPositiveButton(R.string.buy_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intents.startMarketAppActivity(activity, activity.getPackageName());
								activity.finish();
							}
						})
				.setNegativeButton(R.string.quit_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								activity.finish();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						activity.finish();
					}

				})
				.create().show();
	}

	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

		public void allow() {

		}

		public void dontAllow() {
			// nothing to show once the activity is finishing
			if (activity.isFinishing()) {
				return;
			}

			showDialog();
		}

		public void applicationError(
				LicenseCheckerCallback.ApplicationErrorCode errorCode) {
			if (activity.isFinishing()) {
				return;
			}
		}

	}

}
