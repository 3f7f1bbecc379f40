package com.belrolia.taskbarw8.util.iconloader;

import android.content.Context;
import android.os.AsyncTask;

/**
 * This async loader loads icons in the background
 * 
 * @example {@code new IconLoader(context).execute(loadable1, loadable2, ...);}
 */
public class IconLoader extends AsyncTask<IconLoadable, IconLoadable.DataPair, Void> {
	private final Context mContext;

	/**
	 * Default constructor
	 * 
	 * @param context
	 *            passed to each loadable to load its icon
	 */
	public IconLoader(Context context) {
		this.mContext = context;
	}

	@Override
	protected Void doInBackground(IconLoadable... loadables) {
		// Each icon is published as soon as it loads. A failure in one loadable is logged and
		// skipped, so the remaining icons still load.
		for (final IconLoadable loadable : loadables) {
			try {
				// Publish the loaded icon to UI thread
				publishProgress(new IconLoadable.DataPair(loadable, loadable.loadIcon(mContext)));

				Thread.sleep(10); // Short pause between icons
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
