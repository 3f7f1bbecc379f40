package com.belrolia.taskbarw8.model.action;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.model.Action;
import com.belrolia.taskbarw8.service.TaskbarService;
import com.belrolia.taskbarw8.ui.ConfirmationDialogActivity;

/**
 * Reboot always goes through a confirmation screen instead of acting at once.
 */
public class RebootAction extends Action {

	public RebootAction() {
		super(19);
	}

	@Override
	public void execute(Context context) {
		// The panel is collapsed before the confirmation activity starts.
		TaskbarService.setAction(context, "action.TASK_BAR_COLLAPSEPANLE");
		Intent intent = new Intent(context, ConfirmationDialogActivity.class);
		// The dialog learns which action to confirm from this action's id, passed under
		// "extra_action_recent".
		intent.putExtra("extra_action_recent",
				id);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public Drawable getIcon(Context context, int state) {
		return context.getResources()
				.getDrawable(R.drawable.action_reboot_default);
	}

	@Override
	public String getLabel(Context context) {
		return context.getString(R.string.reboot);
	}

	@Override
	public boolean isSupportFeature() {
		// Offered on every device, regardless of features.
		return true;
	}

}
