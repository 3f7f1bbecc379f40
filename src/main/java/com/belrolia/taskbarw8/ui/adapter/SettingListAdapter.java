/*
 * Builds rows for setting actions, inflating a new row on every getView call without reusing
 * convertView. A BrightnessAction supplies its own layout. Other actions get a labelled TextView
 * with the icon on the left or right, chosen by mLeftToRight.
 */
package com.belrolia.taskbarw8.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.model.Action;
import com.belrolia.taskbarw8.model.action.BrightnessAction;

import java.util.ArrayList;

public class SettingListAdapter extends ArrayAdapter {
    private final ArrayList mActions;
    private final boolean mLeftToRight;
    private final int mIconSize;
    private View.OnClickListener mOnClickListener;
    private View.OnLongClickListener mOnLongClickListener;

    public SettingListAdapter(Context theContext, ArrayList theActions, boolean theLeftToRight) {
        super(theContext, 0, 0, theActions);

        mActions = theActions;

        mIconSize = getContext().getResources().getDimensionPixelSize(R.dimen.taskbar_item_height);

        mLeftToRight = theLeftToRight;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Action action = (Action) mActions.get(position);
        // A BrightnessAction row comes back as built by the action, without the tag, label, icon
        // or listeners set below.
        if (action instanceof BrightnessAction)
            return ((BrightnessAction) action).getLayout(getContext());

        final View layout = LayoutInflater.from(getContext()).inflate(R.layout.item_setting, null);
        // Listeners are read when each row is built, so setting them later only affects rows built
        // after that.
        layout.setOnClickListener(mOnClickListener);
        layout.setOnLongClickListener(mOnLongClickListener);

        final TextView view = (TextView) layout;

        view.setTag(action);

        view.setText(action.getLabel(getContext()));

        // setCompoundDrawables uses the drawable's bounds, so the icon is sized to the item height
        // first. A null icon leaves the row without one.
        final Drawable d = action.getIcon(getContext(), 0);
        if (d != null)
            d.setBounds(0, 0, mIconSize, mIconSize);

        if (mLeftToRight)
            view.setCompoundDrawables(d, null, null, null);
        else
            view.setCompoundDrawables(null, null, d, null);
        return layout;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        mOnLongClickListener = listener;
    }

}
