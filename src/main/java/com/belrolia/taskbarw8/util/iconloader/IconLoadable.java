/*
 * Defines objects that load their own icon from a Context, plus a holder pairing such an object
 * with the Drawable it produced.
 */
package com.belrolia.taskbarw8.util.iconloader;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Must use in {@link IconLoader}
 */
public interface IconLoadable {
	public Drawable loadIcon(Context ctx);

	class DataPair {
		public IconLoadable loadable;
		public Drawable bitmap;

		public DataPair(IconLoadable loadable, Drawable bitmap) {
			this.loadable = loadable;
			this.bitmap = bitmap;
		}
	}
}
