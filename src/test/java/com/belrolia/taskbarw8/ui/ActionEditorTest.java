/*
 * Robolectric tests for the action editor screens, each opened the way the settings screen opens
 * it: through the intent of a preference found by title. Helpers store launcher apps and folder
 * rows, build and use the options menu, drag rows by their handles, and tap rows and dialog items.
 * runStarted plays a child activity started for a result and hands its result back. Each test then
 * checks the editor list, the rows stored in TaskbarDb and, after apply and idle(), the labels the
 * taskbar shows.
 */
package com.belrolia.taskbarw8.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.support.v7.widget.SearchView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.db.TaskbarDb;
import com.belrolia.taskbarw8.model.Action;
import com.belrolia.taskbarw8.model.FolderAction;
import com.belrolia.taskbarw8.model.action.AppLaunchAction;
import com.belrolia.taskbarw8.service.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActionEditorTest {

    @After
    public void tearDown() throws Exception {
        AppHarness.reset();
    }

    // ---- helpers shared with the other editor tests ----

    /** The intent the settings screen's entry with this title opens. */
    static Intent settingsEntry(int title) {
        // Builds the settings screen and returns its entry's intent; a title that isn't there
        // makes find return null, and this line then throws.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return find(main.getPreferenceScreen(), main.getString(title)).getIntent();
    }

    /**
     * Searches nested groups depth-first and stops at the first preference whose title matches
     * exactly.
     */
    private static Preference find(PreferenceGroup group, String title) {
        Preference found = null;
        for (int i = 0; i < group.getPreferenceCount() && found == null; i++) {
            Preference p = group.getPreference(i);
            found = title.equals(String.valueOf(p.getTitle())) ? p
                    : p instanceof PreferenceGroup ? find((PreferenceGroup) p, title) : null;
        }
        return found;
    }

    /** The taskbar actions editor, as the settings screen opens it. */
    static Activity taskbarEditor() {
        return Robolectric.buildActivity(ActionEditorActivity.class, settingsEntry(R.string.taskbar_actions))
                .setup().get();
    }

    /** Installs an app with a launcher activity and stores it as a taskbar action, in order. */
    static List<AppLaunchAction> installApps(String... labels) {
        ArrayList<AppLaunchAction> apps = new ArrayList<>();
        for (String label : labels) {
            // Each label becomes package test.<label in lower case> with activity .Main; unlike
            // TaskbarDriver.install, only the activity is added, with both labels set.
            String pkg = "test." + label.toLowerCase();
            ActivityInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addActivityIfNotPresent(new ComponentName(pkg, pkg + ".Main"));
            info.nonLocalizedLabel = label;
            info.applicationInfo.nonLocalizedLabel = label;
            AppLaunchAction app = new AppLaunchAction(pkg, pkg + ".Main");
            // Order follows argument position, starting at 0, so the editor lists the apps as
            // given.
            app.setOrder(apps.size());
            apps.add(app);
        }
        TaskbarDb.getInstance(RuntimeEnvironment.getApplication()).insertAllPrimaryAction(apps);
        return apps;
    }

    /** The options menu as the activity builds and prepares it. */
    static Menu menu(Activity activity) {
        // PopupMenu only supplies an empty Menu; create and then prepare it, so visibility matches
        // the activity's current mode.
        Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Picks a menu item the user can see. */
    static void click(Activity activity, int id) {
        MenuItem item = menu(activity).findItem(id);
        // Fails rather than select an item the user could not reach in the current mode.
        assertTrue("menu item shown", item.isVisible());
        activity.onOptionsItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> labels(ListView list) {
        ArrayList<Object> rows = new ArrayList<>();
        // Reads adapter items rather than drawn rows, so rows scrolled out of view are included.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getItem(i));
        return labels(rows, list.getContext());
    }

    static ListView editorList(Activity editor) {
        return editor.findViewById(R.id.list_action);
    }

    /** Drags a row by its handle onto another row. */
    static void drag(ListView list, int from, int to) {
        View handle = list.getChildAt(from).findViewById(R.id.action_reorder);
        View target = list.getChildAt(to);
        // The press lands on the centre of the drag handle, in list coordinates: row top plus the
        // handle's offset. The move goes to the vertical centre of the target row, and the finger
        // lifts there 100 ms after the press.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = list.getChildAt(from).getTop() + handle.getTop() + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        float ty = target.getTop() + target.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, ty, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, ty, 0));
    }

    static List<String> taskbarLabels(AppHarness harness) {
        return labels(harness.taskbar().getListView());
    }

    // ---- taskbar actions editor (cat 100) ----

    @Test
    public void reordersByDragAndTheTaskbarShowsTheNewOrder() {
        installApps("Alpha", "Beta", "Gamma");
        AppHarness harness = new AppHarness().idle();
        Activity editor = taskbarEditor();
        ListView list = editorList(editor);
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), labels(list));

        // Dropping row 0 on row 2 gives Beta, Gamma, Alpha; apply finishes the editor, and the
        // taskbar shows that order after idle.
        drag(list, 0, 2);
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), labels(list));
        click(editor, R.id.apply);
        assertTrue(editor.isFinishing());
        harness.idle();
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), taskbarLabels(harness));
    }

    /** Row i as drawn, after the pending layout. */
    static View row(ListView list, int i) {
        // Runs pending layout first so the child exists; i is an adapter position, shifted by the
        // first visible position to get the child index.
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    static boolean ticked(ListView list, int i) {
        return ((CheckBox) row(list, i).findViewById(R.id.check)).isChecked();
    }

    static void tap(ListView list, int i) {
        // Clicks the row as the list would, with its item id, then runs posted work.
        list.performItemClick(row(list, i), i, list.getItemIdAtPosition(i));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hideModeListsAllWithTicksAndUntickingHides() {
        installApps("Alpha", "Beta", "Gamma");
        AppHarness harness = new AppHarness().idle();
        Activity editor = taskbarEditor();
        ListView list = editorList(editor);
        // Hide mode lists every app ticked. Unticking Beta and applying once leaves hide mode with
        // Beta gone; the second apply saves, and exactly one stored row ends in state 1.
        click(editor, R.id.hide);
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), labels(list));
        assertTrue(ticked(list, 0) && ticked(list, 1) && ticked(list, 2));

        tap(list, 1);
        assertFalse(ticked(list, 1));
        click(editor, R.id.apply);
        assertEquals(Arrays.asList("Alpha", "Gamma"), labels(list));
        click(editor, R.id.apply);
        harness.idle();
        assertEquals(Arrays.asList("Alpha", "Gamma"), taskbarLabels(harness));
        assertEquals(1, TaskbarDb.getInstance(editor).getPrimaryActions().stream()
                .filter(a -> ((Action) a).getState() == 1).count());
    }

    @Test
    public void searchFiltersRowsByLabelAndClearingShowsAll() {
        installApps("Alpha", "Beta", "Alps");
        Activity editor = taskbarEditor();
        ListView list = editorList(editor);
        click(editor, R.id.hide);
        MenuItem item = menu(editor).findItem(R.id.action_search);
        assertTrue(item.isVisible());
        SearchView search = (SearchView) item.getActionView();
        // "AL" matches Alpha and Alps but not Beta, so matching ignores case; clearing the query
        // restores all three.
        search.setQuery("AL", false);
        AppHarness.await(() -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Alpha", "Alps"), labels(list));
        search.setQuery("", false);
        AppHarness.await(() -> list.getAdapter().getCount() == 3);
    }

    /** Runs the activity the screen started for a result, lets the user act on it, hands the result back. */
    static <T extends Activity> T runStarted(Activity parent, Class<T> type, java.util.function.Consumer<T> user) {
        // The parent must already have started the activity for a result. After user runs, the
        // child must be finishing, and its result code and data go back to the parent before
        // idling.
        Intent started = shadowOf(parent).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), started.getComponent().getClassName());
        T child = Robolectric.buildActivity(type, started).setup().get();
        user.accept(child);
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return child;
    }

    /**
     * Sets the name, then the style and icon spinners by position, and taps OK; FolderActivity may
     * refuse and stay open.
     */
    static void fillFolder(FolderActivity folder, String name, int styleIndex, int icon) {
        ((EditText) folder.findViewById(R.id.name)).setText(name);
        ((Spinner) folder.findViewById(R.id.style)).setSelection(styleIndex);
        ((Spinner) folder.findViewById(R.id.icon)).setSelection(icon);
        folder.findViewById(R.id.button_ok).performClick();
    }

    static FolderAction folderRow(Activity editor, String name) {
        // Returns the first stored main row that is a folder with this exact name, or null when
        // there is none.
        for (Object a : TaskbarDb.getInstance(editor).getPrimaryActions())
            if (a instanceof FolderAction && name.equals(((FolderAction) a).getName())) return (FolderAction) a;
        return null;
    }

    @Test
    public void newAppsFolderOpensItsContentEditorWhoseChoiceHidesTheApps() {
        installApps("Alpha", "Beta", "Gamma");
        AppHarness harness = new AppHarness().idle();
        Activity editor = taskbarEditor();
        ListView list = editorList(editor);
        click(editor, R.id.add_new);
        // An empty name keeps FolderActivity open with a name error; the second fill stores Tools,
        // with style 0 and icon 2, as the first row.
        runStarted(editor, FolderActivity.class, f -> {
            fillFolder(f, "", 0, 4);
            assertFalse(f.isFinishing());
            assertEquals(f.getString(R.string.folder_name_needed), ((EditText) f.findViewById(R.id.name)).getError());
            fillFolder(f, "Tools", 0, 2);
        });

        FolderAction folder = (FolderAction) TaskbarDb.getInstance(editor).getPrimaryActions().get(0);
        assertEquals("Tools", folder.getName());
        assertEquals(0, folder.getStyle());
        assertEquals(2, folder.getIcon_folder());
        assertEquals("Tools", labels(list).get(0));

        // Saving the new folder opens a content editor with every app unticked; ticking Alpha and
        // applying moves it into Tools and off the main list.
        runStarted(editor, ActionEditorActivity.class, content -> {
            ListView apps = editorList(content);
            assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), labels(apps));
            assertFalse(ticked(apps, 0));
            tap(apps, 0);
            click(content, R.id.apply);
        });
        assertEquals(Arrays.asList("Tools", "Beta", "Gamma"), labels(list));
        assertEquals(Arrays.asList("Alpha"), labels(folderRow(editor, "Tools").getActions(), editor));
        click(editor, R.id.apply);
        harness.idle();
        assertEquals(Arrays.asList("Tools", "Beta", "Gamma"), taskbarLabels(harness));
    }

    static List<String> labels(List<?> actions, android.content.Context context) {
        ArrayList<String> out = new ArrayList<>();
        for (Object a : actions) out.add(((Action) a).getLabel(context));
        return out;
    }

    /** A folder as the editor stores one: its row first, then its children under its id. */
    static FolderAction storeFolder(String name, int style, int order, Action... children) {
        TaskbarDb db = TaskbarDb.getInstance(RuntimeEnvironment.getApplication());
        FolderAction folder = new FolderAction();
        folder.setName(name);
        folder.setStyle(style);
        folder.setOrder(order);
        db.insertAction(folder);
        // The folder id comes from the row id, which exists only after insertAction;
        // updateActionChildFolder then writes the children under it.
        folder.setFolderId(folder.getIdDb());
        folder.setActions(new ArrayList<>(Arrays.asList(children)));
        db.updateActionChildFolder(folder);
        return folder;
    }

    static void pick(int item) {
        // Clicks the item at this index in the latest alert dialog, then idles.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void folderDialogEditsContentsOrWarnsEditsPropertiesAndDeletes() {
        List<AppLaunchAction> apps = installApps("Alpha", "Beta");
        // Orders -2 and -1 list both folders before the apps, which have orders 0 and 1.
        FolderAction tools = storeFolder("Tools", 0, -2, apps.get(0));
        storeFolder("Marks", 5, -1);
        new AppHarness();
        Activity editor = taskbarEditor();
        ListView list = editorList(editor);
        assertEquals(Arrays.asList("Tools", "Marks", "Alpha", "Beta"), labels(list));

        // Item 0 on the style 5 folder only shows a warning and starts nothing; on Tools it starts
        // the content editor with cat 0 and the folder id.
        tap(list, 1);
        pick(0);
        assertEquals(editor.getString(R.string.warning_edit_folder), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(editor).getNextStartedActivity());

        tap(list, 0);
        pick(0);
        Intent contents = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(ActionEditorActivity.class.getName(), contents.getComponent().getClassName());
        assertEquals(0, contents.getIntExtra("cat", -1));
        assertEquals(tools.getFolderId(), contents.getLongExtra("id", -1));

        tap(list, 0);
        // Item 1 edits the folder's properties: renaming it to Work keeps its one child. Item 2
        // deletes the folder and its stored children.
        pick(1);
        runStarted(editor, FolderActivity.class, f -> {
            assertEquals("Tools", ((EditText) f.findViewById(R.id.name)).getText().toString());
            fillFolder(f, "Work", 0, 3);
        });
        assertEquals("Work", labels(list).get(0));
        assertEquals(3, folderRow(editor, "Work").getIcon_folder());
        assertEquals(1, folderRow(editor, "Work").getActions().size());

        tap(list, 0);
        pick(2);
        assertEquals(Arrays.asList("Marks", "Alpha", "Beta"), labels(list));
        assertEquals(null, folderRow(editor, "Work"));
        assertEquals(0, TaskbarDb.getInstance(editor).fetchFolderActionChild(tools.getFolderId()).size());
    }
}
