/*
 * Robolectric tests that run the floating taskbar end to end through TaskbarDriver. Each test sets
 * config, folders, apps or system service state, runs a first start, then taps, drags or
 * long-presses views. It then asserts on panel visibility, list rows, menu titles, started intents
 * and stored rows. HostProvider answers content queries from a fixed table of rows, so the
 * bookmark and contact folders have data to list.
 */
package com.belrolia.taskbarw8.service;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belrolia.taskbarw8.ui.MainActivityTest.color;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.model.FolderAction;
import com.belrolia.taskbarw8.model.action.AppLaunchAction;
import com.belrolia.taskbarw8.model.action.ui.HelperActivity;
import com.belrolia.taskbarw8.ui.ActionEditorActivity;
import com.belrolia.taskbarw8.ui.PremiumActivity;
import com.belrolia.taskbarw8.util.Config;
import com.belrolia.taskbarw8.util.Util;
import com.android.vending.billing.BillingHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The overlay driven as a user drives it: start button, panel, list, folders, menus, rows. */
@RunWith(RobolectricTestRunner.class)
public class TaskbarOverlayTest extends TaskbarDriver {

    @Test
    public void startAddsButtonAtSavedPlaceWithNotificationAndTapsRotatePanels() {
        // Positions are stored on a scale where 10000 is the full screen dimension: 10000 wide
        // puts lp.x at widthPixels, and 5000 high puts lp.y at heightPixels / 2.
        Config.get(app).setPositionWidthActive(10000);
        Config.get(app).setPositionHeightActive(5000);
        h.idle();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) bar().getLayoutParams();
        android.util.DisplayMetrics dm = app.getResources().getDisplayMetrics();
        assertEquals(dm.widthPixels, lp.x);
        assertEquals(dm.heightPixels / 2, lp.y);
        assertEquals(Util.NOTIFICATION_ID, shadowOf(h.service()).getLastForegroundNotificationId());
        assertPanels(false, false);
        // Taps cycle the states: hidden, then panel and taskbar, then the panel closed with the
        // taskbar kept, then everything closed.
        h.tapStart();
        assertPanels(true, true);
        h.tapStart();
        assertPanels(false, true);
        h.tapStart(); // the taskbar shown for under 10 s: closes
        assertPanels(false, false);
        h.tapStart(); // the theme's colours come back after the closed state's transparency
        assertEquals(0xFF0D47A1, color(bar(), R.id.status_bar_bg));
        assertEquals(0xFF1E88E5, color(bar(), R.id.action_start));
    }

    @Test
    public void panelListsFirstStartAppsAndTapLaunchesClosesAndRecordsRecent() {
        // Both folders are stored before the first start with orders 10 and 11, so they list after
        // the two apps; the assertions below show that the style 4 folder collects launched apps.
        long tools = folder("Tools", 0, 10), recent = folder("Recent", 4, 11);
        firstStart(CAMERA, "Camera", MAIL, "Mail");
        // The second onCreate must add nothing: the four rows counted below are the two apps and
        // the two folders.
        app.onCreate(); // a later start loads nothing more
        h.idle().tapStart();
        ListView list = view(R.id.list);
        assertEquals(asList("Camera", "Mail", "Tools", "Recent"), texts(list));
        assertEquals(4, db.getPrimaryActions().size());

        // Tapping a row launches pkg.Main and closes both panels. The app is recorded only in the
        // recent folder, not in Tools.
        click(row(list, "Mail"));
        assertEquals(new ComponentName(MAIL, MAIL + ".Main"), nextActivity().getComponent());
        assertPanels(false, false);
        assertEquals(0, db.fetchFolderActionChild(tools).size());
        assertEquals(asList(new AppLaunchAction(MAIL, MAIL + ".Main")), db.fetchFolderActionChild(recent));

        h.tapStart(); // a recent folder reloads its children when opened
        click(row(list, "Recent"));
        assertEquals(asList("Mail"), texts(view(R.id.list_action_folder)));
        longClick(row(view(R.id.list_action_folder), "Mail")); // only an apps folder removes
        assertEquals(asList("Pin to taskbar"), menuTitles());
    }

    @Test
    public void folderRowOpensChildrenAndTapAgainReturnsToQuickSettings() {
        // Camera goes into Tools before the first start. The side list shows quick settings,
        // recognised by a Wi-Fi entry, until a folder is opened; tapping the open folder again
        // brings them back.
        long tools = folder("Tools", 0, 10);
        db.insertActionToFolder(new AppLaunchAction(CAMERA, CAMERA + ".Main"), tools);
        firstStart(CAMERA, "Camera");
        h.tapStart();
        ListView list = view(R.id.list), side = view(R.id.list_action_folder);
        List<String> settings = texts(side);
        assertTrue(settings.toString(), settings.contains("Wi-Fi"));
        click(row(list, "Tools"));
        assertEquals(asList("Camera"), texts(side));
        click(row(list, "Tools"));
        assertEquals(settings, texts(side));

        FolderAction games = new FolderAction(); // unnamed, with an icon, stored with its child
        games.setIcon_folder(2);
        games.setActions(new ArrayList<>(asList(new AppLaunchAction(CAMERA, CAMERA + ".Main"))));
        db.insertAllPrimaryAction(new ArrayList<>(asList(games)));
        // After the reset command, the folder stored after start is listed; it has no name, so its
        // row text is empty and row() matches it with "".
        h.command("action.RESET_VIEW_TASK_BAR_ON_TOP").tapStart();
        click(row(view(R.id.list), ""));
        assertEquals(asList("Camera"), texts(view(R.id.list_action_folder)));
    }

    /** The host's browser, contacts, call log and SMS providers, with a few rows. */
    public static class HostProvider extends ContentProvider {
        /**
         * Each row holds the authority plus path it answers, then pairs of column name and value.
         * Two rows share the phones path, so that query returns two rows.
         */
        static final Object[][] ROWS = {
            { "browser/bookmarks", "_id", 1L, "title", "News", "url", "http://news.example/a" },
            { "com.android.contacts/contacts", "_id", 1L, "display_name", "Ann" },
            { "com.android.contacts/contacts/strequent", "_id", 2L, "display_name", "Bob" },
            { "com.android.contacts/data/phones", "contact_id", 1L },
            { "com.android.contacts/data/phones", "contact_id", 2L },
            { "call_log/calls", "number", "555", "date", 1L },
            { "com.android.contacts/phone_lookup/555", "_id", 3L, "display_name", "Cleo" },
        };

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : ROWS) {
                if (row[0].equals(uri.getAuthority() + uri.getPath())) {
                    Object[] values = new Object[projection.length];
                    // Odd indexes hold a column name and the next index holds its value, e.g.
                    // "display_name" then "Ann"; columns not in the projection are skipped.
                    for (int i = 1; i < row.length; i += 2) {
                        int column = asList(projection).indexOf(row[i]);
                        if (column >= 0) {
                            values[column] = row[i + 1];
                        }
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void bookmarkAndContactFoldersListTheHostProviders() {
        // One provider class is registered under all four authorities; query tells them apart by
        // the URI's authority.
        for (String authority : new String[] { "browser", ContactsContract.AUTHORITY, "call_log", "sms" }) {
            Robolectric.setupContentProvider(HostProvider.class, authority);
        }
        folder("Bookmarks", 5, 10);
        folder("Favourite", 6, 11);
        folder("Frequent", 7, 12);
        folder("Recent calls", 8, 13);
        firstStart();
        h.tapStart();
        ListView list = view(R.id.list), side = view(R.id.list_action_folder);
        // Each folder must list exactly one name; Cleo appears only in the phone_lookup row for
        // 555, the number in the call_log row.
        String[][] expected = { { "Bookmarks", "News" }, { "Favourite", "Ann" }, { "Frequent", "Bob" },
                { "Recent calls", "Cleo" } };
        for (String[] folder : expected) {
            click(row(list, folder[0]));
            assertEquals(asList(folder[1]), texts(side));
        }
    }

    @Test
    public void searchFiltersListAndNoMatchWebSearchesTheText() throws Exception {
        firstStart(CAMERA, "Camera", MAIL, "Mail");
        h.tapStart();
        ListView list = view(R.id.list);
        TextView search = view(R.id.search), empty = view(R.id.empty);
        search.setText("cam");
        // Filtering finishes asynchronously, so the test waits for the adapter count before it
        // reads rows.
        AppHarness.await(() -> list.getAdapter().getCount() == 1);
        h.idle();
        assertEquals(asList("Camera"), texts(list));
        // A query that matches nothing empties the list and turns the empty view into a web search
        // for the typed text, which closes the panels when tapped.
        search.setText("zebra");
        AppHarness.await(() -> list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.search_with_google), empty.getText().toString());
        click(empty);
        Intent intent = nextActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, intent.getAction());
        assertEquals("zebra", intent.getStringExtra(SearchManager.QUERY));
        assertPanels(false, false);
    }

    @Test
    public void menuHidesAppAndMoveToFolderWithoutFoldersOpensTheEditor() {
        firstStart(CAMERA, "Camera", MAIL, "Mail");
        h.tapStart();
        ListView list = view(R.id.list);
        longClick(row(list, "Mail"));
        // A main-list app offers hide, pin and move; hiding removes it from the list and stores
        // state 1.
        assertEquals(asList("Hide app", "Pin to taskbar", "Move to folder"), menuTitles());
        pick(R.string.hide_app);
        assertEquals(asList("Camera"), texts(list));
        assertEquals(1, state(MAIL));

        longClick(row(list, "Camera"));
        // The move submenu offers to add a folder, and that entry opens the editor and closes the
        // panels.
        pick(R.string.move_to_folder);
        pick(R.string.add_new_folder);
        assertEquals(ActionEditorActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertPanels(false, false);
    }

    @Test
    public void menuPinsOneAppForFreeUsersThenPremiumAndUnpins() {
        firstStart(CAMERA, "Camera", MAIL, "Mail");
        h.tapStart();
        ListView list = view(R.id.list);
        ViewGroup pinned = view(R.id.view_pin_task);
        longClick(row(list, "Mail"));
        // Pinned apps are stored as children of folder id -10 and drawn in view_pin_task.
        pick(R.string.pin_taskbar);
        assertEquals(1, pinned.getChildCount());
        assertEquals(asList(new AppLaunchAction(MAIL, MAIL + ".Main")), db.fetchFolderActionChild(-10));

        // A free user's second pin opens the premium screen instead, and the stored pins stay at
        // one.
        longClick(row(list, "Camera"));
        pick(R.string.pin_taskbar);
        assertEquals(PremiumActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals(1, db.fetchFolderActionChild(-10).size());

        h.tapStart();
        // A pinned button's menu holds only the unpin entry, which empties both the row and folder
        // -10.
        longClick(pinned.getChildAt(0));
        assertEquals(asList("Unpin from taskbar"), menuTitles());
        pick(R.string.remove_pin_taskbar);
        assertEquals(0, pinned.getChildCount());
        assertEquals(0, db.fetchFolderActionChild(-10).size());

        // With the purchase flag set, both apps pin.
        BillingHelper.setPurchasedForTest("package_pro", true);
        longClick(row(list, "Mail"));
        pick(R.string.pin_taskbar);
        longClick(row(list, "Camera"));
        pick(R.string.pin_taskbar);
        assertEquals(2, pinned.getChildCount());
    }

    @Test
    public void menuMovesAppToFolderAndRemovesItFromFolder() {
        long tools = folder("Tools", 0, 10);
        firstStart(CAMERA, "Camera", MAIL, "Mail");
        h.tapStart();
        ListView list = view(R.id.list), side = view(R.id.list_action_folder);
        longClick(row(list, "Mail"));
        pick(R.string.move_to_folder);
        pick("Tools");
        // Moving stores the app under the folder id, drops it from the main list and sets state 1;
        // removing it from inside the folder reverses all three.
        assertEquals(asList(new AppLaunchAction(MAIL, MAIL + ".Main")), db.fetchFolderActionChild(tools));
        assertEquals(asList("Camera", "Tools"), texts(list));
        assertEquals(1, state(MAIL));

        click(row(list, "Tools"));
        longClick(row(side, "Mail"));
        // Inside a folder the menu offers pin and remove instead of hide and move.
        assertEquals(asList("Pin to taskbar", "Remove from folder"), menuTitles());
        pick(R.string.remove_from_folder);
        assertEquals(0, side.getAdapter().getCount());
        assertEquals(0, db.fetchFolderActionChild(tools).size());
        assertEquals(asList("Camera", "Mail", "Tools"), texts(list));
        assertEquals(0, state(MAIL));
    }

    /**
     * One running task whose base and top activity are both pkg.Main.
     */
    static ActivityManager.RunningTaskInfo task(String pkg) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = task.topActivity = new ComponentName(pkg, pkg + ".Main");
        task.numRunning = 1;
        return task;
    }

    @Test
    public void runningRowSkipsPinnedBlacklistedAndOwnAppsAndItsButtonsKillAndShowDesktop() {
        ActivityManager am = (ActivityManager) app.getSystemService("activity");
        String own = app.getPackageName(), black = "com.ex.black";
        // Four tasks are reported: the app itself, Mail (pinned below), a blacklisted package and
        // Camera; only Camera may reach the running row.
        shadowOf(am).setTasks(asList(task(own), task(MAIL), task(black), task(CAMERA)));
        shadowOf(am).setProcesses(asList(new ActivityManager.RunningAppProcessInfo(own, 1, null),
                new ActivityManager.RunningAppProcessInfo(CAMERA, 2, null),
                new ActivityManager.RunningAppProcessInfo(black, 3, null)));
        Config.get(app).setBlackListApp(black);
        // Mail is pinned under -10 before the first start, so it is left out of the running row.
        db.insertActionToFolder(new AppLaunchAction(MAIL, MAIL + ".Main"), -10);
        firstStart(CAMERA, "Camera", MAIL, "Mail");
        h.tapStart();
        ViewGroup tasks = view(R.id.view_tasks);
        assertEquals(asList("Camera"), texts(tasks));
        // Long-pressing a running app kills its background processes, which the shadow records by
        // package, and removes its button.
        longClick(row(tasks, "Camera"));
        assertEquals(CAMERA, shadowOf(am).getBackgroundPackage());
        assertEquals(0, tasks.getChildCount());

        click(view(R.id.action_kill_app));
        // The toast text is formatted with the count 1 and the free memory, as
        // Formatter.formatFileSize writes it.
        assertEquals(app.getString(R.string.kill_app, 1, Formatter.formatFileSize(app, Util.getAvailMemory(app))),
                ShadowToast.getTextOfLatestToast());
        h.tapStart();
        click(view(R.id.action_show_desktop));
        assertTrue(nextActivity().hasCategory(Intent.CATEGORY_HOME));
        assertPanels(false, false);
    }

    @Test
    public void dragMovesButtonDropSnapsToEdgeAndIdleDimsItToTheFloor() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_start_dimming_level), "60").commit();
        Config.get(app).setPositionHeightActive(5000);
        h.idle();
        int y = ((WindowManager.LayoutParams) bar().getLayoutParams()).y;
        // Down at (10, 100), then a move to (110, 150): the button follows the finger by the same
        // 100 and 50 pixels.
        touch(MotionEvent.ACTION_DOWN, 10, 100);
        touch(MotionEvent.ACTION_MOVE, 110, 150);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) bar().getLayoutParams();
        assertEquals(100, lp.x);
        assertEquals(y + 50, lp.y);
        // A second move and a release snap x to the right edge, keep y, and save the width as
        // 10000.
        touch(MotionEvent.ACTION_MOVE, 210, 150);
        touch(MotionEvent.ACTION_UP, 210, 150);
        h.idle();
        lp = (WindowManager.LayoutParams) bar().getLayoutParams();
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, lp.x); // right edge
        assertEquals(y + 50, lp.y);
        assertEquals(10000, Config.get(app).getPositionWidthActive(), 0);

        ImageView start = view(R.id.action_start);
        assertEquals(255, start.getImageAlpha());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The expected value fits a tenth taken off and truncated each second: 229, 206, 185, 166,
        // 149, where 166 is still above 153, which is 60% of 255.
        assertEquals(149, start.getImageAlpha()); // 255 * 0.9^5: the first step under 60% of 255
    }

    @Test
    public void longPressHidesTaskbarAndTheNotificationTapShowsItAgain() throws Exception {
        h.idle();
        int x = ((WindowManager.LayoutParams) bar().getLayoutParams()).x;
        // Holding the button for a second and then releasing stops the service and removes the
        // bar. One notification is left, and its tap starts the service again at the saved x.
        touch(MotionEvent.ACTION_DOWN, 1, 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(MotionEvent.ACTION_UP, 1, 1);
        h.idle();
        assertNull(h.service());
        assertNull(bar());
        assertFalse(Config.get(app).isRunning());
        List<Notification> left = shadowOf((NotificationManager) app.getSystemService("notification"))
                .getAllNotifications();
        assertEquals(1, left.size());
        left.get(0).contentIntent.send();
        h.idle();
        assertTrue(Config.get(app).isRunning());
        assertTrue(bar().isAttachedToWindow());
        assertEquals(x, ((WindowManager.LayoutParams) bar().getLayoutParams()).x);
    }

    @Test
    public void profileTapOpensContactsMenuSetsDefaultOrPicksAnImage() throws Exception {
        // The profile flag starts off; a plain tap opens the contacts list and closes the panels.
        Config.get(app).setShowIconProfile(false);
        h.idle();
        h.tapStart();
        click(view(R.id.profile));
        assertEquals(ContactsContract.Contacts.CONTENT_URI, nextActivity().getData());
        assertPanels(false, false);
        h.tapStart();
        assertTrue(view(R.id.profile).performLongClick()); // so the tap does not follow
        h.idle();
        // Choosing the default image sets the flag; picking a file later clears it again.
        pick(R.string.use_image_profile);
        assertTrue(Config.get(app).isShowIconProfile());

        longClick(view(R.id.profile));
        pick(R.string.select_image);
        // Image picking goes through HelperActivity, which starts GET_CONTENT. The test answers
        // with the file URI of a 7 by 5 PNG, and the profile view then shows a bitmap 7 pixels
        // wide.
        Intent helper = nextActivity();
        assertEquals(HelperActivity.class.getName(), helper.getComponent().getClassName());
        HelperActivity activity = Robolectric.buildActivity(HelperActivity.class, helper).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        File image = new File(app.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        h.idle();
        assertFalse(Config.get(app).isShowIconProfile());
        Drawable shown = ((ImageView) view(R.id.profile)).getDrawable();
        assertEquals(7, ((BitmapDrawable) shown).getBitmap().getWidth());
    }
}
