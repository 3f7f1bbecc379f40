/*
 * Handles the single entry offered when no folders exist: it closes the panels, then opens the
 * action editor activity.
 */
package com.belrolia.taskbarw8.ui.view;

import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.belrolia.taskbarw8.ui.ActionEditorActivity;

class NewFolderMenuListener implements PopupMenu.OnMenuItemClickListener {
    final Taskbar taskbar;

    NewFolderMenuListener(Taskbar taskbar) {
        this.taskbar = taskbar;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        taskbar.collapsePanels();
        // FLAG_ACTIVITY_NEW_TASK is needed because an activity is started from a context that need
        // not be an activity.
        taskbar.mContext.startActivity(new Intent(taskbar.mContext,
                ActionEditorActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Returns true so the click counts as handled.
        return true;
    }
}
