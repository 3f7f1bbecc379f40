/*
 * Robolectric tests that open ActionEditorActivity with the settings-screen entry for the
 * quick-settings list and drive it the way a user would. The hide menu item switches between the
 * ticked items and every item the host supports. Row taps tick or untick, a drag reorders, and
 * apply saves. The first test follows the saved list through Config into a rebuilt taskbar. The
 * second shows that one item is refused until an su can be run.
 */
package com.belrolia.taskbarw8.ui;

import static com.belrolia.taskbarw8.ui.ActionEditorTest.click;
import static com.belrolia.taskbarw8.ui.ActionEditorTest.drag;
import static com.belrolia.taskbarw8.ui.ActionEditorTest.editorList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import android.widget.ListView;
import android.widget.TextView;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.model.Action;
import com.belrolia.taskbarw8.service.AppHarness;
import com.belrolia.taskbarw8.util.Config;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The quick-settings list editor, opened from the settings screen as the user opens it. */
@RunWith(RobolectricTestRunner.class)
public class QuickSettingsEditorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() throws Exception {
        // The property is process-wide, so a test that left it set would make the su stub find
        // root in every later test.
        System.clearProperty("taskbar.su.path");
        AppHarness.reset();
    }

    /**
     * Reads ids from the adapter rather than from child views, so rows not laid out on screen
     * count too, in adapter order.
     */
    static List<Integer> ids(ListView list) {
        ArrayList<Integer> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((Action) list.getAdapter().getItem(i)).getId());
        return out;
    }

    /**
     * setup() runs create through resume and visible() attaches the window, so the list can lay
     * out rows and the options menu exists before the test reads it.
     */
    ActionEditorActivity open() {
        return Robolectric.buildActivity(ActionEditorActivity.class,
                ActionEditorTest.settingsEntry(R.string.edit_setting_items)).setup().visible().get();
    }

    /**
     * Builds the row from the adapter and passes position as both position and id, so the editor's
     * item click listener gets the same call a real tap makes.
     */
    static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void listsSettingsSavedFirstAndAppliedListShowsInTheTaskbar() {
        AppHarness harness = new AppHarness().idle();
        Object running = harness.taskbar();
        ActionEditorActivity editor = open();
        ListView list = editorList(editor);
        assertEquals("Quick settings", editor.getTitle().toString());
        android.view.Menu menu = ActionEditorTest.menu(editor);
        assertEquals(Arrays.asList("Add settings", false, false), Arrays.asList(menu.findItem(R.id.hide).getTitle()
                .toString(), menu.findItem(R.id.add_new).isVisible(), menu.findItem(R.id.add_shortcut).isVisible()));
        // Saved "1@2@3@8"; Bluetooth, GPS, mobile data and torch need features this host lacks.
        assertEquals(Arrays.asList(1, 2, 8), ids(list));
        // Switches to the full list: the saved ids the host supports stay first in saved order,
        // and the rest follow.
        click(editor, R.id.hide);
        assertEquals(Arrays.asList(1, 2, 8, 11, 6, 12, 14, 13, 16, 19, 18), ids(list));
        // Unticks id 1 at position 0; position 6 in the full list holds id 14, which the next tap
        // ticks.
        tap(list, 0);
        tap(list, 6);
        click(editor, R.id.hide);
        // Switching back leaves only ticked items: 1 is gone and the newly ticked 14 comes after 2
        // and 8.
        assertEquals(Arrays.asList(2, 8, 14), ids(list));
        // Dragging position 2 to 0 moves 14 to the front, giving 14, 2, 8.
        drag(list, 2, 0);
        assertEquals(Arrays.asList(14, 2, 8), ids(list));
        click(editor, R.id.apply);
        // Apply joins the ids in list order with @, the same form as the saved 1@2@3@8.
        assertEquals("14@2@8", Config.get(harness.app).getListSetting());

        harness.idle().tapStart();
        // A different taskbar object shows the taskbar was rebuilt after apply, not updated in
        // place.
        assertNotSame(running, harness.taskbar());
        ListView rows = harness.taskbar().findViewById(R.id.list_action_folder);
        assertEquals(3, rows.getChildCount());
        // Rows follow the applied order 14, 2, 8; the third is a brightness control rather than a
        // text row, so it is checked by its view id.
        assertEquals("Vibrate", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("Wi-Fi", ((TextView) rows.getChildAt(1)).getText().toString());
        assertNotNull(rows.getChildAt(2).findViewById(R.id.control_brightness));
    }

    @Test
    public void powerOffCanBeTickedOnlyWithRoot() throws Exception {
        new AppHarness().idle();
        ActionEditorActivity editor = open();
        ListView list = editorList(editor);
        click(editor, R.id.hide);
        // Power off is looked up by id, since its position depends on which items the host
        // supports.
        int powerOff = ids(list).indexOf(16);
        tap(list, powerOff);
        // With no su, the tap is refused with the sure_root toast and the item's state reads 1.
        assertEquals(editor.getString(R.string.sure_root), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((Action) list.getAdapter().getItem(powerOff)).getState());

        File su = tmp.newFile("su");
        // The script swallows whatever is written to its stdin and exits 0, which is what the su
        // stub's root check needs when it runs id.
        Files.write(su.toPath(), "#!/bin/sh\ncat > /dev/null\n".getBytes());
        // Without the execute bit, ProcessBuilder could not start the script.
        su.setExecutable(true);
        System.setProperty("taskbar.su.path", su.getPath());
        tap(list, powerOff);
        // The same tap now succeeds and the state changes to 0.
        assertEquals(0, ((Action) list.getAdapter().getItem(powerOff)).getState());
    }
}
