/*
 * Launches one app component, named by a package and an optional class, and saves it as text.
 * flatten writes "pkg@clazz" and unflatten reads it back. The icon, the label and the launch
 * intent all come from Util using that same pair, and equals matches actions on both fields.
 */
package com.belrolia.taskbarw8.model.action;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.belrolia.taskbarw8.model.Action;
import com.belrolia.taskbarw8.util.Util;

public class AppLaunchAction extends Action {

	private String pkg;
	private String clazz;
	/**
	 * Filled by the first getLabel call; it stays null, and so is looked up again, while
	 * Util.getName returns null.
	 */
	private String mCachedLabel = null;

	public AppLaunchAction() {
		super(88888);
	}

	public AppLaunchAction(String pkg) {
		super(88888);
		this.pkg = pkg;
		this.clazz = "";
	}

	public AppLaunchAction(String pkg, String clazz) {
		super(88888);
		this.pkg = pkg;
		this.clazz = clazz;
	}

	/**
	 * Equal only when this action's class and package are both non-null and match the other
	 * action's; an object of another type goes to Action.equals, and null is never equal.
	 */
	public boolean equals(Object object) {
		boolean bolRet = false;

		if (object != null) {
			if (object instanceof AppLaunchAction) {
				AppLaunchAction action = (AppLaunchAction) object;
				if (this.clazz != null && this.clazz.equals(action.getClazz())) {
					if (this.pkg != null && this.pkg.equals(action.getPkg())) {
						bolRet = true;
					}
				}
			} else {
				bolRet = super.equals(object);
			}
		}

		return bolRet;
	}

	@Override
	public void execute(Context context) {
		context.startActivity(Util.getLaunchIntent(context, pkg, clazz));
	}

	@Override
	public String flatten() {
		// An empty or null class leaves a trailing "@": package "com.a" with class "Main" flattens
		// to "com.a@Main", and with no class to "com.a@".
		return TextUtils.isEmpty(clazz) ? pkg + "@" : pkg + "@" + clazz;
	}

	public String getClazz() {
		return clazz;
	}

	@Override
	public Drawable getIcon(Context context, int display) {
		return Util.getComponentIcon(context, pkg, clazz);
	}

	@Override
	public String getLabel(Context context) {
		if (mCachedLabel == null) {
			// Later calls return the stored name without asking Util again.
			mCachedLabel = Util.getName(context, pkg, clazz);
		}
		return mCachedLabel;
	}

	public String getPkg() {
		return pkg;
	}

	@Override
	public Drawable loadIcon(Context context) {
		return Util.getComponentIcon(context, pkg, clazz);
	}

	@Override
	public void unflatten(String string) {
		if (!TextUtils.isEmpty(string)) {
			// split drops trailing empty strings, so "com.a@" yields one element; clazz becomes "",
			// as AppLaunchAction(pkg) sets it. Parts after the second "@" are ignored.
			String[] packages = string.split("@");
			if (packages.length >= 2) {
				pkg = packages[0];
				clazz = packages[1];
			} else if (packages.length == 1) {
				pkg = packages[0];
				clazz = "";
			}
		}
	}
}
