package com.belrolia.taskbarw8.model.action;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.widget.Toast;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.model.Action;
import com.belrolia.taskbarw8.util.SyncNowUtil;

/**
 * A tap runs SyncNowUtil.syncAll, and a long click opens the sync settings screen.
 */
public class SyncNowAction extends Action {

	public SyncNowAction() {
		super(12);
	}

	@Override
	public void execute(Context context) {
		// Any failure is logged and shown as a long toast with its message instead of propagating.
		try {
			SyncNowUtil.syncAll(context);
		} catch (Throwable e) {
			e.printStackTrace();
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean executeLongClick(Context context) {
		startSettingActivity(context, Settings.ACTION_SYNC_SETTINGS);
		return true;
	}

	@Override
	public Drawable getIcon(Context context, int state) {
		return context.getResources().getDrawable(R.drawable.action_sync_default);
	}

	@Override
	public String getLabel(Context context) {
		return context.getString(R.string.sync_now);
	}

}
