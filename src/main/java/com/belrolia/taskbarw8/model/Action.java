/*
 * Defines the base type for taskbar actions. An integer id names the kind of action, and
 * ActionFactory maps that id to a subclass. Subclasses override execute, getIcon, getLabel,
 * flatten and unflatten to give each kind its behaviour and its stored string. ActionFactory reads
 * getSupportSdks and isSupportFeature to decide whether an action is offered on this device.
 * AppSorter orders actions by their order field.
 */
package com.belrolia.taskbarw8.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.util.PermissionUtil;
import com.belrolia.taskbarw8.util.iconloader.IconLoadable;

import java.util.Comparator;

public abstract class Action implements IconLoadable {
    /**
     * Raw Comparator: the Object overload casts both arguments to Action, so sorting a list that
     * holds anything else throws ClassCastException.
     */
    public static class AppSorter implements Comparator {
        public int compare(Action appInfo, Action appInfo1) {
            // Sorts by ascending order field; equal orders keep their places.
            return Integer.compare(appInfo.order, appInfo1.order);
        }

        @Override
        public int compare(Object x0, Object x1) {
            return compare((Action) x0, (Action) x1);
        }

    }

    /**
     * Kind of action, as switched on by ActionFactory.create; it is -1 only until the constructor
     * sets it.
     */
    protected int id = -1;

    /**
     * Starts at -1 and changes only through setIdDb.
     */
    protected long idDb = -1;

    protected int state;

    protected int order;

    boolean mHasInflatedLayout = false;

    private String mExtra;

    public Action(int id) {
        this.id = id;
    }

    /**
     * Inclusive {min, max} range of Build.VERSION.SDK_INT that ActionFactory.addAction accepts;
     * the default 0 to Integer.MAX_VALUE lets every version through.
     */
    public int[] getSupportSdks() {
        return new int[] {
                0, Integer.MAX_VALUE
        };
    }

    /**
     * Returning false drops the action from ActionFactory.getListSetting whatever the SDK range.
     */
    public boolean isSupportFeature() {
        return true;
    }

    /**
     * Hook for subclasses to add intent actions to a shared filter; the base adds none.
     */
    public void addReceiverFilters(IntentFilter filter) {
    }

    @Override
    public boolean equals(Object obj) {
        // Two actions of the same kind are equal whatever their extra, order or idDb. FolderAction
        // and ShortcutAction override this to compare their own ids instead.
        if (obj instanceof Action) {
            return ((Action) obj).getId() == getId();
        } else {
            return super.equals(obj);
        }
    }

    public void execute(Context context) {
    }

    public boolean executeLongClick(Context context) {
        return false;
    }

    public String flatten() {
        // Example: id 5 with extra "x" gives "5@x"; a null or empty extra gives just "5".
        return TextUtils.isEmpty(mExtra) ? (id + "") : id + "@" + mExtra;
    }

    public String getExtra() {
        return mExtra;
    }

    /**
     * The base ignores time and always returns the app launcher icon.
     */
    public Drawable getIcon(Context context, int time) {
        return context.getResources().getDrawable(R.drawable.ic_launcher);
    }

    public final int getId() {
        return id;
    }

    public long getIdDb() {
        return idDb;
    }

    public String getLabel(Context context) {
        return null;
    }

    public int getOrder() {
        return order;
    }

    public int getState() {
        return state;
    }

    @Override
    public Drawable loadIcon(Context context) {
        // Satisfies IconLoadable by taking the icon at time 0.
        return getIcon(context, 0);
    }

    /**
     * Whether the action needs a runtime permission before it runs. No action of this version
     * does.
     */
    public boolean needRequestPermisson(Context context) {
        return false;
    }

    public boolean isPermissionGrant(Context context) {
        return true;
    }

    /**
     * Asks for the permissions the action needs; the result comes back with requestCode. This
     * base action needs none, so it names none: an action that needs some overrides all three.
     */
    public void requestPermisson(Activity activity, int requestCode) {
        PermissionUtil.requestGrantPermission(activity, requestCode);
    }

    public void setExtra(String mExtra) {
        this.mExtra = mExtra;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public void setIdDb(long idDb) {
        this.idDb = idDb;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void startSettingActivity(Context context, Intent intent) {
        try {
            // The flag is needed when context is not an Activity, since Android refuses to start
            // an activity from such a context without it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
            Toast.makeText(context, "abc", Toast.LENGTH_LONG).show();
        }
    }

    protected void startSettingActivity(Context context, String action) {
        // Wraps a settings intent action string so it goes through the same flag and error
        // handling.
        startSettingActivity(context, new Intent(action));
    }

    public void unflatten(String str) {
    }

}
