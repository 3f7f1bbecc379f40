/*
 * Models a folder action that groups child actions and carries a name, a style number and a folder
 * icon index. Folders are compared by their folder id, not by the id shared by all folder actions.
 * flatten and unflatten turn the name, style and icon into an "@"-separated string. The folder id
 * and the child list are not part of that string, so they must be set separately through
 * setFolderId and setActions.
 */
package com.belrolia.taskbarw8.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.belrolia.taskbarw8.util.Util;

import java.util.ArrayList;

public class FolderAction extends Action {
    /**
     * Empty means unnamed, and setName turns null into "".
     */
    private String name = "";

    private int style = 0;

    /**
     * -1 means no icon was chosen; flatten then leaves out the icon segment.
     */
    private int icon_folder = -1;

    /**
     * The identity used by equals; it is set only through setFolderId.
     */
    private long mFolderId;

    /**
     * The same list object for the folder's whole life, so a list taken from getActions sees later
     * setActions calls.
     */
    final ArrayList mActions = new ArrayList();

    public FolderAction() {
        super(99999);
    }

    /**
     * Returns def on any parse failure. Example: "7" gives 7, while null, "" or "x" give def.
     */
    private int parseIntSafely(String str, int def) {
        int value = def;
        try {
            value = Integer.parseInt(str);
        } catch (Throwable e) {
        }
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        // Two folders are equal when their folder ids match, even if their names differ. Any other
        // Action is compared by kind id through super, and null is never equal.
        boolean result = false;
        if (obj != null) {
            if (obj instanceof FolderAction) {
                FolderAction action = (FolderAction) obj;
                result = mFolderId == action.mFolderId;
            } else {
                result = super.equals(obj);
            }
        }
        return result;
    }

    @Override
    public String flatten() {
        // Formats are "name@style" or "name@style@icon" when named, and "style" or "@style@icon"
        // when unnamed. Example: name "Tools", style 2, icon 3 gives "Tools@2@3". Unnamed, style
        // 2, icon 3 gives "@2@3".
        if (TextUtils.isEmpty(name)) {
            name = "";
            String flatten = "";
            if (icon_folder == -1) {
                // With an empty name this is just the style digits, for example "2".
                flatten = name + style;
            } else {
                flatten = "@" + style + "@" + icon_folder;
            }
            return flatten;

        } else {
            String flatten = "";
            if (icon_folder == -1) {
                flatten = name + "@" + style;
            } else {
                flatten = name + "@" + style + "@" + icon_folder;
            }

            return flatten;
        }
    }

    public ArrayList getActions() {
        return mActions;
    }

    public long getFolderId() {
        return mFolderId;
    }

    @Override
    public Drawable getIcon(Context context, int time) {
        return Util.getFolderIcon(context, icon_folder);
    }

    public int getIcon_folder() {
        return icon_folder;
    }

    @Override
    public String getLabel(Context context) {
        return name;
    }

    public String getName() {
        return name;
    }

    public int getStyle() {
        return style;
    }

    /**
     * True only for styles 5, 6, 7 and 8.
     */
    public boolean isCachable() {
        return style == 5 || style == 6 || style == 7 || style == 8;
    }

    @Override
    public Drawable loadIcon(Context context) {
        return getIcon(context, 0);
    }

    public void setActions(ArrayList actions) {
        // Clears and refills the existing list instead of storing the argument, so later changes
        // to the argument do not reach the folder.
        mActions.clear();
        mActions.addAll(actions);
    }

    public void setFolderId(long folderId) {
        mFolderId = folderId;
    }

    public void setIcon_folder(int icon) {
        this.icon_folder = icon;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    @Override
    public void unflatten(String str) {
        if (!TextUtils.isEmpty(str)) {
            // Trace: "Tools@2@3" splits into Tools, 2 and 3; "@2@3" splits into an empty string, 2
            // and 3, giving an empty name. "2" gives one segment and sets only the style. Because
            // split drops trailing empty strings, "Tools@" also gives one segment, so the style
            // parses to 0 and the name is left unchanged.
            String strSegments[] = str.split("@");
            if (strSegments.length >= 3) {
                setName(strSegments[0]);

                setStyle(parseIntSafely(strSegments[1], 0));

                // A non-numeric third segment gives icon 0, not the -1 default.
                setIcon_folder(parseIntSafely(strSegments[2], 0));

            } else if (strSegments.length >= 2) {
                setName(strSegments[0]);

                setStyle(parseIntSafely(strSegments[1], 0));

            } else if (strSegments.length == 1) {
                setStyle(parseIntSafely(strSegments[0], 0));

            }
        }
    }
}
