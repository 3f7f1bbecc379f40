/*
 * Launches view intents for store pages, support and plain URLs. Each intent carries
 * FLAG_ACTIVITY_NEW_TASK so that a non-activity context can start it. Any failure to start is
 * printed and otherwise ignored.
 */
package com.belrolia.taskbarw8.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mivavan.analytics.AnalyticApp;
import com.freshdesk.mobihelp.b_2;
import com.belrolia.taskbarw8.R;

public class Intents {
	
	public static void openMivaVanStore(Context activity) {
		String marketUrl = null;
		// The integer resource picks the store link: 1 and 2 select fixed links, and any other
		// value opens the default link with this package name appended.
		switch (activity.getResources().getInteger(R.integer.mivavan_store)) {
		case 1:
			marketUrl = "http://m.store.example/amazon";
			break;
		case 2:
			marketUrl = "http://m.store.example/samsung";
			break;
		default:
			marketUrl = "http://m.store.example/play?" + activity.getPackageName();
			break;
		}
		Intents.openUrl(activity, marketUrl);
	}

	public static void openMivaVanSupport(Context activity) {
		// b_2.a is tried only when the API10 flag is set. If it throws, or the flag is clear, the
		// support_url string is opened instead.
		if (AnalyticApp.API10) {
			// going to app support
			try {
				b_2.a(activity);
			} catch (Throwable e) {
				openUrl(activity, R.string.support_url);
			}
		} else {
			openUrl(activity, R.string.support_url);
		}

	}

	public static void openUrl(Context context, int urlId) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(context
					.getString(urlId)));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static void openUrl(Context context, String url) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(i);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static void startMarketAppActivity(Context from, String packageName) {
		try {
			// The market pattern string is formatted with packageName as its argument to build the
			// URI.
			Intent intent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse(from
							.getString(R.string.common_market_app_pattern,
									packageName)));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			from.startActivity(intent);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
