package com.belrolia.taskbarw8.model.action.ui;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.model.Action;
import com.belrolia.taskbarw8.model.ActionFactory;
import com.belrolia.taskbarw8.service.TaskbarService;
import com.belrolia.taskbarw8.util.Config;
import com.belrolia.taskbarw8.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class HelperActivity extends FragmentActivity {

	private Action settingToggleAction;
	private boolean checkPermission=false;
	
	
	/**
	 * Runs the action at most once per call and always closes the activity, even when the action
	 * throws; a failure is shown. Clears the pending permission check, so the resume that follows
	 * a granted request does not run the action again.
	 */
	private void doAction() {
		checkPermission=false;
		if (settingToggleAction != null) {
			try {
				settingToggleAction.execute(this);
			} catch (Throwable e) {
				e.printStackTrace();
				Toast.makeText(this, "Err: " + e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		finish();
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100 && 
				settingToggleAction.isPermissionGrant(this)) {
            doAction();
		} else if (requestCode == 101) {
			// Locks only when the user granted device admin.
			if (resultCode == RESULT_OK) {
				TaskbarDeviceAdminReceiver.DeviceAdminHelper.getInstance(this).lockScreen(this);
			}
			finish();
		} else if (requestCode == 102) {
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				saveProfileImage(data.getData());
			}
			finish();
		}
	}

	
	/**
	 * Saves the picked image as the JPEG the taskbar reads its profile picture from, switches the
	 * profile to it and refreshes the taskbar. An image that cannot be read changes nothing.
	 */
	private void saveProfileImage(Uri uri) {
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			if (bitmap != null) {
				OutputStream out = new FileOutputStream(new File(Util.getDirFile(this),
						"com_belrolia_taskbarw8_ic_profile.jpg"));
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				Config.get(this).setShowIconProfile(false);
				TaskbarService.setAction(this, "action.TASK_BAR_REFESH_PROFILE");
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String action = getIntent().getAction();
		if ("com.rootuninstall.taskbarw8.action_device_amin".equals(action)) {
			// Asks for device admin; onActivityResult locks once it is granted.
			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
					new ComponentName(this, TaskbarDeviceAdminReceiver.class));
			startActivityForResult(intent, 101);
			return;
		} else if ("com.rootuninstall.taskbarw8.action_get_image".equals(action)) {
			// Lets the user pick an image; onActivityResult saves it as the profile picture.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, 102);
			return;
		}
		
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
