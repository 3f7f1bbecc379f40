/*
 * Routes every touch on the start button to Taskbar.onStartButtonTouch, which feeds the gesture
 * detector and decides whether the event is consumed.
 */
package com.belrolia.taskbarw8.ui.view;

import android.view.MotionEvent;
import android.view.View;

class StartButtonTouchListener implements View.OnTouchListener {

    final Taskbar taskbar;

    StartButtonTouchListener(Taskbar taskbar) {
        this.taskbar = taskbar;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return taskbar.onStartButtonTouch(v, event);
    }

}
