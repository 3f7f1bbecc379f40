/*
 * Forwards the profile popup's choice, either the default image or picking a new one, to
 * Taskbar.onPopupItemSelected with the profile view the menu was anchored to.
 */
package com.belrolia.taskbarw8.ui.view;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

class ProfileMenuListener implements PopupMenu.OnMenuItemClickListener {

    final Taskbar taskbar;
    final View anchor;

    ProfileMenuListener(Taskbar taskbar, View v) {
        this.taskbar = taskbar;
        anchor = v;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        taskbar.onPopupItemSelected(item.getItemId(), anchor);
        return false;
    }

}
