package com.belrolia.taskbarw8.model.action;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.model.Action;
import com.belrolia.taskbarw8.model.action.ui.TaskbarDeviceAdminReceiver;
import com.belrolia.taskbarw8.service.TaskbarService;
import com.belrolia.taskbarw8.model.action.ui.HelperActivity;

/**
 * Locks the screen through device admin, available from Froyo on.
 */
public class LockScreenAction extends Action {

	public LockScreenAction() {
		super(18);
	}

	@Override
	public void execute(Context context) {
		// The panel is collapsed before either locking or showing the admin request.
		TaskbarService.setAction(context, "action.TASK_BAR_COLLAPSEPANLE");
		TaskbarDeviceAdminReceiver.DeviceAdminHelper helper = TaskbarDeviceAdminReceiver.DeviceAdminHelper
				.getInstance(context);
		// Locking needs device admin rights. Without them the helper activity is started to
		// request them, and this tap does not lock.
		if (helper.isDeviceAdmin()) {
			helper.lockScreen(context);
		} else {
			Intent intent = new Intent(context, HelperActivity.class);
			intent.setAction("com.rootuninstall.taskbarw8.action_device_amin");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}

	}

	@Override
	public Drawable getIcon(Context context, int state) {
		return context.getResources().getDrawable(R.drawable.action_lock_default);
	}

	@Override
	public String getLabel(Context context) {
		return context.getString(R.string.lock_screen);
	}

	@Override
	public int[] getSupportSdks() {
		// MAX_VALUE leaves the upper bound of the supported range open.
		return new int[] { Build.VERSION_CODES.FROYO, Integer.MAX_VALUE };
	}

	@Override
	public boolean isSupportFeature() {
		return super.isSupportFeature();
	}

}
