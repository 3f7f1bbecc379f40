/*
 * Torch action that opens the SearchLight activity, offered only where TaskbarApp.FEATUREMAP
 * reports a camera flash. Before starting the activity it passes a collapse action string to
 * TaskbarService.setAction.
 */
package com.belrolia.taskbarw8.model.action;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.TaskbarApp;
import com.belrolia.taskbarw8.model.Action;
import com.belrolia.taskbarw8.model.action.ui.SearchLight;
import com.belrolia.taskbarw8.service.TaskbarService;

public class FlashLightAction extends Action {

	public FlashLightAction() {
		super(17);
	}

	@Override
	public void execute(Context context) {
		TaskbarService.setAction(context, "action.TASK_BAR_COLLAPSEPANLE");
		// Unlike the other actions here, this builds an explicit Intent for SearchLight and hands
		// it to startSettingActivity.
		startSettingActivity(context, new Intent(context, SearchLight.class));
	}

	@Override
	public Drawable getIcon(Context context, int display) {
		return context.getResources().getDrawable(R.drawable.action_torch_default);
	}

	@Override
	public String getLabel(Context context) {
		return context.getString(R.string.torch);
	}

	@Override
	public int[] getSupportSdks() {
		return new int[] { 9, Integer.MAX_VALUE };
	};

	@Override
	public boolean isSupportFeature() {
		return TaskbarApp.FEATUREMAP.get(PackageManager.FEATURE_CAMERA_FLASH);
	}

}
