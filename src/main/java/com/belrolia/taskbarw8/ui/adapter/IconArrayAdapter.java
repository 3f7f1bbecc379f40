/*
 * Loads every drawable of the given typed array once, at construction. Each one is shown as an
 * ImageView row, both in the closed spinner and in its drop-down.
 */
package com.belrolia.taskbarw8.ui.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.belrolia.taskbarw8.R;

import java.util.ArrayList;

/**
 * Shows the drawables of a typed array (ic_folders, ic_starts) as item_icon rows, so a position in
 * this adapter is the index into that array.
 */
public class IconArrayAdapter extends ArrayAdapter<Drawable> {

    public IconArrayAdapter(Context context, int arrayId) {
        super(context, R.layout.item_icon, load(context, arrayId));
    }

    private static ArrayList<Drawable> load(Context context, int arrayId) {
        TypedArray icons = context.getResources().obtainTypedArray(arrayId);
        ArrayList<Drawable> drawables = new ArrayList<Drawable>();
        for (int i = 0; i < icons.length(); i++) {
            drawables.add(icons.getDrawable(i));
        }
        // A TypedArray must be recycled after use. The drawables are all read before this point,
        // since reading after recycle fails.
        icons.recycle();
        return drawables;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast needs item_icon's root to be an ImageView; a reused convertView is a row of the
        // same kind.
        ImageView view = (ImageView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_icon, parent, false));
        view.setImageDrawable(getItem(position));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Without this the drop-down would use ArrayAdapter's text rows, which expect a TextView.
        return getView(position, convertView, parent);
    }
}
