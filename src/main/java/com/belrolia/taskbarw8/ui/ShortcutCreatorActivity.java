/*
 * Lists every activity that answers the CREATE_SHORTCUT action, lets the user pick one, launches
 * it for a result and hands the returned name, icon and intent back to this activity's own caller.
 * The adapter fills its list on a background task and binds rows through ViewHolder.
 * ShortcutCreator loads each icon and label through the activity's mPm and then caches it, so
 * onCreate sets mPm before the list can draw. Request code 1 links the launch in onItemClick to
 * the handling in onActivityResult.
 */
package com.belrolia.taskbarw8.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrolia.taskbarw8.R;

import java.util.ArrayList;
import java.util.List;

public class ShortcutCreatorActivity extends ActionBarActivity implements AdapterView.OnItemClickListener
{
	ShortcutCreatorAdapter mAdapter;
	private PackageManager mPm;

	@Override
	protected void onActivityResult(int request, int result, Intent data)
	{
		// Only handles the request started by onItemClick; a cancelled result leaves the list
		// open.
		if (request == 1 && result == RESULT_OK)
		{
			String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
			Bitmap bmp = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
			Intent shortcutIntent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
			// Name and icon may be null; only a missing intent counts as invalid, and then a toast
			// is shown and the activity stays open.
			if (shortcutIntent == null)
				Toast.makeText(this, R.string.error_invalid_shortcut, Toast.LENGTH_LONG).show();
			else
			{
				// Copies the three extras into a fresh intent under the same keys, so the caller
				// reads a standard shortcut result.
				Intent intent = new Intent();
				intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bmp);
				intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mPm = getPackageManager();
		setContentView(R.layout.list_content_simple);
		mAdapter = new ShortcutCreatorAdapter(this);
		// No callback is passed, so the list appears only when onPostExecute adds the items and
		// notifies.
		mAdapter.loadAppAsync(null);
		ListView lv = (ListView) findViewById(R.id.listview);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int pos, long id)
	{
		if (pos < 0 && pos >= mAdapter.mShortcutCreators.size())
			return;
		// The position indexes mShortcutCreators, the list built in doInBackground, in query
		// order.
		ShortcutCreator mInfo = (ShortcutCreator) mAdapter.mShortcutCreators.get(pos);
		if (mInfo != null)
		{
			try
			{
				// An explicit component targets the chosen creator with the same action it was
				// found by.
				Intent intent = new Intent("android.intent.action.CREATE_SHORTCUT");
				intent.setComponent(new ComponentName(mInfo.info.activityInfo.packageName,
						mInfo.info.activityInfo.name));
				startActivityForResult(intent, 1);
			}
			catch (Throwable e)
			{

			}
		}
	}

	/**
	 * Wraps one ResolveInfo and keeps its icon and label after the first load.
	 */
	class ShortcutCreator
	{
		private Drawable mCacheIcon;
		ResolveInfo info;

		private CharSequence mCacheLabel;

		Drawable getIcon(Context context)
		{
			// Loaded once, and every later call returns the same drawable.
			if (mCacheIcon == null)
				mCacheIcon = info.loadIcon(mPm);
			return mCacheIcon;
		}

		CharSequence getLabel(Context context)
		{
			// Reloaded while the cached label is null or empty, so an empty label is queried again
			// on each call.
			if (TextUtils.isEmpty(mCacheLabel))
				mCacheLabel = info.loadLabel(mPm);
			return mCacheLabel;
		}
	}

	/**
	 * getView binds rows from mShortcutCreators, while ArrayAdapter takes its row count from the
	 * items added in onPostExecute.
	 */
	class ShortcutCreatorAdapter extends ArrayAdapter
	{
		protected ArrayList mShortcutCreators;
		Context mContext;

		public ShortcutCreatorAdapter(Context context)
		{
			// Resource and text view ids are 0 because getView inflates and binds its own layout.
			super(context, 0, 0, new ArrayList());
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			ViewHolder mHolder = null;
			// A new row is inflated only when no recycled view is given; its holder is kept in the
			// tag so later reuse skips findViewById.
			if (view == null)
			{
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.item_shortcut_creator, null);
				mHolder = new ViewHolder(view);
				view.setTag(mHolder);
			}
			else
				mHolder = (ViewHolder) convertView.getTag();
			if (position < 0 && position >= mShortcutCreators.size())
				return view;
			ShortcutCreator mInfo = (ShortcutCreator) mShortcutCreators.get(position);
			if (mInfo != null)
			{
				mHolder.label.setText(mInfo.getLabel(mContext));
				mHolder.icon.setImageDrawable(mInfo
						.getIcon(mContext));
			}
			return view;
		}

		public void loadAppAsync(final Runnable callback)
		{
			new AsyncTask<Void, Void, ArrayList>()
			{

				@Override
				protected void onPreExecute()
				{
					// Runs on the UI thread before the query, so each load starts from a new list.
					mShortcutCreators = new ArrayList();
				}

				@Override
				protected ArrayList doInBackground(Void... params)
				{
					final Intent intent = new Intent("android.intent.action.CREATE_SHORTCUT");
					// Flags 0 return all matching activities with no extra filtering.
					List<ResolveInfo> list = getContext().getPackageManager().queryIntentActivities(
							intent, 0);
					for (ResolveInfo mInfo : list)
					{
						ShortcutCreator mApp = new ShortcutCreator();
						mApp.info = mInfo;
						mShortcutCreators.add(mApp);
					}
					return mShortcutCreators;
				}

				@Override
				protected void onPostExecute(ArrayList result)
				{

					// Runs on the UI thread; each add here raises the count the ListView shows.
					for (ShortcutCreator mInfo : (ArrayList<ShortcutCreator>) result)
					{
						ShortcutCreatorAdapter.this.add(mInfo);
					}
					// Notifies through the activity's mAdapter, which is this adapter when loading
					// starts from onCreate.
					mAdapter.notifyDataSetChanged();

					if (callback != null)
						callback.run();
				}

			}.execute();
		}
	}

	/**
	 * Holds the icon and label views of one row.
	 */
	class ViewHolder
	{
		ImageView icon;
		TextView label;

		public ViewHolder(View v)
		{
			icon = (ImageView) v.findViewById(R.id.icon);
			label = (TextView) v.findViewById(R.id.label);
		}
	}
}
