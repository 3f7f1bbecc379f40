/*
 * Represents a launcher shortcut stored in TaskbarDb and referenced by shortcutId. Launching, the
 * icon and the label are all read from the database by that id. The icon and the label are cached
 * on the instance after the first successful lookup. The shortcut is saved as "@@" followed by the
 * id, and unflatten reads it back.
 */
package com.belrolia.taskbarw8.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.belrolia.taskbarw8.db.TaskbarDb;
import com.belrolia.taskbarw8.util.Util;

public class ShortcutAction extends Action {
    public ShortcutAction() {
        super(100);
    }

    /**
     * Key into TaskbarDb's shortcut rows; -1 after a string that does not parse.
     */
    private long shortcutId;

    /**
     * Stays null if every lookup fails, so the next getIcon call queries the database again.
     */
    private Drawable mCacheIcon;

    /**
     * Fetched again on each getLabel call while it is null or empty.
     */
    private String mCacheName;

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null) {
            // Shortcuts are equal only when they point at the same stored row; any other Action is
            // compared by kind id through super.
            if (obj instanceof ShortcutAction) {
                ShortcutAction action = (ShortcutAction) obj;
                result = shortcutId == action.shortcutId;
            } else {
                result = super.equals(obj);
            }
        }
        return result;
    }

    @Override
    public void execute(Context context) {
        final Intent intent = TaskbarDb.getInstance(context).getShortcutIntent(shortcutId);
        // Null when the shortcut's row is gone: there is nothing to start.
        if (intent == null) return;
        // The same fixed source bounds go with every launch; they do not come from any view on
        // screen.
        intent.setSourceBounds(new Rect(20, 458, 190, 662));
        // Launching through startSettingActivity adds the new-task flag and turns a failed start
        // into a toast.
        startSettingActivity(context, intent);
    }

    @Override
    public boolean executeLongClick(Context context) {
        return false;
    }

    @Override
    public String flatten() {
        // Example: id 42 gives "@@42".
        return "@@" + shortcutId;
    }

    @Override
    public Drawable getIcon(Context context, int time) {
        // Lookup order: the stored bitmap, then the icon of the intent's component class, then the
        // icon of the intent's package. The time argument is ignored.
        if (mCacheIcon == null) {
            final Bitmap bitmap = TaskbarDb.getInstance(context).getShortcutIcon(shortcutId);
            if (bitmap != null) {
                mCacheIcon = new BitmapDrawable(bitmap);
            } else {
                // No stored icon: fall back to the icon of the component the shortcut launches
                final Intent shortcutIntent =
                        TaskbarDb.getInstance(context).getShortcutIntent(shortcutId);
                if (shortcutIntent != null) {
                    final ComponentName component = shortcutIntent.getComponent();
                    if (component != null) {
                        mCacheIcon = Util.getComponentIcon(context, component.getPackageName(),
                                component.getClassName());
                    }
                    if (mCacheIcon == null) {
                        mCacheIcon =
                                Util.getComponentIcon(context, shortcutIntent.getPackage(), null);
                    }
                }
            }
        }
        return mCacheIcon;
    }

    @Override
    public String getLabel(Context context) {
        if (TextUtils.isEmpty(mCacheName)) {
            mCacheName = TaskbarDb.getInstance(context).getShortcutName(shortcutId);
        }
        return mCacheName;
    }

    public void setShortcutId(long shortcutId) {
        this.shortcutId = shortcutId;
    }

    @Override
    public void unflatten(String str) {
        try {
            // Every "@@" is stripped and the rest is parsed, so "@@42" gives 42. A null string or
            // a value such as "x" throws inside the try, and the id becomes -1.
            shortcutId = Long.parseLong(str.replace("@@", ""));
        } catch (Throwable e) {
            shortcutId = -1;
            e.printStackTrace();
        }
    }
}
