/*
 * Keeps a taskbar view on screen as a system overlay window and drives it from intents sent to
 * onStartCommand. Static helpers such as refresh, refreshView and setAction wrap an action string
 * in an intent to this service, and onStartCommand sends each action to a private method that
 * works on the shared static mTaskbar and mWM. refresh inflates and adds the view the first time,
 * or lays it out again later, and then restarts the app watcher. In launchers-only mode that
 * watcher polls the foreground package every two seconds and shows the bar only while a
 * home-screen package is in front. onCreate loads mConf before any intent is handled, and
 * onDestroy removes the overlays and stops the polling.
 */
package com.belrolia.taskbarw8.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.TaskbarApp;
import com.belrolia.taskbarw8.db.TaskbarDb;
import com.belrolia.taskbarw8.ui.adapter.ActionListAdapter;
import com.belrolia.taskbarw8.ui.adapter.ActionListR2LAdapter;
import com.belrolia.taskbarw8.ui.view.Taskbar;
import com.belrolia.taskbarw8.util.Config;
import com.belrolia.taskbarw8.util.LocaleUtil;
import com.belrolia.taskbarw8.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TaskbarService extends Service {
    /**
     * Invisible overlay that measures the height the soft keyboard leaves free. It is held
     * statically and cleared only in updateGlobalView or onDestroy.
     */
    static View mInterceptorView;
    /**
     * The overlay taskbar, or null when it is not in the window manager. Methods here check it for
     * null, and destroyTaskbarView resets it.
     */
    static Taskbar mTaskbar;
    private static WindowManager mWM;
    /**
     * Bound to the thread the service is created on, which is where the Watcher runs. removeHander
     * empties its queue.
     */
    private final Handler mHandler = new Handler();
    ActionListAdapter mAdapter;
    private ActivityManager mAm;
    private BroadcastReceiverEx mBroadcastReceiver;
    private Config mConf;
    private TaskbarDb mDb;
    /**
     * Last foreground package the Watcher saw. onStartAppWatch resets it so the next package found
     * is handled again.
     */
    private String mLastPackage;
    private Watcher mWatcher;
    protected boolean hideview = false;
    /**
     * Packages that resolve the HOME intent. The bar stays visible only while one of them is in
     * front. fetchLauncherPackages adds each one once, and onStopAppWatch empties the list.
     */
    private final ArrayList mEnabledPkgs = new ArrayList();

    /**
     * Ignores an empty or null package, and also does nothing before initTaskbarView has created
     * the adapter.
     */
    private void addPackageToTop(String pkg) {
        if (!TextUtils.isEmpty(pkg) && this.mAdapter != null) {
            this.mAdapter.addPackage(pkg);
        }

    }

    private void collapsePanle() {
        if (mTaskbar != null) {
            mTaskbar.collapsePanels();
        }

    }

    /**
     * Any failure from removeView is only printed, and the finally block still clears mTaskbar.
     * The next refresh therefore builds a new view even when removal threw.
     */
    private void destroyTaskbarView() {
        try {
            if (mTaskbar != null) {
                mWM.removeView(mTaskbar);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            mTaskbar = null;
        }

    }

    private void expandPanel() {
        if (mTaskbar != null) {
            mTaskbar.togglePanels();
        }

    }

    /**
     * Adds the package of every activity that answers ACTION_MAIN with CATEGORY_HOME. The list is
     * not cleared here, so repeated calls only add packages not already present.
     */
    private void fetchLauncherPackages() {
        PackageManager pm = this.getPackageManager();
        Intent filter = new Intent(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> list = pm.queryIntentActivities(filter, 0);
        if (list != null) {

            for (ResolveInfo info : list) {
                String pkg = info.activityInfo.packageName;
                if (!this.mEnabledPkgs.contains(pkg)) {
                    this.mEnabledPkgs.add(pkg);
                }
            }
        }

    }

    /**
     * Maps the configured position to a layout: 1 is top-left, 2 bottom-right, 3 top-right, and 0
     * or any other value bottom-left. For example, position 5 yields task_bar_bottom_left.
     */
    private int getLayoutId(int postion) {
        int layoutId = R.layout.task_bar_bottom_left;
        switch (postion) {
            case 0:
            default:
                break;
            case 1:
                layoutId = R.layout.task_bar_top_left;
                break;
            case 2:
                layoutId = R.layout.task_bar_bottom_right;
                break;
            case 3:
                layoutId = R.layout.task_bar_top_right;
        }
        return layoutId;
    }

    /**
     * Builds the view only while mTaskbar is null. The adapter type follows the configured reading
     * direction: left-to-right uses ActionListAdapter, otherwise ActionListR2LAdapter.
     */
    private void initTaskbarView() {
        if (mTaskbar == null) {
            mWM = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            int layoutId = this.getLayoutId(this.mConf.getTaskbarPosition());
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent because the view becomes its own window through mWM rather
            // than part of a view tree.
            mTaskbar = (Taskbar) inflater.inflate(layoutId, null);
            mTaskbar.setTaskbarService(this);
            mTaskbar.setNavBarInjection(mNavBarInjection);
            if (this.mConf.isLeftToRight()) {
                this.mAdapter = new ActionListAdapter(this, new ArrayList());
            } else {
                this.mAdapter = new ActionListR2LAdapter(this, new ArrayList());
            }

            // The callback runs once the apps have loaded from mDb. It checks mTaskbar again
            // because the view may have been destroyed meanwhile, then attaches the adapter and
            // starts loading icons into the bar's list view.
            this.mAdapter.loadAppAsync(new Runnable() {
                public void run() {
                    if (mTaskbar != null) {
                        mTaskbar.setAppAdapter(mAdapter);
                        mAdapter.loadIconAsync(mTaskbar.getListView());
                        mTaskbar.setMainListEmptyViewMessage(R.string.empty_task);
                    }

                }
            }, this.mDb);
        }

    }

    /**
     * Failures, including a null mTaskbar, are swallowed so the watcher is not disturbed.
     */
    private void onHideView() {
        try {
            mTaskbar.setVisibility(View.GONE);
            WindowManager.LayoutParams layoutParams = mTaskbar.getLayoutParam();
            mWM.updateViewLayout(mTaskbar, layoutParams);
        } catch (Throwable e) {
        }

    }

    /**
     * Failures are swallowed.
     */
    private void onShowView() {
        try {
            mTaskbar.setVisibility(View.VISIBLE);
            WindowManager.LayoutParams layoutParams = mTaskbar.getLayoutParam();
            mWM.updateViewLayout(mTaskbar, layoutParams);
        } catch (Throwable e) {
        }

    }

    /**
     * On the first call it builds, prepares and adds the view, then sets up the keyboard
     * interceptor, which needs the mWM that initTaskbarView just set. Later calls only prepare the
     * view again and update its layout. Both paths end by restarting the app watcher.
     */
    private void refresh() {
        if (mTaskbar == null) {
            this.initTaskbarView();
            mTaskbar.prepareView();
            WindowManager.LayoutParams layoutParams = mTaskbar.getLayoutParam();
            mWM.addView(mTaskbar, layoutParams);
            this.updateGlobalView();
        } else {
            mTaskbar.prepareView();
            WindowManager.LayoutParams layoutParams = mTaskbar.getLayoutParam();
            mWM.updateViewLayout(mTaskbar, layoutParams);
        }

        this.onStartAppWatch();
    }

    /**
     * Sends action.REFRESH, which onStartCommand acts on only while the config says the bar is
     * running.
     */
    public static void refresh(Context ctx) {
        Intent intent = new Intent(ctx, TaskbarService.class);
        intent.setAction("action.REFRESH");
        ctx.startService(intent);
    }

    private void refreshProfile() {
        if (mTaskbar != null) {
            mTaskbar.updateViewProfile();
        }

    }

    private void refreshStartButton() {
        if (mTaskbar != null) {
            mTaskbar.setStartButton();
        }

    }

    private void refreshView() {
        if (mTaskbar != null) {
            mTaskbar.updateHeightView();
            // Re-lays out the current state (closed, taskbar, full panel) with the new bar height.
            mWM.updateViewLayout(mTaskbar, mTaskbar.getLayoutParam());
        }

    }

    /**
     * Sends action.REFRESH_VIEW, which applies only the bar height, and only while the bar is
     * running.
     */
    public static void refreshView(Context ctx) {
        Intent intent = new Intent(ctx, TaskbarService.class);
        intent.setAction("action.REFRESH_VIEW");
        ctx.startService(intent);
    }

    private void removePackage(String pkg) {
        if (!TextUtils.isEmpty(pkg) && this.mAdapter != null) {
            this.mAdapter.removePackage(pkg);
        }

    }

    /**
     * Stops and then starts the service. The old instance's onDestroy removes the overlays, and
     * the new onCreate rebuilds them if the app is enabled and running.
     */
    public static void restart(Context ctx) {
        Intent intent = new Intent(ctx, TaskbarService.class);
        ctx.stopService(intent);
        intent = new Intent(ctx, TaskbarService.class);
        ctx.startService(intent);
    }

    /**
     * Lets other code send any action string that onStartCommand understands. Unknown strings are
     * ignored there.
     */
    public static void setAction(Context ctx, String action) {
        Intent intent = new Intent(ctx, TaskbarService.class);
        intent.setAction(action);
        ctx.startService(intent);
    }

    private void startDimming(Intent intent) {
        if (mTaskbar != null) {
            mTaskbar.startDimming();
        }

    }

    /**
     * Runs only on API 14 and up. When auto keyboard adjust is on, it adds the interceptor once.
     * When it is off, it removes an existing interceptor, but the field is cleared only if mWM is
     * set and removal did not throw.
     */
    private void updateGlobalView() {
        if (Build.VERSION.SDK_INT >= 14) {
            if (this.mConf.isAutoKeyboardAdjust()) {
                try {
                    if (mInterceptorView == null) {
                        // Invisible full-height overlay whose height tracks the space left by the keyboard
                        WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, 0, PixelFormat.TRANSPARENT);
                        // A 1-pixel-wide window along the right edge, so it measures height while
                        // covering almost nothing.
                        params.gravity = Gravity.TOP | Gravity.RIGHT;
                        params.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
                        mInterceptorView = new View(this);
                        // On every layout pass the interceptor's current height is handed to the
                        // bar as its preferred window height.
                        mInterceptorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            public void onGlobalLayout() {
                                Util.log("onGlobalLayout");
                                if (mTaskbar != null) {
                                    mTaskbar.setPreferWindowHeight(mInterceptorView.getHeight());
                                }

                            }

                        });
                        mWM.addView(mInterceptorView, params);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else if (mInterceptorView != null) {
                try {
                    if (mWM != null) {
                        mWM.removeView(mInterceptorView);
                        mInterceptorView = null;
                    }
                } catch (Throwable e) {
                }
            }
        }

    }

    /**
     * With notifications enabled the service runs in the foreground with Util's notification.
     * Otherwise stopForeground(true) leaves the foreground state and removes that notification.
     */
    private void updateServiceNotificatioon() {
        if (this.mConf.isNotificationEnabled()) {
            this.startForeground(Util.NOTIFICATION_ID, Util.getNotification(this));
        } else {
            this.stopForeground(true);
        }

    }

    /**
     * Used for configuration changes and top-bar resets: the bar is removed and built again, so
     * the position and resources are read afresh. Nothing happens when the bar is not running.
     */
    private void updateViewChange() {
        if (this.mConf.isRunning()) {
            this.destroyTaskbarView();
            this.refresh();
        }

    }

    /**
     * Static, so a status that arrives before the bar exists still reaches it through
     * initTaskbarView.
     */
    private static boolean mNavBarInjection = false;

    /**
     * Stores the status, pushes it to an existing bar and collapses the bar's panels.
     */
    public void updateXposedNavbarStatus(boolean status) {
        mNavBarInjection = status;
        Util.log("updateXposedNavbarStatus: %s", status);
        if (mTaskbar != null) {
            mTaskbar.setNavBarInjection(status);
            mTaskbar.collapsePanels();
        }
    }

    /**
     * Shows the bar for a launcher package and hides it for anything else. For example, switching
     * from the home screen to a browser hides it.
     */
    public void handleTaskLaunch(String pkg) {
        if (this.mEnabledPkgs.contains(pkg)) {
            this.onShowView();
        } else {
            this.onHideView();
        }

    }

    /**
     * Returns null, so the service can only be started and never bound.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The locale is applied before super.onCreate and the theme is set from config. A disabled app
     * stops itself at once and never registers the receiver. An enabled but not running bar gets
     * only the notification and the receiver.
     */
    public void onCreate() {
        LocaleUtil.setLocale(this);
        super.onCreate();
        this.mConf = Config.get(this);
        setTheme(this.mConf.getTheme());
        mWM = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        this.mBroadcastReceiver = new BroadcastReceiverEx(this);
        this.mDb = TaskbarDb.getInstance(this);
        if (this.mConf.isEnabled()) {
            if (this.mConf.isRunning()) {
                this.refresh();
            }

            this.updateServiceNotificatioon();
            this.mBroadcastReceiver.register(this, this.mHandler);
        } else {
            this.stopSelf();
        }
        // Sent in every case, even when the service has just asked to stop itself.
        sendBroadcast(new Intent("com.ru.anyxposed.intent.action.ACTION_QUERY_NAVBAR_STATUS"));
    }

    public void onDestroy() {
        try {
            if (this.mConf.isNotificationEnabled()) {
                // From Android 7 only a notification detached before the service goes outlives
                // it; a disabled app keeps none.
                if (Build.VERSION.SDK_INT >= 24 && this.mConf.isEnabled()) {
                    this.stopForeground(STOP_FOREGROUND_DETACH);
                } else {
                    this.stopForeground(false);
                }
            }
            this.destroyTaskbarView();
            // The next service's refresh adds the keyboard interceptor again.
            if (mInterceptorView != null) {
                // The field is copied and cleared before removeView, so it is null even if removal
                // throws.
                View interceptor = mInterceptorView;
                mInterceptorView = null;
                mWM.removeView(interceptor);
            }
        } catch (Throwable e) {
        }

        try {
            this.mBroadcastReceiver.unregister(this);
        } catch (Throwable e) {
        }
        // Ends the app watcher's polling; the next service's refresh starts it again.
        this.removeHander(this.mHandler);
        super.onDestroy();
    }

    /**
     * Clearing the handler first keeps a single Watcher loop, even though refresh calls this every
     * time. Without launchers-only mode nothing polls, and visibility is left as it is.
     */
    void onStartAppWatch() {
        this.removeHander(this.mHandler);
        if (this.mConf.isShowOnlyOnLaunchers()) {
            this.mLastPackage = "";
            this.fetchLauncherPackages();
            this.mAm = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
            this.mWatcher = new Watcher();
            this.mHandler.post(this.mWatcher);
        }

    }

    /**
     * A null intent returns START_STICKY_COMPATIBILITY. Every handled intent returns START_STICKY.
     * Unknown actions do nothing.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_STICKY_COMPATIBILITY;
        } else {
            String action = intent.getAction();
            if ("action.REFRESH".equals(action)) {
                if (this.mConf.isRunning()) {
                    this.refresh();
                }
            } else if ("action.REFRESH_VIEW".equals(action)) {
                if (this.mConf.isRunning()) {
                    this.refreshView();
                }
            } else if (!Intent.ACTION_CONFIGURATION_CHANGED.equals(action) && !"action.RESET_VIEW_TASK_BAR_ON_TOP".equals(action)) {
                // Reached by every action except the refresh actions, configuration changes and
                // the top-bar reset.
                if ("action.REMOVE_PACKAGE".equals(action)) {
                    this.removePackage(intent.getStringExtra("pkg"));
                } else if ("action.ADD_PACKAGE_TOP".equals(action)) {
                    this.addPackageToTop(intent.getStringExtra("pkg"));
                } else if ("action.START_DIMMING".equals(action)) {
                    // The intent is passed along, but startDimming does not read it.
                    this.startDimming(intent);
                } else if ("action.UPDATE_SERVICE_NOTIFICATION".equals(action)) {
                    // Both notification actions rebuild the foreground state in the same way.
                    this.updateServiceNotificatioon();
                } else if ("action.UPDATE_NOTIFICATION_ICON".equals(action)) {
                    this.updateServiceNotificatioon();
                } else if ("com.belrolia.taskbarw8.action.TASK_BAR_EXPAND_PANEL".equals(action)) {
                    this.expandPanel();
                } else if ("action.TASK_BAR_COLLAPSEPANLE".equals(action)) {
                    this.collapsePanle();
                } else if ("action.TASK_BAR_REFESH_START_BUTTOM".equals(action)) {
                    this.refreshStartButton();
                } else if ("action.TASK_BAR_REFESH_PROFILE".equals(action)) {
                    this.refreshProfile();
                } else if ("action.TASK_BAR_CHANGE_STATE_SEARCH".equals(action)) {
                    // Toggles the search view only when the bar exists.
                    if (mTaskbar != null) {
                        mTaskbar.showHideViewSearch();
                    }
                } else if ("action.ACTION_UPDATE_GLOBAL_VIEW".equals(action)) {
                    this.updateGlobalView();
                } else if ("com.belrolia.taskbarw8.START_APP_WATCH".equals(action)) {
                    this.onStartAppWatch();
                } else if ("com.belrolia.taskbarw8.STOP_APP_WATCH".equals(action)) {
                    this.onStopAppWatch();
                }
            } else {
                // Reached for configuration changes and RESET_VIEW_TASK_BAR_ON_TOP, and rebuilds
                // the bar.
                this.updateViewChange();
            }

            return START_STICKY;
        }
    }

    /**
     * Stops the polling, empties the launcher list and forces the bar visible, so ending
     * launchers-only mode never leaves it hidden.
     */
    void onStopAppWatch() {
        if (this.mWatcher != null) {
            this.mHandler.removeCallbacks(this.mWatcher, null);
        }

        this.removeHander(this.mHandler);
        this.mEnabledPkgs.clear();
        this.onShowView();
    }

    /**
     * Drops every pending callback and message on the given handler, not only the Watcher. A
     * failure is printed.
     */
    public void removeHander(Handler handler) {
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Applies the bar's own current params, and only when both the bar and mWM exist.
     */
    public void updateLayout() {
        if (mTaskbar != null && mWM != null) {
            mWM.updateViewLayout(mTaskbar, mTaskbar.getLayoutParam());
        }

    }

    /**
     * Applies the caller's params as given. Unlike updateLayout, it checks only mTaskbar.
     */
    public void updatePosition(WindowManager.LayoutParams lp) {
        if (mTaskbar != null) {
            mWM.updateViewLayout(mTaskbar, lp);
        }

    }

    public void updateViewSeting() {
        if (mTaskbar != null) {
            mTaskbar.showSettingActions();
        }

    }

    // Polls the foreground package every 2 seconds and shows the taskbar only on launchers
    class Watcher implements Runnable {
        /**
         * Any exception is printed, and the next poll is still scheduled at the end, so the loop
         * runs until the handler is cleared.
         */
        public void run() {
            Log.e("Watcher", "run");
            try {
                if (TaskbarApp.API21) {
                    List<ActivityManager.RunningAppProcessInfo> processes = TaskbarService.this.mAm.getRunningAppProcesses();
                    if (processes != null) {
                        Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes.iterator();
                        // Only the first process in the returned list is examined. A process that
                        // is not in the foreground leaves the state unchanged.
                        if (iterator.hasNext()) {
                            ActivityManager.RunningAppProcessInfo info = iterator.next();
                            // Background processes never change the shown state.
                            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                String[] pkgList = info.pkgList;
                                int count = pkgList.length;

                                // Each package in the process that differs from the last one is
                                // handled in turn, and the last match decides. For example, with
                                // pkgList [a, b] and last "b", a is handled, then b differs from a
                                // and is handled too, so b's result stands.
                                for (int i = 0; i < count; ++i) {
                                    String pkg = pkgList[i];
                                    if (!TaskbarService.this.mLastPackage.equals(pkg)) {
                                        TaskbarService.this.mLastPackage = pkg;
                                        TaskbarService.this.handleTaskLaunch(pkg);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Looks at the top task only. An empty task list throws in get(0), and the
                    // catch below absorbs it.
                    ActivityManager.RunningTaskInfo taskInfo = TaskbarService.this.mAm.getRunningTasks(1).get(0);
                    ComponentName topActivity = taskInfo.topActivity;
                    if (!TaskbarService.this.mLastPackage.equals(topActivity.getPackageName())) {
                        TaskbarService.this.mLastPackage = topActivity.getPackageName();
                        String packageName = taskInfo.topActivity.getPackageName();
                        TaskbarService.this.handleTaskLaunch(packageName);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Runs after the try, so a failing poll still reschedules itself 2000 ms later.
            TaskbarService.this.mHandler.postDelayed(this, 2000L);
        }
    }
}
