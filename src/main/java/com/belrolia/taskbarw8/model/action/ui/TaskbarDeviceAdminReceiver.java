/*
 * Holds the device admin receiver and a small helper that checks whether that receiver is active
 * and locks the screen through it.
 */
package com.belrolia.taskbarw8.model.action.ui;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * The device admin the lock screen action needs (policy force-lock, res/xml/device_admin.xml).
 * The receiver itself reacts to nothing.
 */
public class TaskbarDeviceAdminReceiver extends DeviceAdminReceiver {

	/**
	 * Asks DevicePolicyManager about this receiver and locks through it.
	 */
	public static class DeviceAdminHelper {

		private final DevicePolicyManager mDPM;
		private final ComponentName mAdmin;

		private DeviceAdminHelper(Context context) {
			mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			// isAdminActive checks this exact component, so it reports true only after the user
			// has enabled this receiver as a device admin.
			mAdmin = new ComponentName(context, TaskbarDeviceAdminReceiver.class);
		}

		/**
		 * A new helper on each call; it keeps nothing between calls.
		 */
		public static DeviceAdminHelper getInstance(Context context) {
			return new DeviceAdminHelper(context);
		}

		public boolean isDeviceAdmin() {
			// Worth calling before lockScreen, which does no check of its own.
			return mDPM.isAdminActive(mAdmin);
		}

		/**
		 * Needs the admin to be active; lockNow throws a SecurityException otherwise.
		 */
		public void lockScreen(Context context) {
			mDPM.lockNow();
		}
	}
}
