/*
 * Drives each quick setting through the running app: a test starts the app through AppHarness with
 * a chosen list of action ids, taps start to open the panel, then clicks or long-clicks rows of
 * the settings list. It then checks the shadowed system service, setting or started intent. The
 * Robolectric config picks DeviceApp so the hardware features exist before the app's own start
 * runs. SettingsWidgetApp and the CallsAndContacts provider add device state that single tests
 * need. Each test builds a fresh harness in open(), and tearDown clears the app's static
 * singletons so the next open() starts the app anew.
 */
package com.belrolia.taskbarw8.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.TaskbarApp;
import com.belrolia.taskbarw8.model.action.ui.HelperActivity;
import com.belrolia.taskbarw8.model.action.ui.SearchLight;
import com.belrolia.taskbarw8.model.action.ui.TaskbarDeviceAdminReceiver;
import com.belrolia.taskbarw8.service.AppHarness;
import com.belrolia.taskbarw8.util.Config;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;

/** Quick settings run from their rows in the running taskbar's settings list. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = QuickSettingsTest.DeviceApp.class)
public class QuickSettingsTest {

    /** A phone with Bluetooth, GPS, telephony and a camera flash, as the app sees it at start. */
    public static class DeviceApp extends TaskbarApp {
        /**
         * Order matters here: the features are registered before super.onCreate() runs the app's
         * own start, so the start already sees a device that has them.
         */
        @Override
        public void onCreate() {
            for (String f : new String[] { "android.hardware.bluetooth", "android.hardware.location.gps",
                    "android.hardware.telephony", "android.hardware.camera.flash" }) {
                shadowOf(getPackageManager()).setSystemFeature(f, true);
            }
            super.onCreate();
        }
    }

    /** A device whose Settings app has the widget provider that toggles GPS. */
    public static class SettingsWidgetApp extends DeviceApp {
        /**
         * Installs the Settings package with its exported widget receiver before the app starts,
         * so the GPS row finds a receiver to broadcast to;
         * gpsWithoutSettingsWidgetOpensLocationSettings runs on plain DeviceApp, where that
         * receiver is absent.
         */
        @Override
        public void onCreate() {
            PackageInfo settings = new PackageInfo();
            settings.packageName = "com.android.settings";
            ActivityInfo widget = new ActivityInfo();
            widget.packageName = settings.packageName;
            widget.name = "com.android.settings.widget.SettingsAppWidgetProvider";
            widget.exported = true;
            settings.receivers = new ActivityInfo[] { widget };
            shadowOf(getPackageManager()).installPackage(settings);
            super.onCreate();
        }
    }

    /** The device's call log (newest call found by the app's own sort) and contacts. */
    public static class CallsAndContacts extends ContentProvider {
        /**
         * Each registered instance creates its own in-memory database (null path); only queries on
         * the call_log authority read it.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table calls (number text, date integer)");
            // Three calls whose dates are out of insertion order: the newest call (date 300) is
            // 555-2, second in the table, so any lookup that does not sort by date descending
            // would name a different number.
            db.execSQL("insert into calls values ('555-1', 100), ('555-2', 300), ('555-3', 200)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] cols, String sel, String[] args, String sort) {
            // Any authority other than call_log is treated as the contacts lookup, with the phone
            // number taken from the URI's last path segment.
            if (uri.getAuthority().equals("call_log")) {
                return db.query("calls", cols, sel, args, null, null, sort);
            }
            // Returns a cursor with the caller's columns; only 555-2 has a name, so every other
            // number gives an empty cursor, and the row holds a single value, so the caller must
            // ask for one column.
            MatrixCursor c = new MatrixCursor(cols);
            if (uri.getLastPathSegment().equals("555-2")) {
                c.addRow(new Object[] { "Ann" });
            }
            return c;
        }

        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    AppHarness harness;
    Context app;

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including failing ones, so a half-started app never leaks its
        // config, db or taskbar into the next test.
        AppHarness.reset();
    }

    /** Starts the app with this quick-settings list and opens the full panel with a start tap. */
    ListView open(String list) {
        harness = new AppHarness();
        app = harness.app;
        // The list is written after the harness exists but before idle() delivers the first
        // service start, so the taskbar is built with this list.
        Config.get(app).setListSetting(list);
        harness.idle().tapStart();
        // The panel's settings list; its children are the rows, in the order of the ids in the
        // list string, as the assertions below rely on.
        return harness.taskbar().findViewById(R.id.list_action_folder);
    }

    TextView row(ListView list, int i) {
        // getChildAt indexes laid-out children, so this holds only while every row is on screen;
        // the lists used here are short.
        return (TextView) list.getChildAt(i);
    }

    /**
     * Returns the resource id of the row's icon, taken from the left compound drawable or, when
     * that slot is empty, the right one; it fails if both are empty.
     */
    static int art(TextView row) {
        Drawable[] d = row.getCompoundDrawables();
        return shadowOf(d[0] != null ? d[0] : d[2]).getCreatedFromResId();
    }

    Intent nextActivity() {
        // Takes the oldest activity intent started since the last call, or null when none is left,
        // so each call consumes what it returns.
        return shadowOf(harness.app).getNextStartedActivity();
    }

    @Test
    public void tapsToggleWifiBluetoothRotationVibrateAndRowsFollow() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is switched off before open() so its row starts with the off icon checked
        // below.
        shadowOf(bt).setState(BluetoothAdapter.STATE_OFF);
        ListView list = open("2@3@6@14");
        // Rotation is forced to 0 after the app started, so the tap on the rotation row must flip
        // it to 1.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals("Wi-Fi", row(list, 0).getText().toString());
        assertEquals(R.drawable.action_wifi_default, art(row(list, 0)));
        assertEquals(R.drawable.action_bluetooth_off_default, art(row(list, 1)));

        // Each tap is followed by idle() so the service intents the action sends are delivered
        // before the next row is tapped.
        for (int i = 0; i < 4; i++) {
            row(list, i).performClick();
            harness.idle();
        }
        assertEquals(WifiManager.WIFI_STATE_DISABLED, wifi.getWifiState());
        assertEquals(BluetoothAdapter.STATE_ON, bt.getState());
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // Labels and icons are read again after the taps, so they show each row was refreshed from
        // the new state.
        assertEquals("Wi-Fi off", row(list, 0).getText().toString());
        assertEquals(R.drawable.action_wifi_off_default, art(row(list, 0)));
        assertEquals(R.drawable.action_bluetooth_default, art(row(list, 1)));
        assertEquals(R.drawable.action_rotation_default, art(row(list, 2)));
        assertEquals(R.drawable.action_vibrate_default, art(row(list, 3)));
    }

    @Test
    public void longClicksAndSettingRowsOpenSystemScreens() {
        // Six rows: the first three open their system screens on a long click, the next two open a
        // screen on a plain click, and the last is Wi-Fi, whose long click opens nothing.
        ListView list = open("3@6@14@11@10@2");
        String[] screens = { Settings.ACTION_BLUETOOTH_SETTINGS, Settings.ACTION_DISPLAY_SETTINGS,
                Settings.ACTION_SOUND_SETTINGS };
        for (int i = 0; i < 3; i++) {
            assertTrue(row(list, i).performLongClick());
            // nextActivity() consumes each intent, so index i matches only the screen from this
            // long click.
            assertEquals(screens[i], nextActivity().getAction());
        }
        row(list, 3).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextActivity().getAction());
        // Delivers any service work the click queued before the next row is clicked.
        harness.idle();
        row(list, 4).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextActivity().getAction());
        harness.idle();
        // Wi-Fi's own long click is consumed without a screen (WiFiAction says so).
        assertTrue(row(list, 5).performLongClick());
        assertNull(nextActivity());
    }

    @Test
    public void syncNowRequestsManualSyncForEachAuthorityWithAnAdapter() {
        // Only accounts of type com.mail have sync adapters; the account of another type checks
        // that no request is made for it.
        Account me = new Account("me", "com.mail");
        Account other = new Account("x", "com.none");
        // Both adapters share the account type, so one click must request one manual sync per
        // authority.
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
                new SyncAdapterType("mail.inbox", "com.mail", true, true),
                new SyncAdapterType("mail.contacts", "com.mail", true, true) });
        ListView list = open("12");
        // Accounts are added after open(), so the action has to read them when clicked rather than
        // at start.
        shadowOf(AccountManager.get(app)).addAccount(me);
        shadowOf(AccountManager.get(app)).addAccount(other);
        row(list, 0).performClick();
        for (String authority : new String[] { "mail.inbox", "mail.contacts" }) {
            ShadowContentResolver.Status status = ShadowContentResolver.getStatus(me, authority);
            assertEquals(1, status.syncRequests);
            assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
        }
        // Null means no sync request was ever recorded for that account.
        assertNull(ShadowContentResolver.getStatus(other, "mail.inbox"));
    }

    @Test
    public void mobileDataFallsBackToPhoneSettingsWhenStateDoesNotChange() {
        ListView list = open("4");
        // The click itself starts nothing; only after the main looper advances 100 ms does the
        // action, finding mobile data unchanged, open the phone app's settings screen.
        row(list, 0).performClick();
        assertNull(nextActivity());
        // Runs the delayed main-looper messages due within the next 100 ms, which is where the
        // fallback check runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(new ComponentName("com.android.phone", "com.android.phone.Settings"),
                nextActivity().getComponent());
    }

    @Test
    public void gpsWithoutSettingsWidgetOpensLocationSettings() {
        // Plain DeviceApp has no Settings widget receiver, so the GPS row falls back to the
        // location settings screen.
        row(open("5"), 0).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextActivity().getAction());
    }

    @Test
    @org.robolectric.annotation.Config(application = SettingsWidgetApp.class)
    public void gpsWithSettingsWidgetPokesItToToggle() {
        row(open("5"), 0).performClick();
        // No screen opens; a broadcast to the widget receiver is sent instead.
        assertNull(nextActivity());
        boolean poked = false;
        for (Intent i : shadowOf(harness.app).getBroadcastIntents()) {
            // Matches by class name and data string, because the recorded broadcasts also include
            // the app's other broadcasts.
            poked |= i.getComponent() != null && i.getComponent().getClassName()
                    .equals("com.android.settings.widget.SettingsAppWidgetProvider")
                    && "3".equals(i.getDataString());
        }
        assertTrue(poked);
    }

    @Test
    public void lastCallShowsNewestCallersNameAndCallsThem() {
        // Both authorities are served by CallsAndContacts, each registration creating its own
        // instance.
        Robolectric.setupContentProvider(CallsAndContacts.class, "call_log");
        Robolectric.setupContentProvider(CallsAndContacts.class, "com.android.contacts");
        TextView call = row(open("13"), 0);
        // The name is checked before any click, so the lookup happens when the row is built.
        assertEquals("Ann", call.getText().toString());
        call.performClick();
        Intent intent = nextActivity();
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        // 555-2 is the newest call by date (300), neither the first nor the last inserted.
        assertEquals("tel:555-2", intent.getDataString());
    }

    @Test
    public void lockScreenAsksForDeviceAdminThenLocks() {
        ListView list = open("18");
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        row(list, 0).performClick();
        // With no active admin the first click opens HelperActivity instead of locking.
        Intent request = nextActivity();
        assertEquals(HelperActivity.class.getName(), request.getComponent().getClassName());
        HelperActivity helper = Robolectric.buildActivity(HelperActivity.class, request).setup().get();
        // HelperActivity asks for admin rights with startActivityForResult, which is what lets
        // receiveResult below answer it.
        Intent add = shadowOf(helper).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, add.getAction());
        ComponentName admin = add.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        assertEquals(TaskbarDeviceAdminReceiver.class.getName(), admin.getClassName());
        assertFalse(keyguard.isKeyguardLocked());

        // The admin is made active before the result arrives, so the helper finds it active when
        // it handles RESULT_OK.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        shadowOf(helper).receiveResult(add, Activity.RESULT_OK, null);
        assertTrue(keyguard.isKeyguardLocked());
        assertTrue(helper.isFinishing());

        // Unlocks and clears stale intents so the second click is measured alone: with the admin
        // already active it locks at once and opens no screen.
        shadowOf(keyguard).setKeyguardLocked(false);
        shadowOf(harness.app).clearNextStartedActivities();
        row(list, 0).performClick();
        assertTrue(keyguard.isKeyguardLocked());
        assertNull(nextActivity());
    }

    @Test
    public void torchTurnsOnInSearchLightAndOffWhenClosed() throws Exception {
        TextView torch = row(open("17"), 0);
        // The camera is added after open() but before the click, so its flash is present when
        // SearchLight starts.
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", flash);
        torch.performClick();
        Intent intent = nextActivity();
        assertEquals(SearchLight.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume; the torch is on by then.
        ActivityController<SearchLight> light = Robolectric.buildActivity(SearchLight.class, intent).setup();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // Clicking the light view finishes the activity; the torch is checked off only after
        // pause(), the lifecycle step that follows finishing.
        light.get().findViewById(R.id.light).performClick();
        assertTrue(light.get().isFinishing());
        light.pause();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }
}
