/*
 * Shortcut to a browser bookmark, named by an id and opened by viewing its URL. The title and icon
 * are fetched lazily through Util by id and kept in fields, with a string and a drawable as
 * fallbacks. flatten and unflatten save it as "id@url", and equals compares ids alone.
 */
package com.belrolia.taskbarw8.model.action;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.model.Action;
import com.belrolia.taskbarw8.util.Util;

public class BookMarkAction extends Action {
	long idBookmark;
	String url;
	String title;
	Drawable iconBookMark;

	public BookMarkAction() {
		super(15);
		// -1 marks a bookmark with no id yet, until setIdBookmark or unflatten sets one.
		idBookmark = -1;
	}

	@Override
	public boolean equals(Object object) {
		boolean bolRet = false;

		if (object != null) {
			if (object instanceof BookMarkAction) {
				BookMarkAction action = (BookMarkAction) object;
				// Only the id is compared, so two bookmarks with the same id are equal even when
				// their URLs or titles differ.
				if (idBookmark == action.getIdBookmark()) {
					bolRet = true;
				}
			} else {
				bolRet = super.equals(object);
			}
		}

		return bolRet;
	}

	@Override
	public void execute(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri
				.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public boolean executeLongClick(Context context) {
		return true;
	}

	@Override
	public String flatten() {
		return TextUtils.isEmpty(getUrl()) ? idBookmark + "@" : idBookmark
				+ "@" + getUrl();
	}

	@Override
	public Drawable getIcon(Context context, int display) {
		// Looked up once; the ic_bookmark fallback is stored too when Util has no icon, so later
		// calls skip the query.
		if (iconBookMark == null) {
			iconBookMark = Util.getIconBookMark(context, getIdBookmark());
			if (iconBookMark == null) {
				iconBookMark = context.getResources().getDrawable(
						R.drawable.ic_bookmark);
			}
		}
		return iconBookMark;
	}

	public long getIdBookmark() {
		return idBookmark;
	}

	@Override
	public String getLabel(Context context) {
		// A set title wins. Otherwise Util looks it up by id and stores it, and while it stays
		// empty the folder_bookmark string is shown and the lookup repeats on the next call.
		String label = "";
		if (!TextUtils.isEmpty(title)) {
			label = this.title;
		} else {
			this.title = Util.getTitleBookMark(context, this.idBookmark);
			if (!TextUtils.isEmpty(this.title)) {
				label = this.title;
			} else {
				label = context.getString(R.string.folder_bookmark);
			}

		}
		return label;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public Drawable loadIcon(Context context) {
		// Returns only the stored field, which is null until getIcon or setIconBookMark fills it.
		return iconBookMark;
	}

	public void setIconBookMark(BitmapDrawable iconBookMark) {
		this.iconBookMark = iconBookMark;
	}

	public void setIdBookmark(long idBookmark) {
		this.idBookmark = idBookmark;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void unflatten(String string) {
		if (!TextUtils.isEmpty(string)) {
			// Split at the first "@" only, so a URL that holds "@" stays whole.
			String[] parts = string.split("@", 2);
			if (parts.length >= 2) {
				setIdBookmark(Integer.parseInt(parts[0]));
				setUrl(parts[1]);
			} else if (parts.length == 1) {
				setIdBookmark(Integer.parseInt(parts[0]));
			}
		}
	}
}
