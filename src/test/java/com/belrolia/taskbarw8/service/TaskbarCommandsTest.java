/*
 * Tests how the running service reacts to package changes, to its own commands and to system
 * broadcasts, using the helpers and the harness h that TaskbarDriver provides. Package broadcasts
 * are handed to the manifest receivers by packageBroadcast, while Wi-Fi, Bluetooth and screen
 * broadcasts go through sendBroadcast. Preferences are written straight into the default shared
 * preferences with pref before the command or broadcast that reads them. Each step ends in
 * h.idle() so the service intents that follow are delivered before anything is checked.
 */
package com.belrolia.taskbarw8.service;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.model.Action;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Installed and removed packages, the service's commands and its broadcast receiver. */
@RunWith(RobolectricTestRunner.class)
public class TaskbarCommandsTest extends TaskbarDriver {
    static final String MAPS = "com.ex.maps";

    /**
     * Android hands the package broadcasts to the receiver the manifest names, a new instance each
     * time. Robolectric registers manifest receivers without their data schemes, so its
     * sendBroadcast misses a filter with scheme "package": the receiver is resolved here instead.
     */
    void packageBroadcast(String action, String pkg) throws Exception {
        // The package name travels as a package: data URI, the form the system uses.
        Intent intent = new Intent(action, Uri.parse("package:" + pkg));
        // Class.forName requires activityInfo.name to hold the receiver's fully qualified class
        // name.
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app, intent);
        }
        // Delivers the service intents the receiver started.
        h.idle();
    }

    void pref(int key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        // Only booleans and strings are handled; any other value fails the cast to String.
        if (value instanceof Boolean) {
            editor.putBoolean(app.getString(key), (Boolean) value);
        } else {
            editor.putString(app.getString(key), (String) value);
        }
        // commit() writes synchronously, so the value is visible to the next command.
        editor.commit();
    }

    @Test
    public void installedLaunchableAppGoesOnTopAndRemovedAppLeavesListAndDb() throws Exception {
        firstStart(CAMERA, "Camera", MAIL, "Mail");
        h.tapStart();
        ListView list = view(R.id.list);
        install(app, MAPS, "Maps");
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, MAPS);
        // The newly installed launchable app goes first, ahead of the two from the first start.
        assertEquals(asList("Maps", "Camera", "Mail"), texts(list));
        assertEquals("Maps", ((Action) list.getItemAtPosition(0)).getLabel(app));
        assertTrue(db.hasPackageAction(MAPS));
        h.command("action.RESET_VIEW_TASK_BAR_ON_TOP").tapStart(); // Maps read back from the db
        list = view(R.id.list);
        // Maps is hidden first and uninstalled later, so the removal below must clear its db row
        // even though the row is no longer shown.
        longClick(row(list, "Maps"));
        pick(R.string.hide_app);
        assertEquals(asList("Camera", "Mail"), texts(list));

        // The package is uninstalled before the broadcast, as happens on a device.
        shadowOf(app.getPackageManager()).removePackage(MAPS);
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, MAPS);
        assertEquals(asList("Camera", "Mail"), texts(list));
        assertFalse(db.hasPackageAction(MAPS));
    }

    @Test
    public void packageWithoutLauncherIsNotAddedAndStillLaunchableOneIsKept() throws Exception {
        firstStart(CAMERA, "Camera", MAIL, "Mail");
        h.tapStart();
        ListView list = view(R.id.list);
        // A package with no activities, so nothing can launch it.
        android.content.pm.PackageInfo service = new android.content.pm.PackageInfo();
        service.packageName = MAPS;
        shadowOf(app.getPackageManager()).installPackage(service);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, MAPS);
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, CAMERA); // e.g. one user of two
        // Camera stays because its package is still installed, and Maps never entered because it
        // has no launcher entry.
        assertEquals(asList("Camera", "Mail"), texts(list));
        assertFalse(db.hasPackageAction(MAPS));
        assertTrue(db.hasPackageAction(CAMERA));
    }

    @Test
    public void serviceCommandsDoWhatTheirHandlersSay() {
        // The commands no screen of the app drives in the other tests.
        h.idle();
        // Expanding is checked with both panel flags true, collapsing with both false.
        h.command("com.belrolia.taskbarw8.action.TASK_BAR_EXPAND_PANEL");
        assertPanels(true, true);
        h.command("action.TASK_BAR_COLLAPSEPANLE");
        assertPanels(false, false);
        // The icon preference is written before the command that reads it; the foreground
        // notification then carries R.drawable.ic_tranperent.
        pref(R.string.key_notification_icon, "2");
        h.command("action.UPDATE_NOTIFICATION_ICON");
        assertEquals(R.drawable.ic_tranperent, shadowOf(h.service()).getLastForegroundNotification().icon);
    }

    @Test
    public void receiverRefreshesQuickSettingsOnWifiAndBluetoothAndScreenFollowsAppWatch() {
        // The Bluetooth feature is set before firstStart so the settings list holds a Bluetooth
        // row, checked below.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        folder("Tools", 0, 10);
        firstStart();
        h.tapStart();
        ListView list = view(R.id.list), side = view(R.id.list_action_folder);
        java.util.List<String> settings = texts(side);
        assertTrue(settings.toString(), settings.contains("Bluetooth"));
        Intent[] changes = { new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED),
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON) };
        // Each round opens the Tools folder, which empties the settings list; the broadcast must
        // then refill it with the same rows as before.
        for (Intent change : changes) {
            click(row(list, "Tools"));
            assertEquals(0, side.getAdapter().getCount());
            app.sendBroadcast(change);
            h.idle();
            assertEquals(settings, texts(side));
        }

        // With show-only-on-launcher on and a non-launcher app in front, screen-on hides the bar
        // and screen-off shows it again.
        pref(R.string.key_show_only_on_launcher, true);
        ActivityManager.RunningAppProcessInfo front = new ActivityManager.RunningAppProcessInfo(MAIL, 2, new String[] { MAIL });
        front.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // MAIL is the only running process and is in the foreground.
        shadowOf((ActivityManager) app.getSystemService("activity")).setProcesses(asList(front));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        h.idle();
        assertEquals(View.GONE, bar().getVisibility()); // no launcher in front
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        h.idle();
        assertEquals(View.VISIBLE, bar().getVisibility());
    }
}
