/*
 * Base action that identifies itself by id, carries an optional extra string and builds a row of
 * icon and optional label. Both getView and loadIcon take their picture from getIcon.
 */
package com.belrolia.taskbarw8.model;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrolia.taskbarw8.R;

public class AbsAction extends Action {
    private String mExtra;

    boolean mHasInflatedLayout = false;
    private View mView;
    private ImageView mIconView;
    private TextView mLableView;
    private LinearLayout mLinearView;

    public AbsAction(int id) {
        super(id);
    }

    public String getExtra() {
        return mExtra;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality goes by id alone for any Action, so two instances with id 3 but different
        // extras are equal; a non-Action object falls back to the inherited equals.
        return (obj instanceof Action) ? ((Action) obj).getId() == getId() : super.equals(obj);
    }

    public void setExtra(String extra) {
        mExtra = extra;
    }

    @Override
    public String flatten() {
        // With no extra the result is just the id, e.g. id 5 gives "5"; with extra "wifi" it gives
        // "5@wifi", and an empty extra counts as none.
        return TextUtils.isEmpty(mExtra) ? "" + id : id + "@" + mExtra;
    }

    @Override
    public void unflatten(String extra) {
    }

    public View getView(Context ctx) {
        // The layout and its child views are looked up only while mHasInflatedLayout is false; the
        // steps below refill those cached views on every call.
        if (!mHasInflatedLayout) {
            mView = LayoutInflater.from(ctx).inflate(R.layout.action_abs, null);
            mIconView = (ImageView) mView.findViewById(R.id.icon);
            mLableView = (TextView) mView.findViewById(R.id.title);
            mLinearView = (LinearLayout) mView.findViewById(R.id.view_action);
        }
        // Tagging the container with this action lets code that holds only the view read the
        // action back with getTag.
        mLinearView.setTag(this);
        // State 1 is used here while loadIcon passes 0; the base getIcon ignores the state and
        // returns the launcher icon.
        mIconView.setImageDrawable(getIcon(ctx, 1));
        if (isShownLabel()) {
            mLableView.setVisibility(View.VISIBLE);
            mLableView.setText(getLabel(ctx));
        } else {
            mLableView.setVisibility(View.GONE);
        }
        return mView;
    }

    /**
     * Whether getView shows the label beside the icon; it does unless a subclass says otherwise.
     */
    public boolean isShownLabel() {
        return true;
    }

    public Drawable getIcon(Context ctx, int state) {
        return ctx.getResources().getDrawable(R.drawable.ic_launcher);
    }

    public void addReceiverFilters(IntentFilter filter) {

    }

    @Override
    public Drawable loadIcon(Context ctx) {
        return getIcon(ctx, 0);
    }
}
