/*
 * Calls Taskbar.monitorTasks, which posts a new instance of this runnable every five seconds while
 * monitoring stays on.
 */
package com.belrolia.taskbarw8.ui.view;

class MonitorTasksRunnable implements Runnable {

    final Taskbar taskbar;

    MonitorTasksRunnable(Taskbar taskbar) {
        this.taskbar = taskbar;
    }

    @Override
    public void run() {
        taskbar.monitorTasks();
    }

}
