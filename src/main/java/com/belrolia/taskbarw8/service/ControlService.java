/*
 * Handles intents one at a time on IntentService's worker thread, choosing work by the action
 * string. It toggles whether the taskbar runs, kills apps, stores recent actions, runs power
 * commands and keeps the taskbar database in step with package installs and removals. Database
 * changes are mirrored to TaskbarService by starting it with ADD_PACKAGE_TOP or REMOVE_PACKAGE and
 * the package name. Toasts are posted to the main looper because this thread has no looper of its
 * own.
 */
package com.belrolia.taskbarw8.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.a.a.a_2;
import com.a.a.b.b;
import com.belrolia.taskbarw8.CONST;
import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.db.TaskbarDb;
import com.belrolia.taskbarw8.model.Action;
import com.belrolia.taskbarw8.model.ActionFactory;
import com.belrolia.taskbarw8.model.action.AppLaunchAction;
import com.belrolia.taskbarw8.util.Config;
import com.belrolia.taskbarw8.util.Util;

public class ControlService extends IntentService implements CONST {

	public ControlService() {
		super("ControlService");
	}

	/**
	 * A package counts only if it has both application info and a launcher intent. An uninstalled
	 * package makes getApplicationInfo throw NameNotFoundException, so the result is false, and so
	 * is a package with no launcher activity.
	 */
	private boolean isLaunchablePackage(Context context, String packageName) {
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
			Intent intent = pm.getLaunchIntentForPackage(packageName);
			return ai != null && intent != null;
		} catch (Throwable e) {
			// not installed or not resolvable: treat as not launchable
		}
		return false;
	}

	private void showToast(int resId) {
		showToast(getString(resId));
	}

	/**
	 * A fresh Handler on the main looper is needed because onHandleIntent runs off the UI thread,
	 * where Toast cannot be shown directly.
	 */
	private void showToast(final String msg) {
		final Handler mHandler = new Handler(getMainLooper());

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The hasPackageAction check makes a repeated broadcast for the same package do nothing, so no
	 * duplicate entry is inserted or sent to TaskbarService.
	 */
	private void updatePackage(Context context, String packageName) {
		final TaskbarDb mDB = TaskbarDb.getInstance(context);

		Action action = new AppLaunchAction(packageName);
		if (!mDB.hasPackageAction(packageName)) {
			action.setOrder(-1);
			mDB.insertAction(action);

			mDB.increaseOrderByOne();

			context.startService(new Intent(context, TaskbarService.class)
					.setAction("action.ADD_PACKAGE_TOP").putExtra("pkg", packageName));
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();

		if ("action.Notification_Click".equals(action)) {

			Config config = Config.get(this);

			// Stopping updates the notification with true even if notifications are off, while
			// starting uses the configured setting.
			if (config.isRunning()) {
				config.setRunning(false);

				Intent service = new Intent(this, TaskbarService.class);
				stopService(service);

				Util.updateNotification(this, true);
			} else {
				config.setRunning(true);
				
				Intent service = new Intent(this, TaskbarService.class);
				service.setAction("action.REFRESH");
				startService(service);

				Util.updateNotification(this, config.isNotificationEnabled());
			}
		} else if ("action.com.belrolia.taskbarw8.kill_app_Click".equals(action)) {
			showToast(Util.killAllApp(this));
		} else if ("action.com.belrolia.taskbarw8.ACTION_ADD_TO_RECENT".equals(action)) {
			// Stored only when both the id and the data are present; a zero id or empty data is
			// dropped without a message.
			String extraData = intent.getExtras().getString("extra_action_recent");
			int ID = intent.getExtras().getInt("id_action_recent");
			if (ID != 0 && !TextUtils.isEmpty(extraData)) {
				Action actionRecent = ActionFactory.create(ID, extraData);

				TaskbarDb.getInstance(this).insertActionToFolderSpecial(actionRecent, 4);
			}
		} else if ("action.com.belrolia.taskbarw8.POWEROFF".equals(action)) {
			// When a_2.c() is false the not-rooted toast is shown instead, and any exception from
			// running the command is only logged.
			if (a_2.c()) {
				try {
					b cmd = new b(0, new String[] { "reboot -p" });
					a_2.b(true).a(cmd);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			} else {
				showToast(R.string.alert_not_rooted);
			}
		} else if ("action.com.belrolia.taskbarw8.REBOOT".equals(action)) {
			if (a_2.c()) {
				try {
					a_2.d();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			} else {
				showToast(R.string.alert_not_rooted);
			}
		} else if ("action.com.belrolia.taskbarw8.ADDED_PACKAGE".equals(action)) {
			final String packageName = intent.getStringExtra("com.rootuninstall.taskbarw8.extra.DATA");
			// Besides adding the app, a new install refreshes the launcher ignore list.
			if (!TextUtils.isEmpty(packageName) && isLaunchablePackage(ControlService.this, packageName)) {
				updatePackage(this, packageName);
				Util.setlistLauncherIgnore(this);
			}
		} else if ("action.com.belrolia.taskbarw8.REMOVED_PACKAGE".equals(action)) {
			final String packageName = intent.getStringExtra("com.rootuninstall.taskbarw8.extra.DATA");
			// Android also sends a removal during a package update, while the app is still
			// installed and launchable, so in that case its entry is kept rather than deleted.
			if (isLaunchablePackage(ControlService.this, packageName)) {
				updatePackage(this, packageName);
			} else {
				TaskbarDb.getInstance(getApplicationContext()).deletePackageActions(packageName);

				Intent service = new Intent(this, TaskbarService.class);
				service.setAction("action.REMOVE_PACKAGE");
				service.putExtra("pkg", packageName);
				startService(service);
			}
		} else if ("action.com.belrolia.taskbarw8.ACTION_TOAST".equals(action)) {
			final String text = intent.getStringExtra(Intent.EXTRA_TEXT);
			if (!TextUtils.isEmpty(text))
				showToast(text);
		} else if ("action.com.belrolia.taskbarw8.ACTION_REMOVE_SHORTCUT".equals(action)) {
			// -1 marks a missing id, so no shortcut is deleted without one.
			long id = intent.getLongExtra("id", -1);
			if (id != -1)
				TaskbarDb.getInstance(this).deleteShortcut(id);
		}
	}
}
