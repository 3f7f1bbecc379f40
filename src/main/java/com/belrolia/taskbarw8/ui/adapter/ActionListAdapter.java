/*
 * Backs a list of Action rows, each a TextView with the action's label and a compound icon, where
 * folder actions also get a folder indicator drawable. Rows come from loadAppAsync, and addPackage
 * and removePackage keep them in step with package changes. Icons come from the app-wide cache
 * keyed by Action.flatten(), which addPackage and loadIconAsync fill and getView reads. The first
 * filter copies mActions into mOriginalValues, then each result replaces the contents of mActions,
 * so both lists must be updated together. Subclasses change the row layout, the indicator drawable
 * and which side each icon goes on.
 */
package com.belrolia.taskbarw8.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.TaskbarApp;
import com.belrolia.taskbarw8.db.TaskbarDb;
import com.belrolia.taskbarw8.model.Action;
import com.belrolia.taskbarw8.model.FolderAction;
import com.belrolia.taskbarw8.model.action.AppLaunchAction;
import com.belrolia.taskbarw8.util.iconloader.IconLoadable;
import com.belrolia.taskbarw8.util.iconloader.IconLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ActionListAdapter extends ArrayAdapter {
    /**
     * Sized once in the constructor to taskbar_folder_ind_size. It is protected so that a subclass
     * binding icons on the other side can reuse it.
     */
    protected final Drawable mIconFolderInd;
    protected final int mIconSize;
    private final Context context;
    /**
     * Shared cache from TaskbarApp, keyed by Action.flatten(). Other adapters read and write the
     * same map, so an entry stored here shows up in their rows too.
     */
    final HashMap iconMap;
    private final Drawable mIconDef;
    /**
     * The list the rows are drawn from and the one the constructor passes to ArrayAdapter. After a
     * filter it holds only the matching actions.
     */
    public ArrayList mActions;
    /**
     * Unfiltered copy of the actions. It stays null until the first filter runs, so addPackage and
     * removePackage skip it until then.
     */
    private ArrayList mOriginalValues;
    private Filter mFilter;
    private View.OnClickListener mOnClickListener;
    private View.OnLongClickListener mOnLongClickListener;

    public ActionListAdapter(Context theContext, ArrayList theActions) {
        super(theContext, 0, 0, theActions);

        mActions = theActions;
        iconMap = TaskbarApp.APPICONCACHEMAP;

        context = theContext;

        final Resources res = getContext().getResources();
        mIconSize = res.getDimensionPixelSize(R.dimen.taskbar_item_height);
        mIconDef = getContext().getResources().getDrawable(R.drawable.ico_app);
        // Called during the superclass constructor, before a subclass's own fields are assigned,
        // so overrides must return a constant resource id.
        mIconFolderInd = getContext().getResources().getDrawable(getFolderIndicatorResId());

        // setCompoundDrawables draws with the drawable's bounds, so the fallback icon must be
        // sized here or it would not appear.
        mIconDef.setBounds(0, 0, mIconSize, mIconSize);
        final int isize = getContext().getResources().getDimensionPixelSize(R.dimen.taskbar_folder_ind_size);
        mIconFolderInd.setBounds(0, 0, isize, isize);
    }

    /**
     * Builds an AppLaunchAction for the package, loads and caches its icon on the calling thread,
     * and puts it first in the list. The icon put replaces any cached entry for the same key.
     */
    public void addPackage(String pkg) {
        synchronized (this) {
            final AppLaunchAction action = new AppLaunchAction(pkg);
            // Order -1 places the new action before entries that have a non-negative order.
            action.setOrder(-1);
            iconMap.put(action.flatten(), action.loadIcon(context));
            mActions.add(0, action);
            // When a filter is active, the new action also goes at the front of the snapshot, so
            // clearing the filter still shows it.
            if (mOriginalValues != null && !mOriginalValues.contains(action))
                mOriginalValues.add(0, action);
        }
        notifyDataSetChanged();
    }

    protected void bindIconToTextView(TextView tv, Drawable icon, boolean isFolder) {
        // This sets the bounds of the cached drawable itself, which any other view sharing that
        // drawable will also use.
        icon.setBounds(0, 0, mIconSize, mIconSize);
        if (isFolder)
            tv.setCompoundDrawables(icon, null, mIconFolderInd, null);
        else
            tv.setCompoundDrawables(icon, null, null, null);
    }

    public ArrayList getActions() {
        return mActions;
    }

    @Override
    public int getCount() {
        return mActions.size();
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ArrayFilter();
        }
        return mFilter;
    }

    protected int getFolderIndicatorResId() {
        return R.drawable.ic_explant_folder;
    }

    protected int getItemLayoutResId() {
        return R.layout.item_app;
    }

    public ArrayList getOriginalValues() {
        return mOriginalValues;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and its tag and text are overwritten below.
        TextView view = (TextView) convertView;

        if (convertView == null) {
            view = (TextView) LayoutInflater.from(getContext()).inflate(getItemLayoutResId(), null);
            // Listeners are attached only when a row is inflated, so setOnClickListener and
            // setOnLongClickListener must be called before the list creates its rows.
            view.setOnClickListener(mOnClickListener);
            view.setOnLongClickListener(mOnLongClickListener);
        }

        // A position outside mActions, for example while a filter is changing the list, returns
        // the row without rebinding it.
        if (position < 0 || position >= mActions.size())
            return view;

        try {
            final Action action = (Action) mActions.get(position);
            // The tag carries the Action to the click listeners.
            view.setTag(action);

            view.setText(action.getLabel(context));

            // Icon lookup order: the cache, then getIcon(context, 1), then the default app icon.
            Drawable d = (Drawable) iconMap.get(action.flatten());

            if (d == null)
                d = action.getIcon(context, 1);

            if (d == null)
                d = mIconDef;

            // 99999 marks a folder action
            bindIconToTextView(view, d, action.getId() == 99999);

        } catch (Throwable e) {
        }

        return view;
    }

    //Ui thread
    public void loadAppAsync(final Runnable callback, final TaskbarDb db) {
        // doInBackground reads the database list and sorts it. If sorting throws, the list
        // stays in database order. Its actions are added to mActions on the UI thread, and
        // callback runs after every action has been added.
        new AsyncTask<Void, Void, ArrayList>() {
            //Worker thread
            @Override
            protected ArrayList doInBackground(Void... params) {
                ArrayList actions = db.getPrimaryActionsShow();
                try {
                    Collections.sort(actions, new Action.AppSorter());
                } catch (Throwable e) {
                }

                return actions;
            }

            //Ui thread
            @Override
            protected void onPostExecute(ArrayList result) {
                // ArrayAdapter.add appends to the list given to the constructor and, by default,
                // notifies observers after each item.
                for (final Action action : (ArrayList<Action>) result)
                    add(action);
                callback.run();
            }

            @Override
            protected void onPreExecute() {// Ui thread
                if (mActions == null)
                    mActions = new ArrayList();
            }
        }.execute();
    }

    /**
     * Loads icons for a copy of the current actions in the background. Each loaded icon is cached
     * and, if its row is on screen, bound right away.
     */
    public void loadIconAsync(final AdapterView parentView) {
        new IconLoader(getContext()) {
            @Override
            // Ui thread
                    protected void onProgressUpdate(IconLoadable.DataPair... progress) {
                final Action action = (Action) progress[0].loadable;
                final Drawable bitmap = progress[0].bitmap;
                if (bitmap != null) {
                    bitmap.setBounds(0, 0, mIconSize, mIconSize);
                    synchronized (iconMap) {
                        // The first icon stored for a key wins, so an icon from addPackage is not
                        // replaced.
                        if (!iconMap.containsKey(action.flatten()))
                            iconMap.put(action.flatten(), bitmap);
                    }

                    // Only update the row if it is currently visible
                    final int first = parentView.getFirstVisiblePosition();
                    final int last = parentView.getLastVisiblePosition();
                    final int idx = getPosition(action);
                    if (idx < first || idx > last)
                        return;
                    // The child index is relative to the first visible row: with first = 5 and idx
                    // = 7, child 2 is updated. An action no longer in the list gives idx = -1,
                    // which fails the range check above.
                    bindIconToTextView((TextView) parentView.getChildAt(idx - first), bitmap,
                            action.getId() == 99999);
                }

            }
        }.execute((Action[]) mActions.toArray(new Action[mActions.size()]));
    }

    /**
     * Removes top-level launch actions for the package, from mActions and from the snapshot.
     * Inside each folder it removes matching launch actions, but keeps the folder even when it
     * becomes empty.
     */
    public void removePackage(String pkg) {
        synchronized (mActions) {
            try {
                // Walking backwards keeps the indices not yet visited valid after each remove.
                for (int n = mActions.size() - 1; n >= 0; n--) {
                    final Action action = (Action) mActions.get(n);
                    // 88888 marks an app launch action, 99999 a folder action
                    if (action.getId() == 88888) {
                        final AppLaunchAction app = (AppLaunchAction) action;
                        if (pkg.equals(app.getPkg())) {
                            mActions.remove(n);
                            if (mOriginalValues != null && mOriginalValues.contains(app)) {
                                mOriginalValues.remove(app);
                            }
                        }
                    } else if (action.getId() == 99999) {
                        final FolderAction folder = (FolderAction) action;
                        final ArrayList items = folder.getActions();
                        for (int i = items.size() - 1; i >= 0; i--) {
                            final Action a = (Action) items.get(i);
                            if (a.getId() == 88888
                                    && pkg.equals(((AppLaunchAction) a).getPkg()))
                                items.remove(i);
                        }
                    }
                }
            } catch (final Throwable e) {
            }
        }
        // The change notice is sent after the lock is released.
        notifyDataSetChanged();
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        mOnLongClickListener = listener;
    }

    private class ArrayFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            final FilterResults results = new FilterResults();

            // The snapshot is taken from the list as it stands at the first filter. Later filters
            // always match against this snapshot, never against the narrowed mActions.
            if (mOriginalValues == null) {
                mOriginalValues = new ArrayList(getActions());
            }

            if (prefix == null || prefix.length() == 0) {
                // An empty prefix restores every action in the snapshot.
                results.values = mOriginalValues;
                results.count = mOriginalValues.size();
            } else {
                // The prefix and labels are lowercased in the default locale, so "CAM" matches
                // "Camera".
                final String prefixString = prefix.toString().toLowerCase();

                final ArrayList newValues = new ArrayList();

                for (int i = 0; i < mOriginalValues.size(); i++) {
                    final Action action = (Action) mOriginalValues.get(i);
                    String label = action.getLabel(context);
                    if (label == null)
                        label = "";
                    final String valueText = label.toLowerCase();

                    // First match against the whole, non-splitted value
                    if (valueText.startsWith(prefixString) || valueText.contains(prefixString)) {
                        newValues.add(action);
                    } else {
                        final String[] words = valueText.split(" ");
                        final int wordCount = words.length;

                        // Start at index 0, in case valueText starts with
                        // space(s)
                        for (int k = 0; k < wordCount; k++) {
                            if (words[k].startsWith(prefixString)) {
                                newValues.add(action);
                                break;
                            }
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // NOTE: this function is *always* called from the UI thread.
            getActions().clear();
            // mActions is refilled in place because ArrayAdapter and getActions callers hold the
            // same list object.
            getActions().addAll((List) results.values);
            notifyDataSetChanged();
        }
    }
}
