/*
 * Long-click handler for the rows of an opened folder: a row with the label id opens the action
 * menu for its tagged action as an unpinned action inside a folder.
 */
package com.belrolia.taskbarw8.ui.view;

import android.view.View;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.model.Action;

class LabelLongClickListener implements View.OnLongClickListener {

    final Taskbar taskbar;

    LabelLongClickListener(Taskbar taskbar) {
        this.taskbar = taskbar;
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.label:
                final Action action = (Action) v.getTag();
                taskbar.showDialogAction(v, action, true, true);
                break;
            default:
                break;
        }
        // Returning false leaves the long press unconsumed.
        return false;
    }

}
