/*
 * Drives the taskbar design screen and the help screen under Robolectric, against an app started
 * through AppHarness. The design test moves the three seek bars and checks the labels and the
 * preview taskbar inside the screen. It then presses apply and reads the values back from Config
 * and from the running taskbar, both closed and open. The help test reads the HTML that the help
 * screen's WebView was last given. AppHarness.reset runs after each test so the next one starts
 * from a fresh app.
 */
package com.belrolia.taskbarw8.ui;

import static com.belrolia.taskbarw8.ui.ActionEditorTest.click;
import static com.belrolia.taskbarw8.ui.ActionEditorTest.settingsEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.service.AppHarness;
import com.belrolia.taskbarw8.util.Config;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DesignAndHelpTest {

    @After
    public void tearDown() throws Exception {
        AppHarness.reset();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Checks one taskbar view's look: the full panel's height and the status bar background's
     * height in pixels, and the full panel background's alpha from 0 to 255.
     */
    private static void checkLook(View taskbar, int panel, int bar, int alpha) {
        View full = taskbar.findViewById(R.id.view_full_panel);
        assertEquals(panel, full.getLayoutParams().height);
        assertEquals(bar, taskbar.findViewById(R.id.status_bar_bg).getLayoutParams().height);
        assertEquals(alpha, full.getBackground().getAlpha());
    }

    @Test
    public void seekBarsChangeThePreviewAndApplyReachesTheRunningTaskbar() {
        AppHarness harness = new AppHarness().idle();
        Activity design = Robolectric.buildActivity(TaskbarDesignActivity.class,
                settingsEntry(R.string.settings_design)).setup().get();
        // The height seek bar is offset by 20% of the screen: on an 800 px screen, progress 400 -
        // 160 = 240 plus the 160 offset gives 400 px, shown as 50%.
        int screen = design.getResources().getDisplayMetrics().heightPixels;
        assertEquals("70%", text(design, R.id.percent_height));
        assertEquals("48 px", text(design, R.id.percent_hight_bar));

        ((SeekBar) design.findViewById(R.id.sbTran)).setProgress(128);
        ((SeekBar) design.findViewById(R.id.sbHeight)).setProgress(screen / 2 - (int) (screen * .2));
        ((SeekBar) design.findViewById(R.id.sbHightBar)).setProgress(48);
        // Transparency 128 of 255 reads as 50%, and bar progress 48 reads as 80 px, so the bar
        // seek bar starts at 32 px.
        assertEquals("50%", text(design, R.id.percent_tran));
        assertEquals("50%", text(design, R.id.percent_height));
        assertEquals("80 px", text(design, R.id.percent_hight_bar));
        checkLook(design.findViewById(R.id.taskbar), screen / 2, 80, 128);
        // Until apply, only the preview changes; the running taskbar keeps its old bar height.
        assertTrue(harness.taskbar().findViewById(R.id.status_bar_bg).getLayoutParams().height != 80);

        click(design, R.id.apply);
        assertTrue(design.isFinishing());
        Config conf = Config.get(design);
        assertEquals(128, conf.getAlphaBg());
        // The height is stored as 5000 for 50%, that is in hundredths of a percent.
        assertEquals(5000f, conf.getPercentHeight(), 0);
        assertEquals(80f, conf.getHeightBar(), 0);
        harness.idle(); // closed: the start button stays whole in its 48 x 48 window
        View taskbar = harness.taskbar(), start = taskbar.findViewById(R.id.action_start);
        assertEquals(48, taskbar.findViewById(R.id.status_bar_bg).getLayoutParams().height);
        assertEquals(48, start.getLayoutParams().height);
        harness.tapStart(); // full panel, then the taskbar: each with the new bar height
        checkLook(taskbar, screen / 2, 80, 128);
        harness.tapStart();
        // Closing the panel again leaves the taskbar window and the start button at the new 80 px
        // bar height.
        assertEquals(80, taskbar.getLayoutParams().height);
        assertEquals(80, start.getLayoutParams().height);
    }

    @Test
    public void helpShowsTheFaqPage() {
        Activity help = Robolectric.buildActivity(HelpActivity.class, settingsEntry(R.string.settings_help))
                .setup().get();
        // The page is taken from the last loadDataWithBaseURL call the WebView's shadow recorded.
        String page = shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.startsWith("<html><body><h2>Taskbar W8: questions and answers</h2>"));
        assertTrue(page.contains("How do I open the start panel?"));
    }
}
