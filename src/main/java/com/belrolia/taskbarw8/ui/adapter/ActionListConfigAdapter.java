/*
 * Binds Action rows for a configuration list, and setMode chooses which controls each row shows.
 * Mode 0 shows the reorder handle. Any other mode shows the checkbox and the detail text, and mode
 * 1 also sets both from the action's state. Each row keeps a ViewHolder in its tag, so its child
 * views are looked up once per inflation.
 */
package com.belrolia.taskbarw8.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrolia.taskbarw8.CONST;
import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.TaskbarApp;
import com.belrolia.taskbarw8.model.Action;

import java.util.ArrayList;
import java.util.HashMap;

public class ActionListConfigAdapter extends FilteredArrayAdapter<Action> implements CONST {
    /**
     * These visibility fields start at 0, which equals View.VISIBLE, so until setMode is called
     * the handle, checkbox and detail are all shown.
     */
    private int mCheckVis;
    private int mHandVis;
    private int mMode = 0;
    private int mDetailVis;
    protected LayoutInflater layoutInflater;
    /**
     * The same app-wide icon cache that ActionListAdapter uses, keyed by Action.flatten().
     */
    protected HashMap iconMap = TaskbarApp.APPICONCACHEMAP;
    protected Context context;

    public ActionListConfigAdapter(Context context, ArrayList<Action> actions) {
        super(context, 0, 0, actions);

        layoutInflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_action_config, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Action action = getItem(position);
        final String flatten = action.flatten();
        // On a miss, getIcon(context, 2) is stored even when it returns null. A null entry reads
        // back as a miss, so the icon is retried on every bind.
        Drawable icon = (Drawable) iconMap.get(flatten);
        if (icon == null) {
            icon = action.getIcon(context, 2);
            iconMap.put(flatten, icon);
        }
        if (icon != null)
            holder.icon.setImageDrawable(icon);
        else
            holder.icon.setImageResource(R.drawable.ico_app);
        holder.name.setText(action.getLabel(context));
        holder.hand.setVisibility(mHandVis);
        holder.check.setVisibility(mCheckVis);

        // For modes other than 1, the detail text and checked state are not set here, so a
        // recycled row keeps the values it had before.
        int detailVis = mDetailVis;
        // Mode 1 shows the shown/hidden state; state 1 means hidden
        if (mMode == 1) {
            if (action.getState() == 1) {
                holder.detail.setText("");
                detailVis = View.GONE;
                holder.check.setChecked(false);
            } else {
                holder.detail.setText(R.string.shown);
                holder.check.setChecked(true);
                detailVis = View.VISIBLE;
            }
        }
        holder.detail.setVisibility(detailVis);

        return convertView;
    }

    /**
     * Must be called before rows are bound, since getView only reads the visibility fields set
     * here.
     */
    public void setMode(int mode) {
        this.mMode = mode;
        if (mMode == 0) {
            mHandVis = View.VISIBLE;
            mCheckVis = View.GONE;
            mDetailVis = View.GONE;
        } else {
            mHandVis = View.GONE;
            mCheckVis = View.VISIBLE;
            mDetailVis = View.VISIBLE;
        }
    }

    class ViewHolder {
        TextView name;
        ImageView icon;
        CheckBox check;
        ImageView hand;
        TextView detail;

        public ViewHolder(View convertView) {
            name = (TextView) convertView.findViewById(R.id.label);
            icon = (ImageView) convertView.findViewById(R.id.icon);
            check = (CheckBox) convertView.findViewById(R.id.check);
            hand = (ImageView) convertView.findViewById(R.id.action_reorder);
            detail = (TextView) convertView.findViewById(R.id.detail);
        }

    }
}
