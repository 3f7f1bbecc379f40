package com.belrolia.taskbarw8.model.action.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.model.Action;
import com.belrolia.taskbarw8.model.ActionFactory;

public class HelperActivity extends FragmentActivity {

	private Action settingToggleAction;
	private boolean checkPermission=false;
	
	
	/**
	 * Runs the action at most once per call and always closes the activity, even when the action
	 * throws.
	 */
	private void doAction() {
		if (settingToggleAction != null) {
			try {
				settingToggleAction.execute(this);
			} catch (Throwable e) {}
		}
		finish();
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100 && 
				settingToggleAction.isPermissionGrant(this)) {
            doAction();
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			// the intent action carries the numeric id of the action to run
			int settingId = Integer.parseInt(getIntent().getAction());
			settingToggleAction = ActionFactory.create(settingId);
			if (settingToggleAction.needRequestPermisson(this)) {
                if (!settingToggleAction.isPermissionGrant(this)) {
                	// Lets onResume re-check the grant once the permission screen closes.
                	checkPermission=true;
                    // Request code 100 must match the checks in onActivityResult and
                    // onRequestPermissionsResult.
                    settingToggleAction.requestPermisson(this, 100);
                } else {
                    doAction();
                }
            } else {
                doAction();
            }
		} catch (Throwable e) {
			// A non-numeric intent action or any failure while creating the action just closes the
			// activity.
			finish();
		}
	}

	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 100) {
			if (settingToggleAction.isPermissionGrant(this)) {
                doAction();
            } else {
                Toast.makeText(this,
                        R.string.dont_have_permission_do_this, Toast.LENGTH_SHORT).show();
                finish();
            }
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		if (checkPermission) {
			if (settingToggleAction.isPermissionGrant(this)) {
				doAction();
			} else {
				finish();
			}
			// Cleared so later resumes do not check or run the action again.
			checkPermission=false;
		}
	}
	
	
}
