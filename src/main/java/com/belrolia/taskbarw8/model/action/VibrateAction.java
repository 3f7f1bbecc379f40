package com.belrolia.taskbarw8.model.action;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.provider.Settings;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.model.Action;

/**
 * Toggles vibrate ringer mode. Its icon refreshes on ringer mode change broadcasts.
 */
public class VibrateAction extends Action {

	public VibrateAction() {
		super(14);
	}

	@Override
	public void addReceiverFilters(IntentFilter f) {
		f.addAction("android.media.RINGER_MODE_CHANGED");
	}

	@Override
	public void execute(Context context) {
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// Silent and normal both go to vibrate, and vibrate returns to normal. So silent is never
		// restored: silent, then vibrate, then normal.
		switch (am.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
		case AudioManager.RINGER_MODE_NORMAL:
			am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			break;
		}
	}

	@Override
	public boolean executeLongClick(Context context) {
		startSettingActivity(context, Settings.ACTION_SOUND_SETTINGS);
		return true;
	}

	@Override
	public Drawable getIcon(Context context, int state) {
		// State 2 always shows the vibrate-on icon.
		if (state == 2) {
			return context.getResources().getDrawable(
					R.drawable.action_vibrate_default);
		}
		return isActive(context) ? context.getResources().getDrawable(
				R.drawable.action_vibrate_default) : context.getResources()
				.getDrawable(R.drawable.action_vibrate_off_default);
	}

	@Override
	public String getLabel(Context context) {
		return context.getString(R.string.vibration_mode);
	}

	/**
	 * Only vibrate mode counts as active, so silent reads as off.
	 */
	public boolean isActive(Context context) {
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		return am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
	}

}
