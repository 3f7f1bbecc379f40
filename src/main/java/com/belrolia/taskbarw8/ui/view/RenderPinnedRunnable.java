/*
 * Rebuilds the pinned row; launch posts it 500 ms after executing an action whose id is 88888.
 */
package com.belrolia.taskbarw8.ui.view;

class RenderPinnedRunnable implements Runnable {

    final Taskbar taskbar;

    RenderPinnedRunnable(Taskbar taskbar) {
        this.taskbar = taskbar;
    }

    @Override
    public void run() {
        taskbar.renderPinnedTask();
    }

}
