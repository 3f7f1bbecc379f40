/*
 * Holds the action chosen for moving and passes it, with the picked item's id, to
 * onPopupItemToFolder; showDialogMoveFolder gives each folder item its folder id as item id.
 */
package com.belrolia.taskbarw8.ui.view;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.belrolia.taskbarw8.model.Action;

class MoveToFolderMenuListener implements PopupMenu.OnMenuItemClickListener {

    final Action action;
    final Taskbar taskbar;

    MoveToFolderMenuListener(Taskbar taskbar, Action a) {
        this.taskbar = taskbar;
        action = a;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        taskbar.onPopupItemToFolder(action, item.getItemId());
        return false;
    }

}
