/*
 * Tests the settings screen reached from the running taskbar. Each test calls openSettings, which
 * starts the app through AppHarness, opens the start panel, taps its settings button and builds
 * MainActivity from the intent that button sent. Settings are changed with click, which finds a
 * preference row by its title, and with choose or pick, which then picks an entry in the latest
 * alert dialog. Each of these idles the harness, so the service has applied the change before the
 * checks run. The checks read the running taskbar's views and window parameters, the notification
 * manager, the window manager's added views and the started intents.
 */
package com.belrolia.taskbarw8.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.service.AppHarness;
import com.belrolia.taskbarw8.ui.view.Taskbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Collections;

/**
 * The settings screen, opened from the running taskbar's settings button; each setting is changed
 * by clicking its row and picking in its dialog, and the running taskbar is read back.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by openSettings; every helper below needs it to have run first.
     */
    private AppHarness harness;
    private MainActivity screen;

    @After
    public void tearDown() throws Exception {
        AppHarness.reset();
    }

    /** Starts the app, opens the panel with the start button and taps its settings button. */
    private void openSettings() {
        harness = new AppHarness().idle();
        harness.tapStart();
        harness.taskbar().findViewById(R.id.action_settings).performClick();
        // The intent is started from the application context, so it must carry
        // FLAG_ACTIVITY_NEW_TASK.
        Intent intent = shadowOf(harness.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        screen = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        harness.idle();
    }

    /** Clicks the row titled so in the settings list. */
    private Preference click(int title) {
        // Walks the adapter rows and compares each preference title with the string resource. The
        // first match is clicked as if tapped; a missing title fails the test and names the text.
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Preference pref = (Preference) adapter.getItem(i);
            if (screen.getString(title).equals(String.valueOf(pref.getTitle()))) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                harness.idle();
                return pref;
            }
        }
        throw new AssertionError("no row " + screen.getString(title));
    }

    /** Clicks a list setting's row and picks the entry of that value in its dialog. */
    private void choose(int title, String value) {
        ListPreference pref = (ListPreference) click(title);
        // findIndexOfValue maps a stored value such as "3" to its row in the dialog; an unknown
        // value gives -1.
        pick(pref.findIndexOfValue(value));
    }

    private void pick(int index) {
        // Acts on the most recently shown dialog, so it must follow the click that opened it. The
        // row index is also passed as the row id.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        harness.idle();
    }

    /**
     * The taskbar view's layout parameters are those of its window, holding its gravity, offset
     * and type.
     */
    private WindowManager.LayoutParams window() {
        return (WindowManager.LayoutParams) harness.taskbar().getLayoutParams();
    }

    @Test
    public void settingsButtonOpensScreenShowingStoredSettings() {
        openSettings();
        ListAdapter adapter = screen.getListView().getAdapter();
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            keys.append(((Preference) adapter.getItem(i)).getKey()).append(' ');
        }
        for (int key : new int[] { R.string.key_enable_app, R.string.key_taskbar_position,
                R.string.key_show_task_bar_on_top, R.string.key_taskbar_theme_key,
                R.string.key_show_only_on_launcher, R.string.key_show_persistent_notification,
                R.string.key_notification_icon, R.string.key_show_search_on_task_bar,
                R.string.key_start_dimming_level, R.string.key_auto_keyboard_adjust }) {
            // Each key is followed by a space in the joined string, so a check matches a whole key
            // and not one that merely starts with it.
            assertTrue(keys.toString(), keys.toString().contains(screen.getString(key) + " "));
        }
        // A fresh install shows the dimming level's default entry as 40%.
        assertEquals("40%", ((ListPreference) screen.findPreference(
                screen.getString(R.string.key_start_dimming_level))).getEntry());
    }

    @Test
    public void positionAndOnTopRebuildTheTaskbar() {
        openSettings();
        Taskbar before = harness.taskbar();
        // By default the window sits at the top left with TYPE_PHONE.
        assertEquals(Gravity.TOP | Gravity.LEFT, window().gravity);
        assertEquals(WindowManager.LayoutParams.TYPE_PHONE, window().type);

        // Position "3" with on-top set gives a new Taskbar instance. Its window sits at the top
        // right, is pushed down by the status bar height, and has the type that the on-top setting
        // picks.
        choose(R.string.settings_position, "3");
        click(R.string.settings_show_on_top);
        assertNotSame(before, harness.taskbar());
        assertTrue(harness.taskbar().isAttachedToWindow());
        // The window is read after the panel has been opened and closed again, with the bar view
        // showing.
        harness.tapStart(); // full panel
        harness.tapStart(); // taskbar
        assertEquals(View.VISIBLE, harness.taskbar().findViewById(R.id.view_taskbar).getVisibility());
        assertEquals(Gravity.TOP | Gravity.RIGHT, window().gravity);
        assertEquals(screen.getResources().getDimensionPixelSize(R.dimen.status_bar_height), window().y);
        assertEquals(2010, window().type);

        choose(R.string.settings_position, "2");
        harness.tapStart(); // full panel: below the status bar at the bottom right too
        assertEquals(View.VISIBLE, harness.taskbar().findViewById(R.id.view_full_panel).getVisibility());
        assertEquals(screen.getResources().getDimensionPixelSize(R.dimen.status_bar_height), window().y);
    }

    @Test
    public void themeRestartsServiceWithItsBackgrounds() {
        openSettings();
        // The default theme's status bar background colour. Theme "2" changes it and the start
        // button's background, which are read after the service restarts.
        assertEquals(0xFF0D47A1, color(harness.taskbar(), R.id.status_bar_bg));

        choose(R.string.settings_theme, "2");
        harness.tapStart();
        assertEquals(0xFF000000, color(harness.taskbar(), R.id.status_bar_bg));
        assertEquals(0xFF424242, color(harness.taskbar(), R.id.action_start));
    }

    /**
     * Reads the solid colour of a view whose background is a GradientDrawable; any other
     * background throws ClassCastException.
     */
    public static int color(View taskbar, int id) {
        return ((GradientDrawable) taskbar.findViewById(id).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void onlyOnLaunchersHidesBarOverOtherApps() {
        // Registers com.example.home as the app answering the home intent, so a launcher in front
        // can be told apart from any other app.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.home";
        home.activityInfo.name = "com.example.home.Home";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        inFront("com.example.notes");
        openSettings();

        click(R.string.settings_only_on_launchers);
        // With notes in front, the bar hides at once. Foreground changes are picked up within the
        // two seconds each idleFor runs.
        assertEquals(View.GONE, harness.taskbar().getVisibility());
        inFront("com.example.home");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, harness.taskbar().getVisibility());
        inFront("com.example.notes");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, harness.taskbar().getVisibility());

        // Turning the app off and on starts a new service. Turning only-on-launchers off must then
        // keep the bar visible through six seconds of foreground changes, so no watcher from
        // either service still hides it.
        click(R.string.settings_enable_app);
        click(R.string.settings_enable_app); // a new service; the old one's watcher has ended
        click(R.string.settings_only_on_launchers);
        assertEquals(View.VISIBLE, harness.taskbar().getVisibility());
        inFront("com.example.home");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        inFront("com.example.notes");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, harness.taskbar().getVisibility());
    }

    private void inFront(String pkg) {
        // Makes pkg the single running process, at foreground importance.
        ActivityManager.RunningAppProcessInfo info =
                new ActivityManager.RunningAppProcessInfo(pkg, 1, new String[] { pkg });
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    @Test
    public void notificationSettingsReachServiceNotification() {
        // Level 37 of scale 50 is 74%, which gives ic_battery_74 once icon setting "1" shows the
        // battery.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 37).putExtra("scale", 50));
        openSettings();
        NotificationManager nm = (NotificationManager) harness.app
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(R.drawable.ic_notification, only(nm).icon);

        choose(R.string.settings_notification_icon, "1");
        assertEquals(R.drawable.ic_battery_74, only(nm).icon);
        // Level 9 of scale 100 is 9%, so the icon becomes ic_battery_9 once the broadcast is
        // delivered.
        harness.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 9).putExtra("scale", 100));
        harness.idle();
        assertEquals(R.drawable.ic_battery_9, only(nm).icon);

        click(R.string.settings_persistent_notification);
        // Turning the persistent notification off removes it. Turning it on again shows the icon
        // for the last battery level.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        click(R.string.settings_persistent_notification);
        assertEquals(R.drawable.ic_battery_9, only(nm).icon);
    }

    /**
     * Fails unless exactly one notification is posted, then returns that one.
     */
    private static Notification only(NotificationManager nm) {
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        return shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void searchAndKeyboardAdjustFollowTheirCheckboxes() {
        openSettings();
        View search = harness.taskbar().findViewById(R.id.search);
        assertEquals(View.VISIBLE, search.getVisibility());
        // One keyboard interceptor window exists while keyboard adjust is on.
        assertEquals(1, interceptors());

        click(R.string.settings_search);
        assertEquals(View.GONE, search.getVisibility());
        click(R.string.settings_keyboard_adjust);
        assertEquals(0, interceptors());

        click(R.string.settings_search);
        assertEquals(View.VISIBLE, search.getVisibility());
        click(R.string.settings_keyboard_adjust);
        assertEquals(1, interceptors());
        click(R.string.settings_enable_app); // the service goes, and its interceptor with it
        assertEquals(0, interceptors());
        click(R.string.settings_enable_app);
        assertEquals(1, interceptors());
    }

    @Test
    public void searchTurnedOnOverBarBuiltWithoutItSearches() {
        openSettings();
        // Search is turned off and the app restarted, so the taskbar is built while search is off;
        // the field is still present, but gone.
        click(R.string.settings_search);
        click(R.string.settings_enable_app);
        click(R.string.settings_enable_app); // the taskbar is built again, without the field
        EditText search = harness.taskbar().findViewById(R.id.search);
        assertEquals(View.GONE, search.getVisibility());

        // Turning search back on shows that same field. Text typed into it with the panel open
        // puts the search-with-Google text in the empty view.
        click(R.string.settings_search);
        assertEquals(View.VISIBLE, search.getVisibility());
        harness.tapStart();
        search.setText("zz");
        TextView empty = harness.taskbar().findViewById(R.id.empty);
        assertEquals(screen.getString(R.string.search_with_google), empty.getText().toString());
    }

    /** Windows of the keyboard interceptor's type (2006) the app has added. */
    private int interceptors() {
        int n = 0;
        WindowManager wm = (WindowManager) harness.app.getSystemService(Context.WINDOW_SERVICE);
        // Counts the views the app added through the window manager whose window type is 2006.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == 2006) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void dimmingLevelSetsTheStartButtonFloor() {
        openSettings();
        harness.taskbar().findViewById(R.id.taskbar).performClick(); // closes the panel
        ImageView start = harness.taskbar().findViewById(R.id.action_start);
        // A level of 20 puts the floor at 20% of 255, that is 51. Ten seconds of idling lets the
        // dimming run down to that floor.
        choose(R.string.settings_start_dimming, "20");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(45, start.getImageAlpha()); // 255 * 0.9^n: the first step at or under 51
    }

    @Test
    public void startIconChoiceChangesTheStartButton() {
        openSettings();
        ImageView start = harness.taskbar().findViewById(R.id.action_start);
        assertEquals(R.drawable.ic_start, shadowOf(start.getDrawable()).getCreatedFromResId());

        click(R.string.settings_start_icon);
        pick(2);
        assertEquals(R.drawable.ic_start_3, shadowOf(start.getDrawable()).getCreatedFromResId());

        click(R.string.settings_start_icon); // the first icon is the layout's own
        pick(0);
        // The start view is looked up again after this pick, and the icon is read from that view.
        start = harness.taskbar().findViewById(R.id.action_start);
        assertEquals(R.drawable.ic_start, shadowOf(start.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void disablingStopsTheServiceAndEnablingStartsIt() {
        openSettings();
        click(R.string.settings_enable_app);
        // Turning the app off leaves no service, no taskbar and no notification.
        assertNull(harness.service());
        assertNull(harness.taskbar());
        assertEquals(0, shadowOf((NotificationManager) harness.app
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());

        click(R.string.settings_enable_app);
        assertNotNull(harness.service());
        assertTrue(harness.taskbar().isAttachedToWindow());
    }

    @Test
    public void entriesOpenTheirScreens() {
        openSettings();
        int[] titles = { R.string.taskbar_actions, R.string.edit_setting_items,
                R.string.settings_design, R.string.settings_help };
        Class<?>[] screens = { ActionEditorActivity.class, ActionEditorActivity.class,
                TaskbarDesignActivity.class, HelpActivity.class };
        for (int i = 0; i < titles.length; i++) {
            click(titles[i]);
            // Each entry's intent is checked for its target class and then used to build that
            // screen, so the screen must start from the intent alone.
            Intent intent = shadowOf(screen).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            Activity opened = Robolectric.buildActivity(
                    screens[i].asSubclass(Activity.class), intent).setup().get();
            if (i < 2) { // the editor's title tells its mode (select_setting)
                assertEquals(screen.getString(titles[i]), String.valueOf(opened.getTitle()));
            }
        }
    }
}
