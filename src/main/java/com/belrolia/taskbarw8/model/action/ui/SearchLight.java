/*
 * Turns the flash on and off in step with the screen's lifecycle, through one private setTorch
 * step that picks the camera API by platform level. On newer platforms only the id of a camera
 * with a flash is remembered. On older ones the opened Camera is held between the on and off
 * calls, so those calls must alternate.
 */
package com.belrolia.taskbarw8.model.action.ui;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.belrolia.taskbarw8.R;

/**
 * Keeps the camera flash lit while the screen is shown (from onResume to onPause). A tap on the
 * screen closes it. From Marshmallow on the torch is switched through CameraManager on the first
 * camera with a flash; before that the old Camera API is opened in torch mode.
 */
public class SearchLight extends Activity implements View.OnClickListener {

	private Camera mCamera;
	/**
	 * Found on the first setTorch call and reused afterwards. It stays null when no camera reports
	 * a flash, and then the lookup runs again on every call.
	 */
	private String mCameraId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_light);
		findViewById(R.id.light).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setTorch(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		setTorch(false);
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	/**
	 * Failures (no flash, camera in use) leave the torch off; the screen is still shown.
	 */
	private void setTorch(boolean on) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
				if (mCameraId == null) {
					for (String id : manager.getCameraIdList()) {
						// The characteristic can be absent, so a null value counts as no flash
						// instead of failing on unboxing.
						if (Boolean.TRUE.equals(manager.getCameraCharacteristics(id)
								.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
							mCameraId = id;
							break;
						}
					}
				}
				if (mCameraId != null) {
					manager.setTorchMode(mCameraId, on);
				}
			} else if (on) {
				mCamera = Camera.open();
				Camera.Parameters parameters = mCamera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				mCamera.setParameters(parameters);
				mCamera.startPreview();
			} else if (mCamera != null) {
				// Releasing the camera also ends torch mode and lets other apps open it.
				mCamera.release();
				mCamera = null;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
