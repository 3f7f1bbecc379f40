package com.belrolia.taskbarw8.model.action;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.TaskbarApp;
import com.belrolia.taskbarw8.model.Action;
import com.belrolia.taskbarw8.util.setting.CallUtil;

/**
 * Action that redials the most recent call. Its label is the contact name for that number.
 */
public class LastcallAction extends Action {

	public LastcallAction() {
		super(13);
	}

	@Override
	public void execute(Context context) {
		// ACTION_CALL places the call directly instead of opening the dialer first.
		context.startActivity(getLaunchIntent(context));
		super.execute(context);
	}

	@Override
	public Drawable getIcon(Context context, int state) {
		return context.getResources().getDrawable(R.drawable.action_call_default);
	}

	@Override
	public String getLabel(Context context) {
		return CallUtil.getContactName(context, CallUtil.getLastCall(context));
	}

	public Intent getLaunchIntent(Context context) {
		Uri phoneUri = Uri.parse("tel:" + CallUtil.getLastCall(context));
		Intent intent = new Intent(Intent.ACTION_CALL, phoneUri);
		// NEW_TASK lets this start from a non-activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	@Override
	public boolean isSupportFeature() {
		// Only checks that the telephony key is present, not its value.
		return TaskbarApp.FEATUREMAP
				.containsKey(PackageManager.FEATURE_TELEPHONY);
	}

}
