/*
 * getFilter creates one LabelFilter lazily and returns it on every later call, so all searches
 * share it and a newer search text replaces a pending one. publishResults is the only place
 * results reach the adapter, and it redraws the list through notifyDataSetChanged.
 */
package com.belrolia.taskbarw8.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.belrolia.taskbarw8.model.Action;

import java.util.ArrayList;
import java.util.List;

/**
 * An ArrayAdapter whose filter matches action labels. Filtering never changes the list given to
 * the constructor: the matches are kept in a list of their own, and while it is set getCount and
 * getItem read it instead. An empty search text drops it, so the given list shows again.
 */
public class FilteredArrayAdapter<T extends Action> extends ArrayAdapter<T> {
    /**
     * This is the same list the base adapter shows, so edits through ArrayAdapter's add or remove
     * appear here too.
     */
    private final List<T> mObjects;
    private List<T> mOriginalObjects;
    /**
     * Null means no filter is applied. An empty list means a search matched nothing, and then the
     * adapter shows no rows instead of falling back to the full list.
     */
    private List<T> mFilteredObjects;
    private Filter mFilter;

    public FilteredArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
        super(context, resource, textViewResourceId, objects);
        mObjects = objects;
    }

    /**
     * Keeps a copy of the list to search in, and clears any filter that was showing.
     */
    public void setOriginalObjects(List<T> objects) {
        mOriginalObjects = new ArrayList<T>(objects);
        mFilteredObjects = null;
    }

    @Override
    public int getCount() {
        return mFilteredObjects != null ? mFilteredObjects.size() : super.getCount();
    }

    @Override
    public T getItem(int position) {
        // ArrayAdapter's own getView reads rows through getItem, so the filtered list is what gets
        // drawn.
        return mFilteredObjects != null ? mFilteredObjects.get(position) : super.getItem(position);
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new LabelFilter();
        }
        return mFilter;
    }

    /**
     * A label matches when it contains the search text, ignoring case. Runs on the filter thread;
     * the result is applied on the calling thread.
     */
    private class LabelFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (TextUtils.isEmpty(constraint)) {
                // Leaves values null, which publishResults turns into a null filtered list, so the
                // full list shows again.
                return results;
            }
            // Before setOriginalObjects is first called, the given list is searched.
            List<T> source = new ArrayList<T>(mOriginalObjects != null ? mOriginalObjects : mObjects);
            // Worked example: the text "Cam" becomes "cam", which matches a label "Camera" but not
            // "Scanner".
            String text = constraint.toString().toLowerCase();
            ArrayList<T> matches = new ArrayList<T>();
            for (T item : source) {
                // App labels can be null when the package cannot be resolved.
                String label = item.getLabel(getContext());
                if (label != null && label.toLowerCase().contains(text)) {
                    matches.add(item);
                }
            }
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            mFilteredObjects = (List<T>) results.values;
            notifyDataSetChanged();
        }
    }
}
