/*
 * Mirrors ActionListAdapter for right-to-left rows: it uses its own row layout and indicator
 * drawable, puts the action icon on the right, and puts the folder indicator on the left.
 */
package com.belrolia.taskbarw8.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.belrolia.taskbarw8.R;

import java.util.ArrayList;

public class ActionListR2LAdapter extends ActionListAdapter {
    public ActionListR2LAdapter(Context theContext, ArrayList theActions) {
        super(theContext, theActions);
    }

    @Override
    protected void bindIconToTextView(TextView tv, Drawable icon, boolean isFolder) {
        icon.setBounds(0, 0, mIconSize, mIconSize);
        if (isFolder)
            tv.setCompoundDrawables(mIconFolderInd, null, icon, null);
        else
            tv.setCompoundDrawables(null, null, icon, null);

    }

    @Override
    protected int getFolderIndicatorResId() {
        // Read by the superclass constructor, so it has to stay a constant.
        return R.drawable.ic_explant_folder_right;
    }

    @Override
    protected int getItemLayoutResId() {
        return R.layout.item_app_r2l;
    }
}
