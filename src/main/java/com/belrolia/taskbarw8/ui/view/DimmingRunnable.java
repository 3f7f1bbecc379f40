/*
 * Fades the start button in steps: each run cuts the shared alpha to 90 percent with integer math
 * (255, 229, 206, ...) and reposts itself every 100 ms while it stays above mMinDim.
 */
package com.belrolia.taskbarw8.ui.view;

class DimmingRunnable implements Runnable {

    final Taskbar taskbar;

    DimmingRunnable(Taskbar taskbar) {
        this.taskbar = taskbar;
    }

    @Override
    public void run() {
        taskbar.mHomeAlpha = taskbar.mHomeAlpha * 90 / 100;
        taskbar.mActionStart.setAlpha(taskbar.mHomeAlpha);
        if (taskbar.mHomeAlpha > taskbar.mMinDim) {
            taskbar.mHandler.postDelayed(this, 100);
        }
    }

}
