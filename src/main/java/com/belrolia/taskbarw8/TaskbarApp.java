/*
 * Application class that, on process start, applies the saved locale, fills the primary action
 * table once with launch actions for the other installed apps, records device feature availability
 * in a static map, and rechecks the pro purchase. Its static helpers show interstitial and banner
 * ads only when hasAd is true, which requires that the config is not flagged as before version 2
 * and that the pro package is not owned. The icon cache and feature map are static, so the whole
 * process shares them. FEATUREMAP is empty until onCreate has run.
 */
package com.belrolia.taskbarw8;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.android.vending.billing.BillingHelper;
import com.mivavan.analytics.AnalyticApp;
import com.belrolia.taskbarw8.db.TaskbarDb;
import com.belrolia.taskbarw8.model.Action;
import com.belrolia.taskbarw8.model.action.AppLaunchAction;
import com.belrolia.taskbarw8.model.action.GPSAction;
import com.belrolia.taskbarw8.util.Config;
import com.belrolia.taskbarw8.util.DisplayUtil;
import com.belrolia.taskbarw8.util.LocaleUtil;
import com.belrolia.taskbarw8.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.baole.ad.AdUtil;

public class TaskbarApp extends AnalyticApp implements CONST {

	/**
	 * Process-wide drawable cache keyed by string; this class never fills it.
	 */
	public static HashMap<String, Drawable> APPICONCACHEMAP = new HashMap<String, Drawable>();

	/**
	 * Maps a feature key to whether it is available; lookups made before onCreate runs get null.
	 */
	public static HashMap<String, Boolean> FEATUREMAP = new HashMap<String, Boolean>();

	/**
	 * True on API level 11 and above, evaluated once when the class loads.
	 */
	public static boolean API11 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

	public static boolean API21 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	

	@Override
	public void onCreate() {

		// init locale
		LocaleUtil.setLocale(this);

		super.onCreate();

		TaskbarDb db = TaskbarDb.getInstance(this);
		// The flag is set only after the insert returns, so if seeding throws, the next start
		// tries it again.
		if (!Config.get(this).getLoadDataDefault()) {
			loadDataDefault(db);
		}
		Util.controllApp(this);

		// The GPS check runs before the feature map is built, so it cannot read FEATUREMAP
		// entries.
		GPSAction.checkGPSTogglity(this);

		initFeatureMap();

		// Revalidates the package_pro purchase on every process start.
		BillingHelper.recheckPurchase(getApplicationContext(), "package_pro");
	}

	/**
	 * First start: one launch action per launcher activity of the other installed apps, in order.
	 */
	private void loadDataDefault(TaskbarDb db) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ArrayList<Action> actions = new ArrayList<Action>();
		// Launcher entries that belong to this app are skipped.
		for (ResolveInfo info : getPackageManager().queryIntentActivities(intent, 0)) {
			if (!getPackageName().equals(info.activityInfo.packageName)) {
				Action action = new AppLaunchAction(info.activityInfo.packageName, info.activityInfo.name);
				// The order is the list size before adding, so orders run 0, 1, 2 in query order;
				// with three other apps they get 0, 1 and 2.
				action.setOrder(actions.size());
				actions.add(action);
			}
		}
		db.insertAllPrimaryAction(actions);
		Config.get(this).setLoadDataDefault(true);
	}

	private void initFeatureMap() {
		PackageManager pm = this.getPackageManager();
		FEATUREMAP.put("android.hardware.bluetooth", pm.hasSystemFeature("android.hardware.bluetooth"));
		FEATUREMAP.put("android.hardware.location.gps", pm.hasSystemFeature("android.hardware.location.gps"));
		FEATUREMAP.put("android.hardware.telephony", pm.hasSystemFeature("android.hardware.telephony"));

		// This key is app-defined, not a PackageManager feature, so its value comes from
		// DisplayUtil.
		FEATUREMAP.put("com.mivavan.onetap.AUTO_BRIGHTNESS", DisplayUtil.isAutoBrightnessAvailable(this));

		FEATUREMAP.put("android.hardware.camera.flash", pm.hasSystemFeature("android.hardware.camera.flash"));
	}

	public static void initIntertitial(Activity act, int priority) {
		if(hasAd(act)) AdUtil.initInterstitial(act,  act.getString(R.string.intertitial_id),priority);
	}
	
	public static void displayIntertitial(Context context){
		if(hasAd(context)) AdUtil.displayInterstitial();
	}
	
	public static boolean hasAd(Context context) {
		// Both conditions must hold for ads. For example, a user who bought package_pro on the
		// current version gets false.
		return !Config.get(context).isBeforeVer2() && !BillingHelper.isAwesome(context, "package_pro");
	}

	/**
	 * The exact negation of hasAd, so pro features unlock for users flagged as before version 2 as
	 * well as for buyers.
	 */
	public static boolean proOnly(Context context) {
		return !hasAd(context);
	}

	public static void setupAd(Activity act) {
		// Banner setup is skipped on API 18 even when ads are due.
		if (hasAd(act) && Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR2) {
				AdUtil.setup(act, R.id.ad_container);
		}
	}

	public static boolean isModActive() {
		return false;
	}

}
