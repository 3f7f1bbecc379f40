/*
 * Brightness control. A tap opens BrightnessSettingActivity, and getLayout builds a reusable panel
 * with a slider, an optional auto-brightness checkbox and a percentage label. getLayout stores the
 * context and wires this object as the slider and checkbox listener, so the callbacks act only
 * after it has run. Each user change flows into setBrightness, which writes the system brightness
 * mode and level and shows a one-pixel overlay so a manual level takes effect at once.
 */
package com.belrolia.taskbarw8.model.action;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.TaskbarApp;
import com.belrolia.taskbarw8.model.Action;
import com.belrolia.taskbarw8.model.action.ui.BrightnessSettingActivity;
import com.belrolia.taskbarw8.util.DisplayUtil;

public class BrightnessAction extends Action implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
	private WindowManager mWM;
	private LayoutInflater mInflater;

	private SeekBar seekBar;
	/**
	 * Saved by getLayout; the listener callbacks check it for null and use it for their settings
	 * writes.
	 */
	private Context context;
	/**
	 * view holds the one-pixel overlay currently added by setBrightness, or null in automatic
	 * mode.
	 */
	private View view, v;
	private TextView percent;
	private CheckBox checkBox;

	public BrightnessAction() {
		super(8);
	}

	public void addReceiverFilters(IntentFilter filter) {
	}

	/**
	 * Clears the auto checkbox when it is checked, which fires onCheckedChanged with false and so
	 * switches to manual mode.
	 */
	public void changestateCheck() {
		if (checkBox != null && checkBox.isChecked()) {
			checkBox.setChecked(false);
		}
	}

	public void execute(Context context) {
		Intent nIntent = new Intent(context, BrightnessSettingActivity.class);
		nIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(nIntent);
	}

	public boolean executeLongClick(Context context) {
		startSettingActivity(context, Settings.ACTION_DISPLAY_SETTINGS);
		return true;
	}

	public Drawable getIcon(Context context, int display) {
		return context.getResources().getDrawable(R.drawable.action_brightness_default);
	}

	public String getLabel(Context context) {
		return context.getString(R.string.brightness);
	}

	/**
	 * Child views are found once and kept, but their values and listeners are refreshed from the
	 * current settings on every call.
	 */
	public View getLayout(final Context context) {
		this.context = context;
		if (v == null) {
			v = LayoutInflater.from(context).inflate(R.layout.item_brightness, null);
		}
		if (seekBar == null) {
			seekBar = (SeekBar) v.findViewById(R.id.control_brightness);
		}
		// The slider covers 0 to 245 and every reading adds 10, giving levels 10 to 255.
		seekBar.setMax(245);
		// Detached while the stored values are shown, so showing them writes nothing.
		seekBar.setOnSeekBarChangeListener(null);
		// A stored level of 128 shows as progress 118.
		seekBar.setProgress(DisplayUtil.getValueBrightness(context) - 10);
		// Without this feature entry the checkbox is hidden and never gets a listener.
		if (TaskbarApp.FEATUREMAP.get("com.mivavan.onetap.AUTO_BRIGHTNESS")) {
			if (checkBox == null) {
				checkBox = (CheckBox) v.findViewById(R.id.auto_brightness);
			}
			// Detaching the listener before setChecked keeps the refresh from writing the mode
			// back.
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked(DisplayUtil.isAutoBrightness(context));
			checkBox.setOnCheckedChangeListener(this);

		} else {
			v.findViewById(R.id.auto_brightness).setVisibility(View.GONE);
		}
		if (percent == null) {
			percent = (TextView) v.findViewById(R.id.percent_brightness);
		}
		percent.setText(context.getString(R.string.percent_brightness, DisplayUtil.getBrightnessPercent(context)));
		seekBar.setOnSeekBarChangeListener(this);
		return v;

	}

	public boolean isSupportFeature() {
		return true;
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (context != null) {
			// Keeps the slider's level, progress plus 10, and changes only the mode.
			setBrightness(context, seekBar.getProgress() + 10, isChecked);
		}

	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (context != null && seekBar.equals(this.seekBar)) {
			// Progress 0 shows (10 / 255) * 100 = 3.9, cut to 3 percent; progress 245 shows 100.
			percent.setText(context.getString(R.string.percent_brightness, (int) (((progress + 10) / 255f) * 100)));
			// Unchecking fires onCheckedChanged, which switches to manual before isAutoBrightness
			// is read on the next line.
			changestateCheck();
			setBrightness(context, progress + 10, DisplayUtil.isAutoBrightness(context));
		}

	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Function use to set brightness of screen
	 */
	public void setBrightness(Context context, int value, boolean auto) {
		// Levels below 10 are raised to 10, the slider's own lowest level.
		if (value < 10) value = 10;
		// Created on first use; the window manager comes from the application context.
		if (mWM == null || mInflater == null) {
			mWM = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		// Set mode brightness manual or auto
		try {
			// Mode 1 is automatic and 0 is manual. A failure is only printed, and the overlay step
			// still runs.
			Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, auto ? 1 : 0);
		} catch (Throwable e1) {
			e1.printStackTrace();
		}
		// In automatic mode the stored manual level is left as it was.
		if (!auto) {
			try {
				Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		// Set brightness display
		try {
			// A 1x1 overlay carrying screenBrightness applies the manual level to the screen at
			// once. The new view is added before the old one is removed, so an overlay always holds
			// the level; automatic mode keeps none.
			View oldView = view;
			view = auto ? null : mInflater.inflate(R.layout.item_action, null);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, 1,
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
					PixelFormat.TRANSLUCENT);
			// Level 255 gives 1.0 and level 10 about 0.04.
			params.screenBrightness = (value) / 255f;
			if (view != null) mWM.addView(view, params);
			if (oldView != null) {
				mWM.removeView(oldView);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

}
