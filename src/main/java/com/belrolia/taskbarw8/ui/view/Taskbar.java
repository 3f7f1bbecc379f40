/*
 * Floating taskbar view shown in an overlay window, with three states chosen by mIsShowFull and
 * mIsShowTaskBar: only the start button, a bar of pinned and running apps, or a full panel with
 * the action list, search field and a side list of settings or folder contents. State changes go
 * through TaskbarService.refresh; getLayoutParam gives the window size and position for the
 * current state and prepareView shows the matching parts. The start button takes gestures through
 * a GestureDetectorCompat: drags move its window and snap it to an edge on release, taps cycle the
 * states. Pins, hidden actions and folder contents are stored through TaskbarDb, and a Handler
 * loop fades the idle start button.
 */
package com.belrolia.taskbarw8.ui.view;

import android.app.ActivityManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.util.LruCache;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrolia.taskbarw8.CONST;
import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.TaskbarApp;
import com.belrolia.taskbarw8.db.TaskbarDb;
import com.belrolia.taskbarw8.model.Action;
import com.belrolia.taskbarw8.model.FolderAction;
import com.belrolia.taskbarw8.model.action.AppLaunchAction;
import com.belrolia.taskbarw8.model.action.PowerOffAction;
import com.belrolia.taskbarw8.service.ControlService;
import com.belrolia.taskbarw8.service.TaskbarService;
import com.belrolia.taskbarw8.model.action.ui.HelperActivity;
import com.belrolia.taskbarw8.ui.MainActivity;
import com.belrolia.taskbarw8.ui.PremiumActivity;
import com.belrolia.taskbarw8.ui.adapter.ActionListAdapter;
import com.belrolia.taskbarw8.ui.adapter.ActionListR2LAdapter;
import com.belrolia.taskbarw8.ui.adapter.SettingListAdapter;
import com.belrolia.taskbarw8.util.Config;
import com.belrolia.taskbarw8.util.Util;

import java.util.ArrayList;
import java.util.List;

public class Taskbar extends LinearLayout implements GestureDetector.OnGestureListener,
        View.OnClickListener, View.OnLongClickListener,
        CONST {

    /**
     * Fills a cachable folder off the main thread: doInBackground picks a Util loader by folder
     * style, and onPostExecute, back on the UI thread, sets the result as the folder's actions and
     * refreshes the adapter showing it. Styles other than 5 to 8 give null, so the folder keeps
     * what it already held.
     */
    private class LazyFolderActionLoadTask extends AsyncTask<Void, Void, ArrayList> {
        private final FolderAction folder;
        private final ActionListAdapter adapter;

        public LazyFolderActionLoadTask(FolderAction folderAction, ActionListAdapter adapter) {
            folder = folderAction;
            this.adapter = adapter;
        }

        @Override
        protected ArrayList doInBackground(Void... params) {
            ArrayList list = null;
            switch (folder.getStyle()) {
                case 5:
                    list = Util.getBookMark(mContext);
                    break;
                case 6:
                    list = Util.getListFavoriteContact(mContext);
                    break;
                case 7:
                    list = Util.getListFrequentContact(mContext);
                    break;
                case 8:
                    list = Util.getListRecentContact(mContext);
                    break;
                default:
                    break;
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList result) {
            if (result != null && folder != null && adapter != null) {
                folder.setActions(result);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Last raw screen coordinates seen on the start button; onDown sets them and onScroll turns
     * them into deltas before replacing them.
     */
    private static class TouchInfo {
        public int lastX;
        public int lastY;
    }

    /**
     * True below API 11; onMeasure then sizes the view to the display instead of taking the
     * incoming specs as they are.
     */
    public final static boolean NEEDS_PROXY = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

    /**
     * Usable height in pixels; starts as the display height and setPreferWindowHeight can change
     * it, while mMaxYOrig keeps the display value and mMaxX the display width.
     */
    private int mMaxY;
    private int mMaxYOrig;
    private final int mMaxX;

    private GestureDetectorCompat mDetector;
    private final TouchInfo touchInfo;
    ImageView mActionStart;
    ListView mListView;
    /**
     * Pinned package names, loaded once by getListPinPkg and then edited in place when pins are
     * added or removed, so monitorTasks can skip pinned apps without a db read on each pass.
     */
    ArrayList mCachedPinPkgs;

    private View mTaskbarHolderView;

    private ActionListAdapter mSubAdapter;

    private ListView mSubListView;
    private EditText mSearch;
    private View mFullPanelView;

    private ImageView mActionShowDesktop;
    private ImageView mActionKillApp;

    private ImageView mProfileImage;

    ActionListAdapter mAdapter;
    private TextView mMainEmptyView;

    private final Drawable mDefaultAppIcon;
    private final TaskbarDb mDb;
    /**
     * Time of the last rotatePanels or togglePanels call; rotatePanels uses it to tell a quick
     * next tap from a later one.
     */
    private long mExpandTime;
    private final int mStatusBarHeight;
    private int mTaskbarHeight;

    private final int mTaskbarIconSize;
    private final int mTaskbarHeightClose;
    private final int mTaskbarPaddingOpen;
    private final int mTaskbarPaddingClose;
    /**
     * Start button window position in pixels, derived from the stored width and height
     * percentages; dragging changes it and refinePosition writes it back as percentages.
     */
    private int mTaskbarPositonWidth;
    private int mTaskbarPositonHeight;
    private final int mWindowType;
    private final int mPosition;
    private final Config mConf;
    /**
     * Folder whose contents the side list shows, or null while it shows settings; compared by
     * reference to detect a repeat tap on the same folder.
     */
    private FolderAction mShownFolderAction;
    /**
     * Window flags for every LayoutParams built here; setFocus toggles only FLAG_NOT_FOCUSABLE, so
     * the full panel can take key input while the other states leave focus to the app below.
     */
    private int flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    /**
     * With both state flags false only the start button shows; with just this one set the bar
     * shows; expandPanels sets both for the full panel.
     */
    private boolean mIsShowTaskBar = false;

    private boolean mIsShowFull = false;

    /**
     * True while the side list shows a folder's contents instead of the setting actions; the back
     * key then returns to the settings first.
     */
    private boolean isShowActionFolder = false;

    /**
     * Which state the full panel was opened from: 2 from the start button alone, 1 from the bar;
     * postExecuteAction uses it to choose where to go after an action runs.
     */
    int mTaskbarMode = 2;

    /**
     * LruCache's default sizeOf counts each entry as 1, so this bound is 4194304 entries, not
     * bytes; it maps package names to AppLaunchAction objects reused by monitorTasks.
     */
    LruCache appCache = new LruCache(1024 * 1024 * 4);

    private Drawable mBgItemTaskBar = null;

    private Drawable mBgStatusBar = null;

    private Drawable mBgSubfolder = null;

    /**
     * Main-thread handler on which the dimming runnable posts itself.
     */
    Handler mHandler = new Handler();

    Runnable mDimmingRunnable = new DimmingRunnable(this);

    /**
     * Current start button alpha from 0 to 255, lowered by DimmingRunnable until it is at or below
     * mMinDim, which dimmingHomeButton derives from the configured percent (50 gives 127).
     */
    int mHomeAlpha = 255;

    int mMinDim;

    Handler handler = new Handler();

    /**
     * Gates monitorTasks: while true each pass reposts itself; updateMonitorTasks only starts a
     * loop when it is false.
     */
    boolean isRunningTasks = false;

    /**
     * Set by disableViews; dispatchKeyEvent then stops catching back and menu.
     */
    private boolean mIsPreviewMode = false;

    private boolean mNavBarInjection = false;

    /**
     * Set by setTaskbarService; drags and height changes push window updates through it and skip
     * that step while it is null.
     */
    private TaskbarService mService;

    private LinearLayout mTasksView;

    private LinearLayout mPinView;

    /**
     * Set by onSingleTapUp and cleared by onDown, so onUp skips snapping and saving the position
     * after a plain tap.
     */
    private boolean mIsOnClick;

    private View mTaskbarView;

    final Context mContext;

    /**
     * Reads display size and stored config once; mMaxX and the dimension sizes are final, so only
     * the height can be changed later, through setPreferWindowHeight. The child views are not
     * found here but in onFinishInflate.
     */
    public Taskbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mDetector = new GestureDetectorCompat(mContext, this);
        final WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        mMaxX = dm.widthPixels;
        mMaxY = dm.heightPixels;
        mMaxYOrig = mMaxY;
        mConf = Config.get(mContext);

        mTaskbarPositonWidth = Util.convertToValue(mConf.getPositionWidthActive(), mMaxX);
        mTaskbarPositonHeight = Util.convertToValue(mConf.getPositionHeightActive(), mMaxY);

        touchInfo = new TouchInfo();
        final Resources res = getResources();
        mStatusBarHeight = res.getDimensionPixelSize(R.dimen.status_bar_height);
        mTaskbarHeight = (int) mConf.getHeightBar();
        mTaskbarIconSize = res.getDimensionPixelSize(R.dimen.taskbar_icon_size);
        mTaskbarHeightClose = res.getDimensionPixelSize(R.dimen.taskbar_height_close);
        mTaskbarPaddingClose = res.getDimensionPixelSize(R.dimen.taskbar_padding_close);
        mTaskbarPaddingOpen = res.getDimensionPixelSize(R.dimen.taskbar_padding_open);

        mDefaultAppIcon = mContext.getResources().getDrawable(
                R.drawable.ico_app);
        mWindowType = mConf.getTypeOnScreen();
        mPosition = mConf.getTaskbarPosition();

        setChildrenDrawingOrderEnabled(true);
        mDb = TaskbarDb.getInstance(mContext);
    }

    /**
     * Hands the action, flattened to a string, and its id to ControlService with the add-to-recent
     * action as a start-service intent, so nothing is stored in this view.
     */
    private void addAppToFolderRecent(Action action) {
        Intent intent = new Intent(mContext, ControlService.class);

        intent.setAction("action.com.belrolia.taskbarw8.ACTION_ADD_TO_RECENT");
        intent.putExtra("extra_action_recent", action.flatten());
        intent.putExtra("id_action_recent", action.getId());
        mContext.startService(intent);
    }

    /**
     * Inflates one taskbar entry from resId and appends it to view with weight 1, so entries share
     * the row's width. The selected state marks a running app, the label is set only when
     * showLabel is true, and the tagged action is what onClick and onLongClick read back.
     */
    private void bindTaskbarApp2View(LinearLayout view, int resId,
            Action action, boolean showLabel, boolean running) {
        TextView item = (TextView) LayoutInflater.from(getContext()).inflate(
                resId, null);
        item.setSelected(running);
        if (showLabel) {
            item.setText(action.getLabel(getContext()));
        }
        Drawable icon = null;
        try {
            icon = action.getIcon(getContext(), 0);
        } catch (Throwable e) {
        }
        // Covers both a thrown error and a null icon, so every entry gets an icon sized to the
        // taskbar icon dimension.
        if (icon == null) {
            icon = mDefaultAppIcon;
        }
        final int size = mTaskbarIconSize;
        icon.setBounds(0, 0, size, size);
        item.setCompoundDrawables(icon, null, null, null);
        item.setOnClickListener(this);
        item.setOnLongClickListener(this);
        item.setTag(action);
        item.setMovementMethod(new ScrollingMovementMethod());
        view.addView(item, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * Opens the contacts list in a new task; any failure, such as no app to handle the intent, is
     * printed and ignored.
     */
    private void clickProfile() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    ContactsContract.Contacts.CONTENT_URI);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps down from the full panel to the bar rather than closing everything, then asks
     * TaskbarService to refresh.
     */
    private void collapseFullPanel() {
        mIsShowFull = false;
        mIsShowTaskBar = true;
        TaskbarService.refresh(getContext());
    }

    /**
     * Restarts the fade from full alpha after delay ms without cancelling a run already posted;
     * resetDimmingHomeButton does that. Example: a start dimming of 30 gives mMinDim 76, and the
     * alpha falls 229, 206, 185 and so on until it stops at 70 after twelve steps.
     */
    private void dimmingHomeButton(long delay) {
        mHomeAlpha = 255;
        mMinDim = mConf.getStartDimming() * 255 / 100;
        mHandler.postDelayed(mDimmingRunnable, delay);
    }

    /**
     * Reads the bar item and status bar backgrounds from theme attributes; getDrawable indexes 0
     * and 1 follow the order of attrs, and the TypedArray is recycled once read.
     */
    private void getDrawableItem() {
        int[] attrs = new int[] {
                R.attr.taskbar_bg_item_taskbar, R.attr.taskbar_bg_statusbar
        };
        TypedArray a = mContext.obtainStyledAttributes(attrs);
        mBgItemTaskBar = a.getDrawable(0);
        mBgStatusBar = a.getDrawable(1);
        a.recycle();
    }

    /**
     * Returns whether the theme defines a folder list background, so showSubFolder applies one
     * only when present.
     */
    private boolean getDrawableSubFolder() {
        int[] attrs = new int[] {
                R.attr.taskbar_bg_listview_explant
        };
        TypedArray a = mContext.obtainStyledAttributes(attrs);
        mBgSubfolder = a.getDrawable(0);
        a.recycle();
        return (mBgSubfolder != null);
    }

    /**
     * Decodes the saved profile picture from the app's file directory; the result is null when the
     * file is missing or cannot be decoded, which updateViewProfile handles by showing the default
     * image.
     */
    private Bitmap getFileImageFrofile() {
        Bitmap bitmapPic = null;
        try {
            bitmapPic = BitmapFactory.decodeFile((Util.getDirFile(mContext)
                    + "/com_belrolia_taskbarw8_ic_profile.jpg"));
        } catch (Throwable e) {
        }
        return bitmapPic;
    }

    /**
     * Lazily loads pinned package names from folder -10, the folder the pin menu item writes to;
     * if loading throws, the cache stays null and is retried on the next call, and monitorTasks
     * meanwhile treats nothing as pinned.
     */
    private ArrayList getListPinPkg() {
        if (mCachedPinPkgs == null) {
            try {
                mCachedPinPkgs = mDb.fetchStringChildFolder(-10L);
            } catch (Throwable e) {
            }
        }
        return mCachedPinPkgs;
    }

    /**
     * Package names of the base activities of up to 10 tasks that have at least one running
     * activity; renderPinnedTask uses it to mark pins as running.
     */
    private ArrayList getListRunning() {
        ArrayList lApp = new ArrayList();
        ActivityManager am = (ActivityManager) getContext().getSystemService(
                "activity");
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(10);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (task.numRunning >= 1) {
                lApp.add(task.baseActivity.getPackageName());
            }
        }
        return lApp;
    }

    /**
     * Returns the package of the first listed task with a running activity, or an empty string
     * when none has one; asking for numTask + 2, that is 3, tasks lets it look past up to two
     * tasks without running activities.
     */
    private String getTaskNew() {
        int numTask = 1;
        String pkgName = "";
        ActivityManager am = (ActivityManager) getContext().getSystemService(
                "activity");
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(numTask + 2);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (task.numRunning >= 1) {
                pkgName = task.baseActivity.getPackageName();
                return pkgName;
            }
        }
        return pkgName;
    }

    /**
     * The action must leave the adapter (whose list is getActions) and the search list together,
     * or it reappears when the filter changes. State 1 is stored in the db.
     */
    private void hideActionInAllAction(Action action) {
        // Nothing happens before setAppAdapter has set the adapter, and then the db state is not
        // written either.
        if (mAdapter != null) {
            mAdapter.remove(action);
            updapteRemoveWhenSearch(action);
            mAdapter.notifyDataSetChanged();
            mDb.updateStateAction(action, 1);
        }
    }

    /**
     * True when any of up to 10 tasks with a running activity has exactly the action's package as
     * its base package; killappRunning, by contrast, matches with contains.
     */
    private boolean isAppRunning(AppLaunchAction action) {
        boolean running = false;
        ActivityManager am = (ActivityManager) getContext().getSystemService(
                "activity");
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(10);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (task.numRunning >= 1) {
                if (action.getPkg().equals(task.baseActivity.getPackageName())) {
                    running = true;
                    break;
                }
            }
        }
        return running;
    }

    /**
     * Only app actions are handled: when the front task's package contains the app's package, it
     * goes home first and waits 600 ms, then asks ActivityManager.restartPackage to stop the
     * package and gives haptic feedback that ignores the global setting. Every error is swallowed.
     */
    private void killappRunning(Action action) {
        try {
            if (action instanceof AppLaunchAction) {
                AppLaunchAction app = (AppLaunchAction) action;
                ActivityManager am = (ActivityManager) getContext()
                        .getSystemService(Context.ACTIVITY_SERVICE);
                String pkgName = getTaskNew();
                if (!TextUtils.isEmpty(pkgName) && pkgName.contains(app.getPkg())) {
                    sendHomeIntent();
                    Thread.sleep(600);
                }

                am.restartPackage(app.getPkg());
                performHapticFeedback(
                        HapticFeedbackConstants.LONG_PRESS,
                        HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

            }
        } catch (Throwable e) {
        }
    }

    /**
     * Runs the action and, for id 88888, rebuilds the pinned row 500 ms later on this view's
     * queue; a null action does nothing, and an error from execute is printed and skips the
     * rebuild.
     */
    private void launch(Action action) {
        if (action != null) {
            try {
                action.execute(mContext);
                if (action.getId() == 88888) {
                    postDelayed(new RenderPinnedRunnable(this), 500);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the running-apps row from up to 10 tasks, then schedules itself again in 5 s; the
     * loop ends when isRunningTasks is false on a pass or something throws before the repost. A
     * task with a running activity is listed unless its package is pinned, blacklisted, this app's
     * own package or empty, and AppLaunchAction objects are reused from appCache by package.
     */
    final void monitorTasks() {
        try {

            if (isRunningTasks) {
                ActivityManager am = (ActivityManager) getContext().getSystemService(
                        "activity");
                ArrayList blackList = Util.convertToArray(mConf.getBlackListApp());
                ArrayList listPinApp = getListPinPkg();
                List<ActivityManager.RunningTaskInfo> tasks = null;
                try {
                    tasks = am.getRunningTasks(10);
                } catch (Throwable e) {
                    // If the task list cannot be read, the row is still cleared and stays empty
                    // for this pass.
                    tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
                }

                // Clearing first means each pass replaces the whole row, so no entry from an
                // earlier pass remains.
                mTasksView.removeAllViews();
                for (ActivityManager.RunningTaskInfo task : tasks) {
                    if (task.numRunning >= 1) {
                        final String pkg = task.baseActivity.getPackageName();

                        if (listPinApp == null || !listPinApp.contains(pkg)) {
                            if (!blackList.contains(pkg)) {
                                if (!getContext().getPackageName().equals(pkg)) {
                                    if (!TextUtils.isEmpty(pkg)) {

                                        AppLaunchAction action = (AppLaunchAction) appCache
                                                .get(pkg);
                                        if (action == null) {
                                            action = new AppLaunchAction(pkg);
                                            appCache.put(pkg, action);
                                        }
                                        bindTaskbarApp2View(mTasksView,
                                                R.layout.item_app_horizontal, action, true, false);
                                    }
                                }

                            }
                        }
                    }
                }
                postDelayed(new MonitorTasksRunnable(this), 5000L);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Back or menu steps out of an open folder to the setting list first; otherwise it closes the
     * panels.
     */
    private void onBackKeyPressed() {
        if (isShowActionFolder) {
            showSettingActions();
        } else {
            collapsePanels();
        }
    }

    /**
     * After a drag, not a tap, snaps the start button to an edge, moves its window there and
     * restarts the fade after 2 s.
     */
    private void onUp(MotionEvent event) {
        if (!mIsOnClick) {
            refinePosition();
            if (mService != null) {
                mService.updatePosition(refineLayoutForStartButton(
                        mTaskbarPositonWidth, mTaskbarPositonHeight));
            }
            dimmingHomeButton(2000);
        }
    }

    /**
     * After an action runs from the full panel, returns toward where the panel came from: mode 2
     * closes everything back to the start button, any other mode drops to the bar. Nothing changes
     * when the full panel is not open.
     */
    private void postExecuteAction() {
        switch (mTaskbarMode) {
            case 2:
                if (mIsShowFull) {
                    mIsShowFull = false;
                    mIsShowTaskBar = false;

                    TaskbarService.refresh(getContext());
                }
                break;
            default:
                if (mIsShowFull) {
                    mIsShowFull = false;

                    TaskbarService.refresh(getContext());
                }
                break;
        }
    }

    /**
     * Places the bar or full window by mPosition (1 left top, 3 right top, 2 right bottom,
     * anything else left bottom), then gives the start button and holder their open look back:
     * theme backgrounds, the configured background alpha, open padding and a square start button
     * as tall as the bar. This undoes what refineLayoutForStartButton set for the collapsed state.
     */
    private void refineLayoutByPosition(android.view.WindowManager.LayoutParams layoutParams) {
        switch (mPosition) {
            case 1:
                setLayoutParamByPositionLeftTop(layoutParams);
                break;
            case 3:
                setLayoutParamByPositionRightTop(layoutParams);
                break;
            case 2:
                setLayoutParamByPositionRightBottom(layoutParams);
                break;
            default:
                setLayoutParamByPositionLeftBottom(layoutParams);
                break;
        }
        if (mBgItemTaskBar == null || mBgStatusBar == null) {
            getDrawableItem();
        }
        mActionStart.setBackgroundDrawable(mBgItemTaskBar);
        mTaskbarHolderView.setBackgroundDrawable(mBgStatusBar);

        mTaskbarHolderView.getBackground().setAlpha(mConf.getAlphaBg());

        mActionStart.setPadding(mTaskbarPaddingOpen, mTaskbarPaddingOpen,
                mTaskbarPaddingOpen, mTaskbarPaddingOpen);

        mActionStart.setLayoutParams(new LinearLayout.LayoutParams(
                mTaskbarHeight, mTaskbarHeight));
        mTaskbarHolderView.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, mTaskbarHeight));

    }

    /**
     * Builds the collapsed window as a square at x, y from the top left, with transparent
     * backgrounds and close padding. It changes the child views too, so refineLayoutByPosition
     * must restore them when the view opens again.
     */
    private WindowManager.LayoutParams refineLayoutForStartButton(int x, int y) {
        // with nav bar injection the start button window shrinks to a single pixel
        int size = mNavBarInjection ? 1
                : mTaskbarHeightClose;
        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                size, size, mWindowType, flags,
                PixelFormat.TRANSLUCENT);

        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = x;
        layoutParams.y = y;

        mActionStart.setBackgroundColor(Color.TRANSPARENT);
        mTaskbarHolderView.setBackgroundColor(Color.TRANSPARENT);

        mActionStart.setPadding(mTaskbarPaddingClose, mTaskbarPaddingClose,
                mTaskbarPaddingClose, mTaskbarPaddingClose);

        mActionStart.setLayoutParams(new LinearLayout.LayoutParams(
                size, size));
        mTaskbarHolderView.setLayoutParams(new LinearLayout.LayoutParams(
                size, size));

        return layoutParams;
    }

    /**
     * Snaps the dragged start button to an edge and stores it as percentages. The checks run in
     * order: in the top 20 percent it moves to just under the status bar unless showing on top is
     * allowed, in the bottom 20 percent to the bottom edge, otherwise to the nearer side. On a
     * 1080 by 1920 screen, y 300 is under 384 and snaps to the status bar; y 1000 with x 700 snaps
     * to x 1080.
     */
    private void refinePosition() {
        if (mTaskbarPositonHeight < mMaxY * 20 / 100) {
            if (!mConf.getShowTaskBarOnTop()) {
                mTaskbarPositonHeight = mStatusBarHeight;
            }
        } else if (mTaskbarPositonHeight > mMaxY * 80 / 100) {
            mTaskbarPositonHeight = mMaxY;
        } else if (mTaskbarPositonWidth > (mMaxX / 2)) {
            mTaskbarPositonWidth = mMaxX;
        } else {
            mTaskbarPositonWidth = 0;
        }

        mConf.setPositionWidthActive(Util.convertToPercent(
                mTaskbarPositonWidth, mMaxX));
        mConf.setPositionHeightActive(Util.convertToPercent(
                mTaskbarPositonHeight, mMaxY));
    }

    /**
     * Rebuilds the pinned row from the db on each call, without labels; an app pin is marked
     * selected when its package is among the running tasks, and other pins are never marked.
     */
    final void renderPinnedTask() {
        mPinView.removeAllViews();
        final ArrayList pin = mDb
                .fetchFolderActionChild(-10L);
        final ArrayList running = getListRunning();
        for (Object o : pin) {

            Action action = (Action) o;
            boolean r = false;
            if (action instanceof AppLaunchAction) {
                AppLaunchAction al = (AppLaunchAction) action;
                r = running.contains(al.getPkg());

            }
            bindTaskbarApp2View(mPinView, R.layout.item_app_horizontal_pin,
                    action, false, r);
        }
    }

    /**
     * Stops a pending fade and shows the start button at full alpha; every touch down and click
     * calls it so the button stays bright while used.
     */
    private void resetDimmingHomeButton() {
        mHomeAlpha = 255;
        mActionStart.setAlpha(mHomeAlpha);
        mHandler.removeCallbacks(mDimmingRunnable);
    }

    /**
     * Starts the home screen in a new task; any error is ignored.
     */
    private void sendHomeIntent() {
        try {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_MAIN).addCategory(
                    Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    | Intent.FLAG_ACTIVITY_NEW_TASK);

            mContext.startActivity(i);
        } catch (Throwable e) {
        }
    }

    private void setDataSearch() {
        mSearch.addTextChangedListener(new SearchTextWatcher(this));

    }

    /**
     * Only edits flags; the change reaches the window through the next LayoutParams built from
     * them, as getLayoutParam does right after.
     */
    private void setFocus(boolean focus) {
        if (focus) {
            flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
    }

    /**
     * The full panel sits under the status bar, the bar alone at the bottom, mMaxY minus its
     * height from the top; mMaxY 1920 and bar height 96 give y 1824. With neither flag set the
     * params are left unchanged.
     */
    private void setLayoutParamByPositionLeftBottom(
            android.view.WindowManager.LayoutParams layoutParams) {
        if (mIsShowFull) {
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.x = 0;
            layoutParams.y = mStatusBarHeight;
        } else if (mIsShowTaskBar) {
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.x = 0;
            layoutParams.y = mMaxY - mTaskbarHeight;
        }

    }

    /**
     * Both the full panel and the bar sit just under the status bar at the left edge.
     */
    private void setLayoutParamByPositionLeftTop(
            android.view.WindowManager.LayoutParams layoutParams) {
        if (mIsShowFull) {
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.x = 0;
            layoutParams.y = mStatusBarHeight;
        } else if (mIsShowTaskBar) {
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.x = 0;
            layoutParams.y = mStatusBarHeight;
        }

    }

    /**
     * Mirrors the left-bottom case with right gravity, where x counts in from the right edge.
     */
    private void setLayoutParamByPositionRightBottom(
            android.view.WindowManager.LayoutParams layoutParams) {
        if (mIsShowFull) {
            layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            layoutParams.x = 0;
            layoutParams.y = mStatusBarHeight;
        } else if (mIsShowTaskBar) {
            layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            layoutParams.x = 0;
            layoutParams.y = mMaxY - mTaskbarHeight;
        }
    }

    /**
     * Same top placement as the left-top case, anchored to the right edge.
     */
    private void setLayoutParamByPositionRightTop(
            android.view.WindowManager.LayoutParams layoutParams) {
        if (mIsShowFull) {
            layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            layoutParams.x = 0;
            layoutParams.y = mStatusBarHeight;
        } else if (mIsShowTaskBar) {
            layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            layoutParams.x = 0;
            layoutParams.y = mStatusBarHeight;
        }
    }

    /**
     * Puts the action back at its stored order when that lies within 0..count; otherwise it is
     * appended. Adapter and search list are kept in step, the list scrolls to it,
     * and state 0 is stored.
     */
    private void showActionInAllAction(Action action) {
        if (mAdapter != null) {
            int i = mDb.getOrderActionInAll(action);
            // The adapter's list is its backing list (getActions), so one insert serves both.
            if (i >= 0 && i <= mAdapter.getCount()) {
                mAdapter.insert(action, i);
            } else {
                i = mAdapter.getCount();
                mAdapter.add(action);
            }

            updapteAddWhenSearch(action);

            mAdapter.notifyDataSetChanged();
            // Selection uses the final index, so an appended action scrolls to the last row.
            mListView.setSelection(i);
            mDb.updateStateAction(action, 0);
        }
    }

    /**
     * Builds the action popup from menu_taskbar and makes visible only the items that fit: pinFree
     * is false for a pinned entry, inFolder is true for a row of an open folder. Hide shows for
     * unpinned actions outside folders; non-folder actions get pin plus move to folder, or remove
     * from folder inside a style 0 folder, when unpinned, and unpin when pinned.
     */
    final void showDialogAction(View target, Action action, boolean pinFree,
            boolean inFolder) {
        PopupMenu popupMenu = new PopupMenu(mContext, target);
        Menu menu = popupMenu.getMenu();

        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.menu_taskbar, menu);

        popupMenu.setOnMenuItemClickListener(new ActionMenuListener(this, target));
        // not showing hide app for folder
        if (!inFolder && pinFree) {
            menu.findItem(R.id.item_hide_app).setVisible(true);
        }

        if (!(action instanceof FolderAction)) {
            if (pinFree) {
                menu.findItem(R.id.item_pin_taskbar).setVisible(true);
                if (inFolder) {
                    if (mShownFolderAction != null
                            && mShownFolderAction.getStyle() == 0) {

                        menu.findItem(R.id.item_remove_to_folder).setVisible(true);
                    }
                } else {
                    menu.findItem(R.id.item_move_to_folder).setVisible(true);
                }

            } else {
                menu.findItem(R.id.item_remove_pin_taskbar).setVisible(true);
            }
        }

        popupMenu.show();
    }

    /**
     * Lists the folders from getListFolderAction(0) as menu items whose ids are the folder ids
     * cast from long to int, so MoveToFolderMenuListener gets the folder id back; with no folders
     * only a new-folder entry is offered.
     */
    private void showDialogMoveFolder(View view, Action action) {
        ArrayList list = mDb.getListFolderAction(0);
        if (list.size() == 0) {
            PopupMenu menu = new PopupMenu(mContext, view);
            menu.getMenu().add(R.string.add_new_folder);
            menu.setOnMenuItemClickListener(new NewFolderMenuListener(this));
            menu.show();
        } else {
            PopupMenu menu = new PopupMenu(mContext, view);

            Menu menuItem = menu.getMenu();
            final MoveToFolderMenuListener listener = new MoveToFolderMenuListener(this, action);
            if (list != null && list.size() != 0) {
                for (Object o : list) {
                    FolderAction fa = (FolderAction) o;
                    menuItem.add(0, (int) fa.getFolderId(), 0, fa.getName());
                }
                menu.setOnMenuItemClickListener(listener);
                menu.show();
            } else {
                Toast.makeText(mContext, R.string.no_folder_found,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Offers two profile items, default image and select image, which reach onPopupItemSelected
     * through ProfileMenuListener.
     */
    private void showDialogProfile(View view) {
        PopupMenu popupMenu = new PopupMenu(mContext, view);
        Menu menu = popupMenu.getMenu();
        ProfileMenuListener listener = new ProfileMenuListener(this, view);

        menu.add(0, R.id.use_image_profile_default, 0,
                R.string.use_image_profile);
        menu.add(0, R.id.change_image_profile, 0, R.string.select_image);

        popupMenu.setOnMenuItemClickListener(listener);
        popupMenu.show();
    }

    /**
     * Shows the folder in the side list. A call for the folder already shown only refreshes its
     * adapter, which is how callers redraw after editing its actions. Otherwise style 4 folders
     * reload their children from the db, an adapter for the configured reading direction is built
     * over the folder's own action list, and cachable folders start a background load that
     * replaces that list when done.
     */
    private void showSubFolder(FolderAction action) {
        if (isShowActionFolder && mShownFolderAction == action) {
            if (mSubAdapter != null) {
                mSubAdapter.notifyDataSetChanged();
            }
        } else {
            isShowActionFolder = true;
            mShownFolderAction = action;
            if (action.getStyle() == 4) {
                action.setActions(mDb.getActionChildFolder(action.getFolderId()));
            }
            if (mConf.isLeftToRight()) {
                mSubAdapter = new ActionListAdapter(getContext(), action.getActions());
            } else {
                mSubAdapter = new ActionListR2LAdapter(getContext(), action.getActions());
            }
            mSubListView.setAdapter(mSubAdapter);
            if (getDrawableSubFolder()) {
                mSubListView.setBackgroundDrawable(mBgSubfolder);
            }
            mSubAdapter.setOnClickListener(this);
            mSubAdapter.setOnLongClickListener(new LabelLongClickListener(this));
            if (action.isCachable()) {
                new LazyFolderActionLoadTask(action, mSubAdapter).execute();
            }
        }
    }

    /**
     * A second tap on the open folder goes back to the setting list; a null action is ignored.
     */
    private void toggleFolder(FolderAction action) {
        if (action != null) {
            if (isShowActionFolder && mShownFolderAction == action) {
                showSettingActions();

            } else {

                showSubFolder(action);

            }
        }

    }

    /**
     * Keeps the adapter's unfiltered list in step when there is one, so a later filter change does
     * not drop an added action.
     */
    private void updapteAddWhenSearch(Action action) {
        if (mAdapter.getOriginalValues() != null) {
            mAdapter.getOriginalValues().add(action);
        }
    }

    /**
     * Same for removal, so a later filter change does not bring a removed action back.
     */
    private void updapteRemoveWhenSearch(Action action) {
        if (mAdapter.getOriginalValues() != null) {
            mAdapter.getOriginalValues().remove(action);
        }
    }

    /**
     * Reloads the children of the folder with db id idDb among the main list's actions, so the
     * folder shows the moved action; actions with id 99999 are the ones treated as folders.
     */
    private void updateItemFolder(int idDb) {
        for (Action a : (ArrayList<Action>) mAdapter.getActions()) {
            if (a.getId() == 99999) {
                if (a.getIdDb() == idDb) {
                    FolderAction folder = (FolderAction) a;
                    folder.setActions(mDb.getActionChildFolder(idDb));
                }
            }
        }
    }

    /**
     * Returns to the start button alone by clearing both state flags before the service refresh.
     */
    public void collapsePanels() {
        mIsShowFull = false;
        mIsShowTaskBar = false;

        TaskbarService
                .refresh(getContext());
    }

    /**
     * Turns the view into a static preview: the main controls are disabled, flags stay unfocusable
     * and dispatchKeyEvent stops handling back and menu.
     */
    public void disableViews() {
        mIsPreviewMode = true;
        mActionStart.setEnabled(false);
        mActionShowDesktop.setEnabled(false);
        mActionKillApp.setEnabled(false);

        mFullPanelView.setEnabled(false);
        mListView.setEnabled(false);
        mSearch.setEnabled(false);
        setFocus(false);
    }

    /**
     * Acts only on key up, so the down event still takes the default path; menu is handled the
     * same as back.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mIsPreviewMode) {
            return super.dispatchKeyEvent(event);
        }
        final int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_BACK
                || event.getKeyCode() == KeyEvent.KEYCODE_MENU)) {
            onBackKeyPressed();
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Opens the full panel; both flags are set so leaving it through collapseFullPanel or
     * postExecuteAction can land on the bar.
     */
    public void expandPanels() {
        mIsShowFull = true;
        mIsShowTaskBar = true;

        TaskbarService
                .refresh(getContext());
    }

    /**
     * Builds window params for the current state: the full panel is full width, mMaxY minus status
     * bar height tall and focusable; the bar is full width and mTaskbarHeight tall; otherwise the
     * collapsed start button. setFocus runs before each constructor because flags is read when the
     * params are built.
     */
    public WindowManager.LayoutParams getLayoutParam() {
        WindowManager.LayoutParams ret = null;
        if (mIsShowFull) {
            setFocus(true);
            ret = new WindowManager.LayoutParams(LayoutParams.MATCH_PARENT,
                    mMaxY - mStatusBarHeight, mWindowType, flags,
                    PixelFormat.TRANSLUCENT);
            refineLayoutByPosition(ret);
        } else if (mIsShowTaskBar) {
            setFocus(false);
            ret = new WindowManager.LayoutParams(LayoutParams.MATCH_PARENT,
                    mTaskbarHeight, mWindowType, flags,
                    PixelFormat.TRANSLUCENT);
            refineLayoutByPosition(ret);
        } else {
            setFocus(false);
            // The position comes from the saved percentages, not the drag fields, so a drag not
            // yet saved by refinePosition is not used.
            ret = refineLayoutForStartButton(
                    Util.convertToValue(mConf.getPositionWidthActive(), mMaxX),
                    Util.convertToValue(mConf.getPositionHeightActive(), mMaxY));
        }

        return ret;
    }

    public ListView getListView() {
        return mListView;
    }

    /**
     * One click handler for the bar, panel, list rows and setting rows, keyed by view id; every
     * click first stops the fade. Rows carry their action as the view tag.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        resetDimmingHomeButton();
        switch (id) {
            case R.id.label_app_pin:
            case R.id.label_app_running:
            case R.id.label:
                final Action a1 = (Action) v.getTag();
                // Id 99999 marks a folder, which is toggled in the side list instead of run.
                if (a1.getId() == 99999) {
                    toggleFolder((FolderAction) a1);
                } else {

                    launch(a1);
                    postExecuteAction();
                    // The action is recorded as recent even when launch swallowed an error.
                    addAppToFolderRecent(a1);
                }
                break;
            case R.id.action_start:
                rotatePanels();
                break;
            case R.id.action_settings:
                getContext().startActivity(
                        new Intent(getContext(), MainActivity.class).addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case R.id.taskbar:
            case R.id.view_full_panel:
                collapsePanels();
                break;

            case R.id.action_kill_app:
                Intent intent = new Intent(mContext, ControlService.class);
                intent.setAction("action.com.belrolia.taskbarw8.kill_app_Click");
                mContext.startService(intent);
                postExecuteAction();
                break;
            case R.id.action_show_desktop:
                sendHomeIntent();
                postExecuteAction();
                break;
            case R.id.item_app:
            case R.id.view_action:
                final Action a = (Action) v.getTag();
                launch(a);
                break;
            case R.id.profile:
                collapsePanels();
                clickProfile();
                break;
            case R.id.setting:
                Action action = (Action) v.getTag();
                // Power-off closes the panels before running; any other setting action runs and
                // then rebuilds the setting list with a new adapter.
                if (action instanceof PowerOffAction) {
                    collapsePanels();
                    launch(action);
                } else {
                    launch(action);
                    showSettingActions();
                }
                break;

            // The main list's empty view, which offers a web search while search text is present,
            // runs a web search for the current text.
            case R.id.empty:
                try {
                    collapsePanels();
                    Intent searchIntent = new Intent(Intent.ACTION_WEB_SEARCH);
                    searchIntent.putExtra(SearchManager.QUERY, mSearch.getText()
                            .toString());
                    searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(searchIntent);
                } catch (Throwable e) {
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts each gesture: clears the tap flag, brightens the button and records the raw start
     * point that onScroll measures from.
     */
    @Override
    public boolean onDown(MotionEvent event) {
        mIsOnClick = false;
        resetDimmingHomeButton();
        touchInfo.lastX = (int) event.getRawX();
        touchInfo.lastY = (int) event.getRawY();
        return true;
    }

    /**
     * Finds the views and wires listeners once the XML children exist; getLayoutParam and the
     * layout methods use these fields, so they depend on this having run. Sizes, profile picture
     * and start icon are applied from config here.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        View view = findViewById(R.id.taskbar);
        view.setOnClickListener(this);

        findViewById(R.id.action_settings).setOnClickListener(this);

        mFullPanelView = findViewById(R.id.view_full_panel);

        mTaskbarHolderView = findViewById(R.id.status_bar_bg);
        mListView = (ListView) findViewById(R.id.list);
        mMainEmptyView = (TextView) findViewById(R.id.empty);
        mListView.setEmptyView(mMainEmptyView);

        mSubListView = (ListView) findViewById(R.id.list_action_folder);
        mSubListView.setEmptyView(findViewById(R.id.empty_task));

        mActionStart = (ImageView) findViewById(R.id.action_start);
        mActionKillApp = (ImageView) findViewById(R.id.action_kill_app);

        // appview
        mTasksView = (LinearLayout) findViewById(R.id.view_tasks);
        mPinView = (LinearLayout) findViewById(R.id.view_pin_task);
        mTaskbarView = findViewById(R.id.view_taskbar);
        mActionShowDesktop = (ImageView) findViewById(R.id.action_show_desktop);

        mProfileImage = (ImageView) findViewById(R.id.profile);

        mProfileImage.setOnClickListener(this);

        mMainEmptyView.setOnClickListener(this);
        mActionShowDesktop.setOnClickListener(this);

        mActionKillApp.setOnClickListener(this);

        mListView.requestFocus();
        mActionStart.setOnTouchListener(new StartButtonTouchListener(this));
        mFullPanelView.setOnClickListener(this);
        mProfileImage.setOnLongClickListener(this);
        updateHeightView();
        updateViewProfile();
        setStartButton();
        mSearch = (EditText) findViewById(R.id.search);
        // Always listened to: the search setting may show the field later (showHideViewSearch).
        setDataSearch();
        if (!mConf.isShowViewSearch()) {
            mSearch.setVisibility(GONE);
        }

    }

    /**
     * Flings are not handled; dragging is done in onScroll.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }

    /**
     * A long press on a running app stops it and removes its entry at once; on a pin it stops a
     * running app and rebuilds the pins, otherwise it shows the pinned menu, but only while the
     * full panel is open. Main list rows open the unpinned menu only in the full panel; the
     * profile opens its image menu, and setting rows decide through executeLongClick.
     */
    @Override
    public boolean onLongClick(View v) {
        boolean ret = false;
        switch (v.getId()) {
            case R.id.label_app_running:
                killappRunning((Action) v.getTag());
                if (mTasksView != null) {
                    try {
                        mTasksView.removeView(v);
                    } catch (Throwable e) {
                    }
                }
                ret = true;
                break;
            case R.id.label_app_pin:
                Action a = (Action) v.getTag();
                if (a instanceof AppLaunchAction) {
                    AppLaunchAction al = (AppLaunchAction) a;
                    if (isAppRunning(al)) {
                        killappRunning(a);

                        renderPinnedTask();
                    } else {
                        if (mIsShowFull) {
                            showDialogAction(v, a, false, false);
                        }
                    }

                } else {
                    if (mIsShowFull) {
                        showDialogAction(v, a, false, false);
                    }
                }
                ret = true;
                break;
            case R.id.label:
                if (mIsShowFull) {
                    showDialogAction(v, (Action) v.getTag(), true, false);
                }
                ret = true;
                break;
            case R.id.profile:
                showDialogProfile(v);
                ret = true;
                break;
            case R.id.setting:
                ret = ((Action) v.getTag()).executeLongClick(mContext);
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * A long press on the start button sends the notification-click action to ControlService and
     * vibrates even if this view has haptic feedback turned off.
     */
    @Override
    public void onLongPress(MotionEvent event) {
        mContext.startService(new Intent(mContext, ControlService.class)
                .setAction("action.Notification_Click"));
        performHapticFeedback(
                HapticFeedbackConstants.LONG_PRESS,
                HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Below API 11 the measured size becomes the display size as allowed by each spec, through
        // resolveSize.
        if (NEEDS_PROXY) {
            widthMeasureSpec = resolveSize(mMaxX, widthMeasureSpec);
            heightMeasureSpec = resolveSize(mMaxY, heightMeasureSpec);
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        }
    }

    // menu click in folder and tasks view
    protected void onPopupItemSelected(int itemId, View v) {
        final Action action = (Action) v.getTag();
        if (itemId == R.id.item_pin_taskbar) {
            // Free users over the pin limit are sent to the premium screen instead of pinning.
            if (!TaskbarApp.proOnly(mContext) && mDb.overLimitPinFree()) {
                collapsePanels();
                mContext.startActivity(new Intent(mContext, PremiumActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

            } else {
                mDb.insertActionToFolder(action, -10L);

                // The cache is edited only once loaded; while it is null, the next getListPinPkg
                // reads the new pin from the db.
                if (mCachedPinPkgs != null && action instanceof AppLaunchAction) {
                    String pkg = ((AppLaunchAction) action).getPkg();
                    if (!mCachedPinPkgs.contains(pkg)) {
                        mCachedPinPkgs.add(pkg);
                    }
                }

                renderPinnedTask();
            }

        } else if (itemId == R.id.item_hide_app) {
            hideActionInAllAction(action);
        } else if (itemId == R.id.item_move_to_folder) {
            showDialogMoveFolder(v, action);
        } else if (itemId == R.id.item_remove_pin_taskbar) {
            // Unpinning removes the anchor view from the row directly instead of rebuilding it.
            mDb.deleteActionChildFolder(action, -10L);
            if (mCachedPinPkgs != null && action instanceof AppLaunchAction) {
                String pkg = ((AppLaunchAction) action).getPkg();
                if (mCachedPinPkgs.contains(pkg)) {
                    mCachedPinPkgs.remove(pkg);
                }
            }
            if (mPinView != null) {
                mPinView.removeView(v);
            }
        } else if (itemId == R.id.item_remove_to_folder) {
            // Order matters: the action leaves the folder's list, the open folder is redrawn
            // through showSubFolder's same-folder path, the db link is deleted, and
            // showActionInAllAction puts it back in the main list with state 0.
            if (mShownFolderAction != null
                    && mShownFolderAction.getActions().contains(action)) {
                mShownFolderAction.getActions().remove(action);
                showSubFolder(mShownFolderAction);
                mDb.deleteActionChildFolder(action, mShownFolderAction.getFolderId());
                showActionInAllAction(action);
            }
        } else if (itemId == R.id.select_action_profile) {
        } else if (itemId == R.id.change_image_profile) {
            // Picking an image goes through HelperActivity in a new task, after the panels close.
            collapsePanels();
            Intent intent = new Intent(mContext, HelperActivity.class);
            intent.setAction("com.rootuninstall.taskbarw8.action_get_image");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } else if (itemId == R.id.use_image_profile_default) {
            // The default picture is chosen by setting the show-icon flag, which updateViewProfile
            // reads.
            mConf.setShowIconProfile(true);
            updateViewProfile();
        }

    }

    // move to folder
    protected void onPopupItemToFolder(Action action, int id) {
        // Links the action to folder id, reloads that folder in the main list, hides the action
        // there, then redraws whichever folder is open.
        if (action != null) {
            mDb.insertActionToFolder(action, id);
            updateItemFolder(id);
            hideActionInAllAction(action);
            if (mShownFolderAction != null) {
                showSubFolder(mShownFolderAction);
            }
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        // Moves the collapsed window by the raw movement since the last event, only with one
        // finger down, and pushes new params on every scroll; the position is saved only later by
        // onUp. A move from 100,500 to 130,480 adds 30 to x and takes 20 from y.
        int deltaX = (int) e2.getRawX() - touchInfo.lastX;
        int deltaY = (int) e2.getRawY() - touchInfo.lastY;
        touchInfo.lastX = (int) e2.getRawX();
        touchInfo.lastY = (int) e2.getRawY();
        if (e2.getPointerCount() == 1) {
            mTaskbarPositonWidth += deltaX;
            mTaskbarPositonHeight += deltaY;
        }
        if (mService != null) {
            mService.updatePosition(refineLayoutForStartButton(mTaskbarPositonWidth,
                    mTaskbarPositonHeight));
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    /**
     * Marks the gesture as a tap so onUp skips snapping, and handles it as a click on the start
     * button, which cycles the panels.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        mIsOnClick = true;
        onClick(mActionStart);
        return false;

    }

    /**
     * Feeds every event to the gesture detector first, so the tap and drag callbacks have run
     * before onUp checks mIsOnClick. Down, move, up, cancel and outside are consumed; other
     * actions go to this view's onTouchEvent.
     */
    protected boolean onStartButtonTouch(View view, MotionEvent event) {
        this.mDetector.onTouchEvent(event);

        final int action = MotionEventCompat.getActionMasked(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                return true;
            case MotionEvent.ACTION_UP:
                onUp(event);
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
            case MotionEvent.ACTION_OUTSIDE:
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Shows the parts for the current state: the full panel and bar follow their flags, opening
     * the full panel resets the side list to the settings, and any visible state brightens the
     * button, starts monitoring and rebuilds the pins. With both hidden the fade starts after 2 s.
     */
    public void prepareView() {

        mFullPanelView.setVisibility(mIsShowFull ? View.VISIBLE : View.GONE);
        mTaskbarView.setVisibility(mIsShowTaskBar ? View.VISIBLE : View.GONE);
        if (mIsShowFull) {
            showSettingActions();
        }
        if (mIsShowFull || mIsShowTaskBar) {
            resetDimmingHomeButton();
            updateMonitorTasks();
            renderPinnedTask();
        } else {
            dimmingHomeButton(2000);
        }
    }

    /**
     * Tap cycle of the start button: the full panel drops to the bar; the bar opens the full panel
     * in mode 1 if more than 10 s passed since the last rotate or toggle, else closes; closed
     * opens the full panel in mode 2. So a third tap within 10 s of the second closes the bar
     * instead of reopening the panel.
     */
    public void rotatePanels() {
        if (mIsShowFull) {
            collapseFullPanel();
        } else if (mIsShowTaskBar) {
            if (System.currentTimeMillis() - mExpandTime > 10000) {
                expandPanels();
                mTaskbarMode = 1;
            } else {
                collapsePanels();
            }
        } else {
            expandPanels();
            mTaskbarMode = 2;
        }
        mExpandTime = System.currentTimeMillis();
    }

    /**
     * Rows of the main list report clicks and long clicks to this view, whose onLongClick treats
     * them as unpinned actions outside folders; search and hide or show do nothing until this is
     * called.
     */
    public void setAppAdapter(ActionListAdapter adapter) {
        mAdapter = adapter;
        mListView.setAdapter(mAdapter);

        mAdapter.setOnClickListener(this);
        mAdapter.setOnLongClickListener(this);
    }

    protected void setEmptyViewText(int resId) {
        mMainEmptyView.setText(resId);
    }

    public void setMainListEmptyViewMessage(int resId) {
        // Same view as mMainEmptyView, looked up again by id.
        TextView emptyView = (TextView) findViewById(R.id.empty);
        emptyView.setText(resId);
    }

    public void setNavBarInjection(boolean mNavBarInjection) {
        this.mNavBarInjection = mNavBarInjection;
    }

    public void setPreferWindowHeight(int height) {
        // Adjusts mMaxY to a reported window height when the full panel is closed and the height
        // differs. Within 200 px of the display height the display value is restored; otherwise
        // the bar state adds the status bar height and the closed state subtracts it. With display
        // 1920 and status bar 48, 1800 restores 1920 and 1600 gives 1648 with the bar or 1552
        // without. The start position is then recomputed from stored percentages.
        if (!mIsShowFull && (height != mMaxY)) {
            if (Math.abs(mMaxYOrig - height) < 200) {
                mMaxY = mMaxYOrig;
            } else {
                mMaxY = mIsShowTaskBar ? mStatusBarHeight + height
                        : height - mStatusBarHeight;
            }
            mTaskbarPositonWidth = Util.convertToValue(mConf.getPositionWidthActive(), mMaxX);
            mTaskbarPositonHeight = Util.convertToValue(mConf.getPositionHeightActive(), mMaxY);

            if (mService != null) {
                mService.updateLayout();
            }
        }
    }

    public void setStartButton() {
        int index = mConf.getButtonStart();
        // An index of 0 or below keeps the layout's icon; before onFinishInflate mActionStart is
        // null and nothing happens.
        if (index > 0 && mActionStart != null) {
            mActionStart.setImageDrawable(Util.getStartIcon(mContext, index));
        }
    }

    public void setTaskbarService(TaskbarService service) {
        mService = service;
    }

    /**
     * Applies the search setting: showing clears the text, which through the watcher also clears
     * the filter; hiding clears the filter directly, as the hidden field keeps its text.
     */
    public void showHideViewSearch() {
        if (mSearch == null) {
            mSearch = (EditText) findViewById(R.id.search);
        }
        if (mConf.isShowViewSearch()) {
            mSearch.setVisibility(VISIBLE);
            mSearch.clearComposingText();
            mSearch.setText("");
        } else {
            mSearch.setVisibility(GONE);
            if (mAdapter != null && mListView != null) {
                mAdapter.getFilter().filter("");
                mListView.setStackFromBottom(false);
            }
        }
    }

    /**
     * Resets the side list to the configured setting actions and forgets any open folder; each
     * call builds a new adapter and clears the folder background.
     */
    public void showSettingActions() {
        isShowActionFolder = false;
        mShownFolderAction = null;
        ArrayList settings = Util.convertToAction(mConf.getListSetting());
        SettingListAdapter settingAdapter = new SettingListAdapter(getContext(), settings,
                mConf.isLeftToRight());
        mSubListView.setAdapter(settingAdapter);
        mSubListView.setBackgroundColor(Color.TRANSPARENT);
        settingAdapter.setOnClickListener(this);
        settingAdapter.setOnLongClickListener(this);
    }

    /**
     * Starts the fade after 1 ms, only in the closed state.
     */
    public void startDimming() {
        if (!mIsShowFull && !mIsShowTaskBar) {
            dimmingHomeButton(1);
        }
    }

    /**
     * Opens the full panel from the closed state or closes everything from either open state;
     * unlike rotatePanels it leaves mTaskbarMode unchanged.
     */
    public void togglePanels() {
        if (mIsShowFull || mIsShowTaskBar) {
            collapsePanels();
        } else {
            expandPanels();

        }
        mExpandTime = System.currentTimeMillis();
    }

    /**
     * Applies size and alpha settings to views already laid out: full panel height as a percent of
     * mMaxY, bar height from config, and one background alpha for both, so both views need a
     * background.
     */
    public void updateHeightView() {
        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) mFullPanelView
                .getLayoutParams();
        lp1.height = Util.convertToValue(mConf.getPercentHeight(), mMaxY);
        mFullPanelView.setLayoutParams(lp1);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTaskbarHolderView
                .getLayoutParams();
        mTaskbarHeight = (int) mConf.getHeightBar();
        lp.height = mTaskbarHeight;
        mTaskbarHolderView.setLayoutParams(lp);
        int alpha = mConf.getAlphaBg();
        mTaskbarHolderView.getBackground().setAlpha(alpha);
        mFullPanelView.getBackground().setAlpha(alpha);
    }

    /**
     * Starts the monitoring loop only when it is not already on and the bar is showing; with the
     * bar hidden the one call to monitorTasks returns at once.
     */
    public void updateMonitorTasks() {
        if (!isRunningTasks) {
            isRunningTasks = mIsShowTaskBar;
            monitorTasks();
        }

    }

    /**
     * Uses the default image when that setting is on or no saved picture decodes; otherwise shows
     * the saved file.
     */
    public void updateViewProfile() {
        if (mConf.isShowIconProfile()) {
            mProfileImage.setImageDrawable(Util.getImageProfile(mContext));
        } else {
            Bitmap bitmapPic = getFileImageFrofile();
            if (bitmapPic != null) {
                mProfileImage.setImageBitmap(bitmapPic);
            } else {
                mProfileImage.setImageDrawable(Util.getImageProfile(mContext));
            }
        }
    }

}
