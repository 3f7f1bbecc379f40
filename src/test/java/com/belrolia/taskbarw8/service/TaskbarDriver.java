/*
 * Test scaffolding that the overlay tests extend. It installs launcher apps into Robolectric's
 * package manager, replays a first start so those apps load into the database, and stores folder
 * rows directly. Tests then find taskbar views by id, tap, long-press and touch them, read and
 * pick entries of the latest popup menu, and check the database and the next started activity.
 * Each helper that changes the UI calls idle() afterwards, so the next assertion sees the result.
 * All helpers share the one app and database held in the fields, and tearDown clears the premium
 * flag after every test.
 */
package com.belrolia.taskbarw8.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingHelper;
import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.TaskbarApp;
import com.belrolia.taskbarw8.db.TaskbarDb;
import com.belrolia.taskbarw8.model.Action;
import com.belrolia.taskbarw8.model.FolderAction;
import com.belrolia.taskbarw8.model.action.AppLaunchAction;
import com.belrolia.taskbarw8.ui.view.Taskbar;
import com.belrolia.taskbarw8.util.Config;

import org.junit.After;

import java.util.ArrayList;
import java.util.List;

/** Drives the app as a user does: first start, start button, rows, menus; the tests extend it. */
abstract class TaskbarDriver {
    /**
     * Package names of the two apps; install gives each one a launcher activity named package +
     * ".Main".
     */
    static final String MAIL = "com.ex.mail", CAMERA = "com.ex.camera";
    final AppHarness h = new AppHarness();
    final TaskbarApp app = (TaskbarApp) h.app;
    /**
     * The database the app itself uses, so rows stored here are the ones it loads, and rows it
     * writes can be asserted.
     */
    final TaskbarDb db = TaskbarDb.getInstance(app);

    @After
    public void tearDown() throws Exception {
        // Clears the purchase flag that a premium test sets, so the free-user limits hold again in
        // the next test.
        BillingHelper.setPurchasedForTest("package_pro", false);
        AppHarness.reset();
    }

    /** Installs an app with one launcher activity pkg.Main labelled label. */
    static void install(Application app, String pkg, String label) {
        // Registers a package for the app label and an activity with a MAIN/LAUNCHER filter, so a
        // query for launcher activities returns pkg.Main.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /**
     * A first start on a phone with these apps (package, label, ...). Robolectric creates the app,
     * and so runs its first start, before a test can install anything: the apps are installed,
     * the first-start flag that start set is cleared and TaskbarApp.onCreate runs again, as a new
     * process of a fresh install would run it. Then the service intents are delivered.
     */
    void firstStart(String... apps) {
        // Arguments come in package/label pairs: firstStart(CAMERA, "Camera", MAIL, "Mail")
        // installs two apps; an odd count throws at apps[i + 1].
        for (int i = 0; i < apps.length; i += 2) {
            install(app, apps[i], apps[i + 1]);
        }
        // The installs must come before this reset and the second onCreate, or the first-start
        // load would find none of the apps.
        Config.get(app).setLoadDataDefault(false);
        app.onCreate();
        h.idle();
    }

    /**
     * Stores a folder row without the editor and returns the id that insertAction assigned, which
     * tests pass as the folder id to fetchFolderActionChild.
     */
    long folder(String name, int style, int order) {
        FolderAction folder = new FolderAction();
        folder.setName(name);
        folder.setStyle(style);
        folder.setOrder(order);
        db.insertAction(folder);
        return folder.getIdDb();
    }

    Taskbar bar() {
        return h.taskbar();
    }

    <T extends View> T view(int id) {
        return bar().findViewById(id);
    }

    /**
     * Sends one touch straight to the start button at view coordinates x, y; each event's down
     * time equals its event time.
     */
    void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        view(R.id.action_start).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * performClick returns false when the view has no click listener, so the assert catches taps
     * on views that would ignore them.
     */
    void click(View v) {
        assertTrue(v.performClick());
        h.idle();
    }

    void longClick(View v) {
        v.performLongClick();
        h.idle();
    }

    void assertPanels(boolean full, boolean taskbar) {
        assertEquals(full, view(R.id.view_full_panel).getVisibility() == View.VISIBLE);
        assertEquals(taskbar, view(R.id.view_taskbar).getVisibility() == View.VISIBLE);
    }

    /**
     * Only direct TextView children are read, so for a ListView these are the rows laid out, not
     * every adapter item.
     */
    static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) {
                texts.add(((TextView) group.getChildAt(i)).getText().toString());
            }
        }
        return texts;
    }

    static View row(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // The first exact match wins; a miss fails and lists the texts that were present.
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(text)) {
                return child;
            }
        }
        throw new AssertionError(text + " not in " + texts(group));
    }

    /** The menu the overlay showed last: its list of visible entries. */
    ListView menu() {
        return (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
    }

    List<String> menuTitles() {
        List<String> titles = new ArrayList<>();
        // menu() is looked up on each pass, so titles always come from the latest popup.
        for (int i = 0; i < menu().getCount(); i++) {
            titles.add(((MenuItem) menu().getItemAtPosition(i)).getTitle().toString());
        }
        return titles;
    }

    /** Taps the entry of the last menu, as the user picks it. */
    void pick(String title) {
        // The first entry with this title is chosen; its child at the same index is clicked, so
        // every entry must be laid out, and the index also serves as the item id.
        int i = menuTitles().indexOf(title);
        assertTrue(title + " not in " + menuTitles(), i >= 0);
        menu().performItemClick(menu().getChildAt(i), i, i);
        h.idle();
    }

    void pick(int title) {
        pick(app.getString(title));
    }

    Intent nextActivity() {
        // Robolectric removes the intent it returns, so successive calls see successive starts.
        return shadowOf(app).getNextStartedActivity();
    }

    int state(String pkg) {
        // The tests read 1 after an app leaves the main list and 0 once it is back; no matching
        // row fails with the package name.
        for (Object o : db.getPrimaryActions()) {
            if (o instanceof AppLaunchAction && ((AppLaunchAction) o).getPkg().equals(pkg)) {
                return ((Action) o).getState();
            }
        }
        throw new AssertionError(pkg);
    }
}
