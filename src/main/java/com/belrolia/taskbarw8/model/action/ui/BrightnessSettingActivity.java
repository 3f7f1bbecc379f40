/*
 * Lets the user set screen brightness from a dialog-styled activity, or applies a brightness given
 * in an intent without showing any UI. onCreate picks the path by intent action: the toggle action
 * applies the extras directly, and any other action inflates the layout and starts the seek bar
 * and checkbox from the system settings. Every control change goes straight through setBrightness
 * to BrightnessAction. For the toggle action, onAttachedToWindow applies the extras again, with
 * its own defaults, and closes the activity.
 */
package com.belrolia.taskbarw8.model.action.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.belrolia.taskbarw8.CONST;
import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.model.action.BrightnessAction;
import com.belrolia.taskbarw8.util.DisplayUtil;
import com.belrolia.taskbarw8.util.LocaleUtil;

public class BrightnessSettingActivity extends Activity implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener, CONST {

	private SeekBar mSeekBar;
	private CheckBox mCheckBox;
	private int mOldBrightness;
    private int mOldAutomatic;	
	private boolean mAutomaticAvailable = true;
	private BrightnessAction mBrightnessAction;
	
	/**
	 * All brightness writes go through here, so mOldBrightness always holds the last level passed
	 * to BrightnessAction.
	 */
	private void setBrightness(int brightness, boolean automatic){
		mOldBrightness = brightness;	
		mBrightnessAction.setBrightness(getApplicationContext(), brightness, automatic);
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		Intent i = getIntent();
		// No layout is set for this action, so the extras are applied (defaults 160 and true) and
		// the activity finishes at once.
		if("com.rootuninstall.taskbarw8.action.TOGGLE_SETTING".equals(i.getAction())){
			setBrightness(i.getIntExtra("com.rootuninstall.taskbarw8.extra.DATA", 160),
                    i.getBooleanExtra("com.rootuninstall.taskbarw8.extra.DATA_2", true));
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Stored as 1 or 0 to match the integer read from SCREEN_BRIGHTNESS_MODE; the current
		// level is reapplied, e.g. progress 90 gives brightness 100.
		mOldAutomatic = (isChecked ? 1 : 0);
		setBrightness(mSeekBar.getProgress() + 10, mOldAutomatic == 1);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.button_ok){
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	   	
		LocaleUtil.setLocale(this);
    	
        // Both calls must come before setContentView, and the theme before super.onCreate, for the
        // dialog look to take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setTheme(android.R.style.Theme_Holo_Dialog);
        } else {
            setTheme(android.R.style.Theme_Dialog);
        }
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        
        mBrightnessAction = new BrightnessAction();

        if ("com.rootuninstall.taskbarw8.action.TOGGLE_SETTING".equals(i.getAction())) {
            setBrightness(i.getIntExtra("com.rootuninstall.taskbarw8.extra.DATA", 125),
                    i.getBooleanExtra("com.rootuninstall.taskbarw8.extra.DATA_2", false));
              
        }else {

            setContentView(R.layout.activity_setting_brightness);
            
            mAutomaticAvailable = DisplayUtil.isAutoBrightnessAvailable(this);

            // Seek bar is offset by 10 so the brightness never drops below 10 (range 10..255)
            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
            mSeekBar.setMax(245);
            
            try {
                mOldBrightness = Settings.System.getInt(
                        getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            } catch (Settings.SettingNotFoundException e) {
                // If the setting is missing, brightness starts at full, which puts the seek bar at
                // its maximum of 245.
                mOldBrightness = 255;
            }
                        
            mSeekBar.setProgress(mOldBrightness - 10);

            mCheckBox = (CheckBox) findViewById(R.id.automatic_mode);
	    if(mAutomaticAvailable){
                // The listener is attached before setChecked, so a stored automatic mode fires
                // onCheckedChanged and reapplies the current level in automatic mode.
                mCheckBox.setOnCheckedChangeListener(this);
                
                try {
                    mOldAutomatic = Settings.System.getInt(getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE);
                } catch (Settings.SettingNotFoundException e) {
                    mOldAutomatic = 0;
                }
                mCheckBox.setChecked(mOldAutomatic != 0);
	    }else{
	        // With no listener, mOldAutomatic stays 0, so seek bar changes always apply manual
	        // mode.
	        mCheckBox.setVisibility(View.GONE);
	    }

            // Attached only after setProgress, so the initial position writes nothing.
            mSeekBar.setOnSeekBarChangeListener(this);

            View done = findViewById(R.id.button_ok);
            done.setOnClickListener(this);
            
        }

	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// If the box was checked, the level is first applied in automatic mode; unchecking it then
		// fires onCheckedChanged, which sets mOldAutomatic to 0 and reapplies the level in manual
		// mode.
		setBrightness(progress + 10, 1 == mOldAutomatic);
		if (mCheckBox.isChecked())
			mCheckBox.setChecked(false);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
		
	}
}
