/*
 * Relays a popup menu choice to Taskbar.onPopupItemSelected together with the view the menu was
 * anchored to, whose tag holds the action the choice applies to.
 */
package com.belrolia.taskbarw8.ui.view;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

class ActionMenuListener implements PopupMenu.OnMenuItemClickListener {
    final View anchor;
    final Taskbar taskbar;

    ActionMenuListener(Taskbar taskbar, View v) {
        this.taskbar = taskbar;
        anchor = v;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        taskbar.onPopupItemSelected(item.getItemId(), anchor);
        return false;
    }
}
