package com.belrolia.taskbarw8.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.TaskbarApp;
import com.belrolia.taskbarw8.service.AppHarness;
import com.belrolia.taskbarw8.util.Config;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config.*;
import org.robolectric.shadows.ShadowApplication;

/** Quick settings run from their rows in the running taskbar's settings list. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = QuickSettingsTest.DeviceApp.class)
public class QuickSettingsTest {

    /** A phone with Bluetooth, GPS, telephony and a camera flash, as the app sees it at start. */
    public static class DeviceApp extends TaskbarApp {
        @Override
        public void onCreate() {
            for (String f : new String[] { "android.hardware.bluetooth", "android.hardware.location.gps",
                    "android.hardware.telephony", "android.hardware.camera.flash" }) {
                shadowOf(getPackageManager()).setSystemFeature(f, true);
            }
            super.onCreate();
        }
    }

    AppHarness harness;
    Context app;

    @After
    public void tearDown() throws Exception {
        AppHarness.reset();
    }

    /** Starts the app with this quick-settings list and opens the full panel with a start tap. */
    ListView open(String list) {
        harness = new AppHarness();
        app = harness.app;
        Config.get(app).setListSetting(list);
        harness.idle();
        View start = harness.taskbar().findViewById(R.id.action_start);
        long now = SystemClock.uptimeMillis();
        start.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        start.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        harness.idle();
        return harness.taskbar().findViewById(R.id.list_action_folder);
    }

    TextView row(ListView list, int i) {
        return (TextView) list.getChildAt(i);
    }

    static int art(TextView row) {
        Drawable[] d = row.getCompoundDrawables();
        return shadowOf(d[0] != null ? d[0] : d[2]).getCreatedFromResId();
    }

    Intent nextActivity() {
        return shadowOf(harness.app).getNextStartedActivity();
    }

    @Test
    public void tapsToggleWifiBluetoothRotationVibrateAndRowsFollow() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setState(BluetoothAdapter.STATE_OFF);
        ListView list = open("2@3@6@14");
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals("Wi-Fi", row(list, 0).getText().toString());
        assertEquals(R.drawable.action_wifi_default, art(row(list, 0)));
        assertEquals(R.drawable.action_bluetooth_off_default, art(row(list, 1)));

        for (int i = 0; i < 4; i++) {
            row(list, i).performClick();
            harness.idle();
        }
        assertEquals(WifiManager.WIFI_STATE_DISABLED, wifi.getWifiState());
        assertEquals(BluetoothAdapter.STATE_ON, bt.getState());
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals("Wi-Fi off", row(list, 0).getText().toString());
        assertEquals(R.drawable.action_wifi_off_default, art(row(list, 0)));
        assertEquals(R.drawable.action_bluetooth_default, art(row(list, 1)));
        assertEquals(R.drawable.action_rotation_default, art(row(list, 2)));
        assertEquals(R.drawable.action_vibrate_default, art(row(list, 3)));
    }

    @Test
    public void longClicksAndSettingRowsOpenSystemScreens() {
        ListView list = open("3@6@14@11@10@2");
        String[] screens = { Settings.ACTION_BLUETOOTH_SETTINGS, Settings.ACTION_DISPLAY_SETTINGS,
                Settings.ACTION_SOUND_SETTINGS };
        for (int i = 0; i < 3; i++) {
            assertTrue(row(list, i).performLongClick());
            assertEquals(screens[i], nextActivity().getAction());
        }
        row(list, 3).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextActivity().getAction());
        harness.idle();
        row(list, 4).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextActivity().getAction());
        harness.idle();
        // Wi-Fi's own long click is consumed without a screen (WiFiAction says so).
        assertTrue(row(list, 5).performLongClick());
        assertNull(nextActivity());
    }
}
