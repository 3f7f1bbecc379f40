/*
 * Stand-in for the ad library (org.baole.ad), which cannot be had here. It shows no ads: every
 * call is a no-op. Only the members the app calls are present.
 */
package org.baole.ad;

import android.app.Activity;
import android.content.Context;

public class AdUtil {

	/** Would put a banner into the view with id containerId; shows nothing here. */
	public static void setup(Activity act, int containerId) {
	}

	public static void initInterstitial(Activity act, String unitId, int priority) {
	}

	public static void displayInterstitial() {
	}

	/** Would count a user action towards the next interstitial; counts nothing here. */
	public static void increasePoint(Context context, String key) {
	}

	public static void destroy() {
	}

	public static void pause() {
	}

	public static void resume() {
	}
}
