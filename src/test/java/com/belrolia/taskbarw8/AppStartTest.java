/*
 * Checks that the app starts as configured. It expects the application class, an inflated settings
 * list, and an attached taskbar window with only the start button showing.
 */
package com.belrolia.taskbarw8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;

import com.belrolia.taskbarw8.service.AppHarness;
import com.belrolia.taskbarw8.ui.MainActivity;
import com.belrolia.taskbarw8.ui.view.Taskbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() throws Exception {
        // Runs after each test, pass or fail, so the harness reset is never skipped.
        AppHarness.reset();
    }

    @Test
    public void startsAppSettingsScreenAndStartButtonOverlay() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TaskbarApp);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A non-null adapter shows the preferences XML was inflated into the list.
        assertNotNull(main.getListView().getAdapter());

        AppHarness harness = new AppHarness().idle();
        Taskbar taskbar = harness.taskbar();
        assertNotNull(taskbar);
        assertTrue(taskbar.isAttachedToWindow());
        assertEquals(View.VISIBLE, taskbar.findViewById(R.id.action_start).getVisibility());
        // The full panel stays hidden until the start button is tapped.
        assertEquals(View.GONE, taskbar.findViewById(R.id.view_full_panel).getVisibility());
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) taskbar.getLayoutParams();
        // TYPE_PHONE is the overlay window type the taskbar is expected to use.
        assertEquals(WindowManager.LayoutParams.TYPE_PHONE, lp.type);
    }
}
