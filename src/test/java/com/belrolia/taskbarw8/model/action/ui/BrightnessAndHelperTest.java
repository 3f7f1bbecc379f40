/*
 * Checks the brightness controls and HelperActivity: the inline brightness row of the taskbar's
 * settings list, the brightness screen HelperActivity opens, the same screen driven by an intent
 * that applies values without a dialog, and HelperActivity running a numbered action. Tests write
 * Settings.System values directly, act through touches and clicks, and read the same settings back
 * through setting(). Only the first test starts the whole app through AppHarness; tearDown clears
 * the static singletons that start leaves behind.
 */
package com.belrolia.taskbarw8.model.action.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.TaskbarApp;
import com.belrolia.taskbarw8.service.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Brightness (inline row and its screen) and HelperActivity running actions by id. */
@RunWith(RobolectricTestRunner.class)
public class BrightnessAndHelperTest {

    /**
     * Robolectric gives each test a new application, and JUnit a new test instance, so these
     * fields are fresh per test.
     */
    final Context app = RuntimeEnvironment.getApplication();
    final ContentResolver cr = app.getContentResolver();

    @After
    public void tearDown() throws Exception {
        AppHarness.reset();
    }

    int setting(String name) {
        // -1 means the setting was never written.
        return Settings.System.getInt(cr, name, -1);
    }

    /** A finger tap at the right end of a slider. */
    static void tapEnd(View bar) {
        long now = SystemClock.uptimeMillis();
        // x is the bar's last pixel, so the touch maps to the slider's maximum; y is mid-height to
        // stay inside the view.
        float x = bar.getWidth() - 1, y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN then UP 50 ms later, the same gesture AppHarness.tapStart uses on the start button.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    Intent helper(String action) {
        return new Intent(app, HelperActivity.class).setAction(action);
    }

    @Test
    public void inlineSliderAndCheckBoxWriteBrightnessAndMode() {
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 100);
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        // Robolectric's framework config has no automatic brightness, so the app's start-time
        // probe said no; a device that has it answers yes.
        TaskbarApp.FEATUREMAP.put("com.mivavan.onetap.AUTO_BRIGHTNESS", true);
        AppHarness harness = new AppHarness().idle().tapStart();
        ListView list = harness.taskbar().findViewById(R.id.list_action_folder);
        // The brightness row is the last child of the settings list.
        ViewGroup row = (ViewGroup) list.getChildAt(list.getChildCount() - 1);
        TextView percent = row.findViewById(R.id.percent_brightness);
        CheckBox auto = row.findViewById(R.id.auto_brightness);
        // 39% is 100 of 255 as a whole percent: 100 * 100 / 255 = 39.2.
        assertEquals("39%", percent.getText().toString());

        // With mode 0 stored, ticking the box writes automatic mode 1.
        auto.performClick();
        assertEquals(1, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        // Touching the slider writes manual mode 0, unticks the box and adds one brightness
        // overlay window.
        tapEnd(row.findViewById(R.id.control_brightness));
        // Tapping the far end gives the maximum, 255, shown as 100%.
        assertEquals("100%", percent.getText().toString());
        assertEquals(255, setting(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(0, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertFalse(auto.isChecked());
        assertEquals(1, brightnessOverlays());

        // Ticking sets automatic mode even where it was switched on elsewhere, and drops the overlay.
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        auto.performClick();
        assertEquals(1, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(0, brightnessOverlays());
        // The row asked for again (as on a scroll) after a change elsewhere writes nothing.
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 200);
        // 78% is 200 of 255 (78.4) as a whole percent; building the row again must read the
        // settings only, so the mode stays 1.
        list.getAdapter().getView(list.getCount() - 1, null, list);
        assertEquals("78%", percent.getText().toString());
        assertTrue(auto.isChecked());
        assertEquals(1, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    /** The 1x1 windows that hold a screen brightness. */
    int brightnessOverlays() {
        // Counts windows whose layout params set screenBrightness to 0 or more; a negative value
        // means the window leaves the screen brightness alone.
        int n = 0;
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            n += ((WindowManager.LayoutParams) v.getLayoutParams()).screenBrightness >= 0 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void helperRunsBrightnessScreenWhoseSliderWritesAndOkCloses() {
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 100);
        // Action "8" starts the brightness screen and finishes the helper at once; the screen's
        // intent is taken next.
        HelperActivity helper = Robolectric.buildActivity(HelperActivity.class, helper("8")).setup().get();
        assertTrue(helper.isFinishing());
        Intent intent = shadowOf(helper).getNextStartedActivity();
        BrightnessSettingActivity screen = Robolectric.buildActivity(BrightnessSettingActivity.class, intent)
                .setup().get();
        android.widget.SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(90, bar.getProgress());
        // Automatic mode is offered only where the framework says it exists (not on this host).
        assertEquals(View.GONE, screen.findViewById(R.id.automatic_mode).getVisibility());
        // Ending at the slider's far end writes 255 and manual mode, as the inline row does.
        tapEnd(bar);
        assertEquals(255, setting(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(0, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        screen.findViewById(R.id.button_ok).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void toggleSettingIntentSetsBrightnessWithoutDialog() {
        // The intent carries the brightness (200) and a boolean for automatic mode (false), so the
        // activity applies both and finishes without building its layout, which is why no seekbar
        // is found.
        Intent toggle = new Intent("com.rootuninstall.taskbarw8.action.TOGGLE_SETTING")
                .setClass(app, BrightnessSettingActivity.class)
                .putExtra("com.rootuninstall.taskbarw8.extra.DATA", 200)
                .putExtra("com.rootuninstall.taskbarw8.extra.DATA_2", false);
        BrightnessSettingActivity screen = Robolectric.buildActivity(BrightnessSettingActivity.class, toggle)
                .setup().get();
        assertEquals(200, setting(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(0, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertNull(screen.findViewById(R.id.seekbar));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void helperRunsActionByNumericIdAndIgnoresOtherActions() throws Exception {
        // Its callers (a launcher shortcut) are outside the app.
        assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app, HelperActivity.class), 0).exported);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Action "14" sets the ringer to vibrate and the helper finishes at once.
        assertTrue(Robolectric.buildActivity(HelperActivity.class, helper("14")).setup().get().isFinishing());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // An action that is not a numeric id is ignored: the helper still finishes, starts nothing
        // and leaves the ringer mode as it was.
        HelperActivity other = Robolectric.buildActivity(HelperActivity.class, helper("vibrate")).setup().get();
        assertTrue(other.isFinishing());
        assertNull(shadowOf(other).getNextStartedActivity());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }
}
