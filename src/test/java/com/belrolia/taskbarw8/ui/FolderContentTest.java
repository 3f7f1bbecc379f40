/*
 * Tests the folder-content editor, where a taskbar folder's children come from installed apps,
 * setting shortcuts, contacts and browser bookmarks. Children are shown, ticked, added and
 * removed, and the folder's stored child rows are then read back through TaskbarDb. HostProvider
 * stands in for the contacts and browser providers with a small in-memory SQLite database,
 * registered under both authorities before each test. The helpers from ActionEditorTest open the
 * taskbar actions editor, tap the folder in row 0 and pick its first menu entry, which starts
 * ActionEditorActivity on the folder's content. Children are compared by their flatten() strings.
 */
package com.belrolia.taskbarw8.ui;

import static com.belrolia.taskbarw8.ui.ActionEditorTest.click;
import static com.belrolia.taskbarw8.ui.ActionEditorTest.editorList;
import static com.belrolia.taskbarw8.ui.ActionEditorTest.fillFolder;
import static com.belrolia.taskbarw8.ui.ActionEditorTest.folderRow;
import static com.belrolia.taskbarw8.ui.ActionEditorTest.installApps;
import static com.belrolia.taskbarw8.ui.ActionEditorTest.labels;
import static com.belrolia.taskbarw8.ui.ActionEditorTest.pick;
import static com.belrolia.taskbarw8.ui.ActionEditorTest.runStarted;
import static com.belrolia.taskbarw8.ui.ActionEditorTest.taskbarEditor;
import static com.belrolia.taskbarw8.ui.ActionEditorTest.storeFolder;
import static com.belrolia.taskbarw8.ui.ActionEditorTest.tap;
import static com.belrolia.taskbarw8.ui.ActionEditorTest.ticked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.ListView;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.db.TaskbarDb;
import com.belrolia.taskbarw8.model.Action;
import com.belrolia.taskbarw8.model.ActionFactory;
import com.belrolia.taskbarw8.model.FolderAction;
import com.belrolia.taskbarw8.model.action.BookMarkAction;
import com.belrolia.taskbarw8.model.action.ContactAction;
import com.belrolia.taskbarw8.service.AppHarness;
import com.belrolia.taskbarw8.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FolderContentTest {

    /** The host's contacts and browser providers, stood in by tables answering the app's queries. */
    public static class HostProvider extends ContentProvider {
        /**
         * Each provider instance gets its own database with no file behind it, so the two
         * registered authorities hold separate copies of the same rows.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            db.execSQL("create table contacts(_id, display_name, has_phone_number)");
            db.execSQL("create table phones(contact_id)");
            db.execSQL("create table emails(contact_id)");
            db.execSQL("create table bookmarks(_id, title, url, favicon, bookmark, date)");
            // Ann has a phone, Bob has a phone and an email, and Cid has neither.
            db.execSQL("insert into contacts values(1, 'Ann', 1), (2, 'Bob', 1), (3, 'Cid', 1)");
            db.execSQL("insert into phones values(1), (2)");
            db.execSQL("insert into emails values(2)");
            // The third bookmark has bookmark 0 and an empty URL, a folder row rather than a link.
            db.execSQL("insert into bookmarks values(1, 'News', 'http://news.test/a', null, 1, 2),"
                    + " (2, 'Mail', 'http://mail.test/b', null, 1, 1), (3, 'Folder', '', null, 0, 3)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The table name comes from the URI path alone: "/data/contacts" becomes "contacts"
            // and "/bookmarks" becomes "bookmarks".
            String table = uri.getPath().replace("/data/", "").replace("/", "");
            // Any other path gets a null cursor rather than an exception.
            if (!Arrays.asList("contacts", "phones", "emails", "bookmarks").contains(table)) return null;
            return db.query(table, projection, selection, args, null, null, sort);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The same class answers for both authorities; query ignores the authority and picks the
        // table from the path.
        Robolectric.setupContentProvider(HostProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(HostProvider.class, "browser");
    }

    @After
    public void tearDown() throws Exception {
        AppHarness.reset();
    }

    private static ContactAction contact(long id, String name) {
        ContactAction c = new ContactAction();
        c.setIdContact(id);
        c.setContact(name);
        return c;
    }

    /** The taskbar actions editor, its folder in row 0 tapped and "edit folder items" picked. */
    private Activity editFolderItems() {
        Activity editor = taskbarEditor();
        tap(editorList(editor), 0);
        pick(0);
        return editor;
    }

    /**
     * Reads the folder's stored children in their stored order, flattened to strings so they
     * compare directly with the action lists.
     */
    private List<String> children(FolderAction folder) {
        ArrayList<String> out = new ArrayList<>();
        for (Object a : TaskbarDb.getInstance(app).fetchFolderActionChild(folder.getFolderId()))
            out.add(((Action) a).flatten());
        return out;
    }

    @Test
    public void categoryEditorsTickMembersFirstAndWriteTheChildren() {
        List<? extends Action> apps = installApps("Alpha", "Beta");
        new AppHarness();
        // Each source pairs a folder category code with the items that category offers. Item 1
        // becomes the folder's only member, and item 0 is the one swapped in.
        Object[][] sources = {
                { 0, apps },
                { 1, ActionFactory.getListSetting(app) },
                { 2, Arrays.asList(contact(1, "Ann"), contact(2, "Bob")) },
                { 3, Util.getBookMark(app) } };
        for (Object[] source : sources) {
            List<Action> items = (List<Action>) source[1];
            Action member = items.get(1), other = items.get(0);
            // The folder and its one member are written before the editor opens, so the editor
            // reads them from the database.
            FolderAction folder = storeFolder("F" + source[0], (Integer) source[0], -10, member);
            Activity editor = editFolderItems();
            runStarted(editor, ActionEditorActivity.class, content -> {
                ListView list = editorList(content);
                // At first the content list shows only the current members.
                assertEquals(Arrays.asList(member.getLabel(app)), labels(list));
                // After the hide button the whole category shows, with the member first and ticked
                // and the rest unticked.
                click(content, R.id.hide);
                assertEquals(items.size(), list.getAdapter().getCount());
                assertEquals(member.getLabel(app), labels(list).get(0));
                assertTrue(ticked(list, 0));
                assertFalse(ticked(list, 1));
                // Unticking the member, ticking the other and applying leaves only the other in
                // the list. The second apply closes the editor, and then the stored children are
                // checked.
                tap(list, 0);
                tap(list, labels(list).indexOf(other.getLabel(app)));
                click(content, R.id.apply);
                assertEquals(Arrays.asList(other.getLabel(app)), labels(list));
                click(content, R.id.apply);
            });
            assertEquals(Arrays.asList(other.flatten()), children(folder));
            // Each pass deletes its folder, so only the next pass's folder is stored when it opens
            // the editor.
            TaskbarDb.getInstance(app).deleteFolder(folder);
        }
    }

    @Test
    public void mixedFolderAddsOnlyNonMembersAtTheTopAndDeletesOnlyALink() {
        List<? extends Action> apps = installApps("Alpha", "Beta");
        List<Action> settings = ActionFactory.getListSetting(app);
        List<? extends Action> marks = Util.getBookMark(app);
        // One member from each category, in the same order as the add buttons below, so members[i]
        // is the item that add i must leave out.
        Action[] members = { apps.get(1), settings.get(1), contact(2, "Bob"), marks.get(1) };
        FolderAction folder = storeFolder("Mix", 9, -10, members);
        new AppHarness();
        Activity editor = editFolderItems();
        Activity mixed = Robolectric.buildActivity(ActionEditorActivity.class,
                shadowOf(editor).getNextStartedActivityForResult().intent).setup().get();
        ListView list = editorList(mixed);
        // The mixed folder opens straight on its four members.
        assertEquals(4, list.getAdapter().getCount());

        int[] adds = { R.id.add_apps, R.id.add_settings, R.id.add_contacts, R.id.add_bookmarks };
        int[] sizes = { apps.size(), settings.size(), 2, marks.size() };
        for (int i = 0; i < adds.length; i++) {
            click(mixed, adds[i]);
            // Each add button lists its category minus the folder's member, with none ticked; for
            // contacts, two minus Bob leaves only Ann.
            assertEquals(sizes[i] - 1, list.getAdapter().getCount());
            assertFalse(labels(list).contains(members[i].getLabel(app)));
            assertFalse(ticked(list, 0));
            String picked = labels(list).get(0);
            tap(list, 0);
            // Apply adds the ticked item as a new child at the top. Four members plus one per pass
            // gives 5, 6, 7 and 8, and the top row matches the first stored child.
            click(mixed, R.id.apply);
            assertEquals(picked, labels(list).get(0));
            assertEquals(5 + i, list.getAdapter().getCount());
            assertEquals(5 + i, children(folder).size());
            assertEquals(((Action) list.getAdapter().getItem(0)).flatten(), children(folder).get(0));
        }
        String alpha = apps.get(0).flatten();
        assertTrue(children(folder).contains(alpha));
        tap(list, labels(list).indexOf("Alpha"));
        // Deleting Alpha's row removes only the folder's link to it: eight children drop to seven,
        // while the app action itself stays stored.
        pick(0);
        assertFalse(labels(list).contains("Alpha"));
        assertFalse(children(folder).contains(alpha));
        assertEquals(7, children(folder).size());
        assertTrue(TaskbarDb.getInstance(app).hasPackageAction("test.alpha"));

        BookMarkAction mark = new BookMarkAction(); // an address that holds "@" comes back whole
        mark.setUrl("http://ex.example/~ann@home");
        // The bookmark is written into the folder and read back through flatten, so the comparison
        // covers the stored form of the URL.
        TaskbarDb.getInstance(app).insertActionToFolder(mark, folder.getFolderId());
        assertTrue(children(folder).contains(mark.flatten()));
    }

    @Test
    public void newMixedFolderDeletesOnlyAChildLinkAfterTheFirstAdd() {
        installApps("Alpha", "Beta");
        new AppHarness();
        Activity editor = taskbarEditor();
        // Adding a new folder opens FolderActivity first, then the content editor for the folder
        // just created.
        click(editor, R.id.add_new);
        runStarted(editor, FolderActivity.class, f -> fillFolder(f, "Mix", 4, 0));
        runStarted(editor, ActionEditorActivity.class, content -> {
            ListView list = editorList(content);
            click(content, R.id.add_apps);
            // Ticking rows 0 and 1 and applying adds Alpha and Beta in that order.
            tap(list, 0);
            tap(list, 1);
            click(content, R.id.apply);
            assertEquals(Arrays.asList("Alpha", "Beta"), labels(list));
            // Deleting the first child right after the first add removes only its link, leaving
            // Beta both in the editor and in the taskbar's folder row.
            tap(list, 0);
            pick(0);
            assertEquals(Arrays.asList("Beta"), labels(list));
            click(content, R.id.apply);
        });
        assertEquals(Arrays.asList("Beta"), labels(folderRow(editor, "Mix").getActions(), app));
        // The app action for Alpha is still stored after its link is gone.
        assertTrue(TaskbarDb.getInstance(app).hasPackageAction("test.alpha"));
    }
}
