/*
 * Robolectric tests for adding shortcuts to the taskbar's item list through the editor's
 * add_shortcut menu item. While the pro product is unpaid, the item leads to PremiumActivity,
 * whose buy button opens the store. Once BillingHelper's test hook marks the product bought, the
 * editor starts ShortcutCreatorActivity, which lists apps that answer CREATE_SHORTCUT. The helpers
 * register such an app with the shadow package manager, pick it, and send back a result as that
 * app would. The tests then follow the shortcut into TaskbarDb, the editor list and the taskbar,
 * where tapping it launches its stored intent; spoiled stored data and an answer without an intent
 * each take an error path.
 */
package com.belrolia.taskbarw8.ui;

import static com.belrolia.taskbarw8.ui.ActionEditorTest.click;
import static com.belrolia.taskbarw8.ui.ActionEditorTest.editorList;
import static com.belrolia.taskbarw8.ui.ActionEditorTest.labels;
import static com.belrolia.taskbarw8.ui.ActionEditorTest.row;
import static com.belrolia.taskbarw8.ui.ActionEditorTest.taskbarEditor;
import static com.belrolia.taskbarw8.ui.ActionEditorTest.tap;
import static com.belrolia.taskbarw8.ui.ActionEditorTest.taskbarLabels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingHelper;
import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.db.TaskbarDb;
import com.belrolia.taskbarw8.service.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

    @After
    public void tearDown() throws Exception {
        // The stub keeps purchases in a static set, so a purchase a test sets would otherwise stay
        // in force for the tests after it.
        BillingHelper.setPurchasedForTest("package_pro", false);
        AppHarness.reset();
    }

    @Test
    public void unpaidAddShortcutOpensPremiumWhoseButtonOpensTheStore() {
        Activity editor = taskbarEditor();
        // Unpaid, the menu item starts PremiumActivity instead of the shortcut creator.
        click(editor, R.id.add_shortcut);
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), started.getComponent().getClassName());

        Activity premium = Robolectric.buildActivity(PremiumActivity.class, started).setup().get();
        // The message is the first child of the buy button's parent layout.
        assertEquals(premium.getString(R.string.premium_message),
                ((TextView) ((android.view.ViewGroup) premium.findViewById(R.id.button_buy).getParent())
                        .getChildAt(0)).getText().toString());
        premium.findViewById(R.id.button_buy).performClick();
        Intent store = shadowOf(premium).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is the market pattern filled in with the app's own package name.
        assertEquals(premium.getString(R.string.common_market_app_pattern, premium.getPackageName()),
                store.getDataString());
    }

    /** An app offering a shortcut (a CREATE_SHORTCUT activity). */
    private static ComponentName shortcutApp(String label) {
        ComponentName c = new ComponentName("test.maker", "test.maker.Make");
        // The label is set on the added activity so the creator's list shows it by name.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c)
                .nonLocalizedLabel = label;
        // The CREATE_SHORTCUT filter is what makes the activity show up as a shortcut maker.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(c, new IntentFilter("android.intent.action.CREATE_SHORTCUT"));
        return c;
    }

    /** Picks the creator in ShortcutCreatorActivity and answers as the creator app would. */
    private static ShortcutCreatorActivity create(Activity creatorScreen, Intent answer) {
        ShortcutCreatorActivity creator = (ShortcutCreatorActivity) creatorScreen;
        // Row 0 is the only maker registered, since shortcutApp always uses the same component.
        tap((ListView) creator.findViewById(R.id.listview), 0);
        // The creator must have started the maker for a result with the CREATE_SHORTCUT action.
        Intent asked = shadowOf(creator).getNextStartedActivityForResult().intent;
        assertEquals("android.intent.action.CREATE_SHORTCUT", asked.getAction());
        // Delivers the answer with RESULT_OK to the creator's onActivityResult, in the maker app's
        // place.
        shadowOf(creator).receiveResult(asked, Activity.RESULT_OK, answer);
        return creator;
    }

    private static Intent answer(String name, Bitmap icon, Intent target) {
        // Puts the name, icon and target intent under the standard shortcut extras; null values
        // are passed on as they are.
        return new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, name)
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, icon).putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
    }

    /** Opens the taskbar's panel with the start button and taps the apps list row with this label. */
    private static void tapInTaskbar(AppHarness harness, String label) {
        harness.tapStart();
        ListView list = harness.taskbar().getListView();
        int i = labels(list).indexOf(label);
        // A fresh row view is built and its label view clicked, so the click goes through the
        // row's own listener rather than the list's item click.
        View rowView = list.getAdapter().getView(i, null, list);
        rowView.findViewById(R.id.label).performClick();
        // Idles after the click so queued work from it runs before the caller checks started
        // activities.
        harness.idle();
    }

    @Test
    public void purchasedShortcutIsCreatedStoredListedAndLaunchedFromTheTaskbar() {
        BillingHelper.setPurchasedForTest("package_pro", true);
        shortcutApp("Maker");
        AppHarness harness = new AppHarness().idle();
        Activity editor = taskbarEditor();
        click(editor, R.id.add_shortcut);
        // An 8x8 bitmap filled red; its centre pixel is later read from the editor row to show the
        // given icon was kept.
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.test/page"));
        ActionEditorTest.runStarted(editor, ShortcutCreatorActivity.class, creatorScreen -> {
            assertEquals("Maker", ((TextView) row((ListView) creatorScreen.findViewById(R.id.listview), 0)
                    .findViewById(R.id.label)).getText().toString());
            create(creatorScreen, answer("Page", icon, target));
        });

        ListView list = editorList(editor);
        assertEquals("Page", labels(list).get(0));
        Bitmap shown = ((BitmapDrawable) ((ImageView) row(list, 0).findViewById(R.id.icon)).getDrawable()).getBitmap();
        assertEquals(Color.RED, shown.getPixel(4, 4));
        // The first stored shortcut is found under id 1 in TaskbarDb.
        assertEquals("Page", TaskbarDb.getInstance(editor).getShortcutName(1));

        click(editor, R.id.apply);
        harness.idle();
        assertEquals(Arrays.asList("Page"), taskbarLabels(harness));
        tapInTaskbar(harness, "Page");
        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The launched intent's action and data match the target the maker returned.
        assertEquals(target.getAction(), launched.getAction());
        assertEquals(target.getData(), launched.getData());
    }

    @Test
    public void unreadableShortcutOpensMissingActionAndIsRemoved() {
        BillingHelper.setPurchasedForTest("package_pro", true);
        shortcutApp("Maker");
        AppHarness harness = new AppHarness().idle();
        Activity editor = taskbarEditor();
        click(editor, R.id.add_shortcut);
        // The target here is a plain action intent, since its stored form is overwritten below
        // anyway.
        ActionEditorTest.runStarted(editor, ShortcutCreatorActivity.class, creatorScreen ->
                create(creatorScreen, answer("Page", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888),
                        new Intent("test.OPEN"))));
        // Applying and idling before the database is changed lets the taskbar list the shortcut
        // first.
        click(editor, R.id.apply);
        harness.idle();
        // the stored intent is spoiled: an unknown Uri type where its data starts
        Parcel bad = Parcel.obtain();
        bad.writeInt(-1);
        bad.writeInt(99);
        // Opens the database file directly, with flags 0 (OPEN_READWRITE), to change what
        // TaskbarDb wrote.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(editor.getDatabasePath("taskbar.db").getPath(), null, 0);
        // Every row's data column is replaced by the spoiled bytes, so the stored intent can no
        // longer be rebuilt.
        db.execSQL("update ShortcutTbl set data = ?", new Object[] { bad.marshall() });
        db.close();

        tapInTaskbar(harness, "Page");
        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // An unreadable intent sends the launch to MissingAction instead of the target.
        assertEquals(MissingAction.class.getName(), launched.getComponent().getClassName());
        Activity missing = Robolectric.buildActivity(MissingAction.class, launched).setup().get();
        assertEquals(missing.getString(R.string.shortcut_missing), ShadowToast.getTextOfLatestToast());
        // MissingAction shows shortcut_missing, finishes at once and deletes the shortcut, so the
        // name lookup under id 1 gives null.
        assertTrue(missing.isFinishing());
        assertNull(TaskbarDb.getInstance(editor).getShortcutName(1));
    }

    @Test
    public void shortcutWithoutIntentShowsTheErrorToast() {
        BillingHelper.setPurchasedForTest("package_pro", true);
        shortcutApp("Maker");
        Activity editor = taskbarEditor();
        click(editor, R.id.add_shortcut);
        // Here the creator is built directly from the intent the editor started for a result, not
        // through runStarted.
        Intent started = shadowOf(editor).getNextStartedActivityForResult().intent;
        ShortcutCreatorActivity creator = create(
                Robolectric.buildActivity(ShortcutCreatorActivity.class, started).setup().get(),
                answer("Page", null, null));
        assertEquals(creator.getString(R.string.error_invalid_shortcut), ShadowToast.getTextOfLatestToast());
        // After the error toast the creator stays open.
        assertFalse(creator.isFinishing());
    }
}
