/*
 * Lets the user choose, reorder and remove the actions shown on the taskbar, inside a folder, or
 * in the settings list. loadData fills mAllActions with the candidates for the category given in
 * the intent, where state 0 means included and state 1 means left out. setMode then rebuilds
 * mShownActions, the list the adapter displays: mode 0 shows only included actions for drag
 * reordering and item dialogs, and mode 1 shows every candidate for toggling. apply numbers the
 * actions by position, saves them through saveData on a background task, and finishes with a
 * result. Folder, shortcut and nested editor screens are opened with request codes, and
 * onActivityResult folds their results back into both lists.
 */
package com.belrolia.taskbarw8.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.a.a.a_2;
import com.belrolia.taskbarw8.CONST;
import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.TaskbarApp;
import com.belrolia.taskbarw8.db.TaskbarDb;
import com.belrolia.taskbarw8.model.Action;
import com.belrolia.taskbarw8.model.ActionFactory;
import com.belrolia.taskbarw8.model.FolderAction;
import com.belrolia.taskbarw8.model.ShortcutAction;
import com.belrolia.taskbarw8.model.action.ContactAction;
import com.belrolia.taskbarw8.model.action.PowerOffAction;
import com.belrolia.taskbarw8.service.TaskbarService;
import com.belrolia.taskbarw8.ui.adapter.ActionListConfigAdapter;
import com.belrolia.taskbarw8.ui.view.TouchListView;
import com.belrolia.taskbarw8.util.Config;
import com.belrolia.taskbarw8.util.Util;
import com.belrolia.taskbarw8.util.setting.CallUtil;

import java.util.ArrayList;
import java.util.Collections;

import org.baole.ad.AdUtil;

/**
 * Receives search text, list clicks and drag-and-drop callbacks itself; drag and remove are left
 * empty, so only drop changes the order.
 */
public class ActionEditorActivity extends ActionBarActivity implements
        SearchView.OnQueryTextListener,
        AdapterView.OnItemClickListener, CONST
        , TouchListView.DragListener
        , TouchListView.DropListener
        , TouchListView.RemoveListener {

    /**
     * Database singleton used for every read and write of actions, folders and shortcuts.
     */
    public TaskbarDb mDB;
    /**
     * Candidate list for the current category, typed as a raw ArrayList of Action. It is replaced
     * wholesale by loadData and the add_* menu items, and the state of each element decides
     * whether it is included.
     */
    ArrayList mAllActions;
    /**
     * The same instance is handed to the adapter in onCreate, so it is always cleared and refilled
     * in place, never reassigned.
     */
    final ArrayList mShownActions = new ArrayList();
    private TouchListView mListView;
    private ActionListConfigAdapter mAdapter;
    public Context context = this;
    /**
     * 0 shows included actions for reordering and item dialogs; 1 shows every candidate so clicks
     * toggle inclusion.
     */
    public int mMode = 0;
    /**
     * Taken from the "cat" extra. 0 to 3 load apps, settings, contacts or bookmarks for a folder,
     * 9 is a mixed folder, and 100 is the taskbar. The value picks the loader, the saver and the
     * visible menu items.
     */
    int mCategory = 100;
    /**
     * -1 means no folder; onCreate loads a FolderAction only for other ids.
     */
    private long mFolderId = -1;
    /**
     * From "cat_new": the screen opens in mode 1, and apply in mode 1 saves through the mode 0
     * path.
     */
    private boolean isNew = false;
    /**
     * When set, the category is ignored and the list is read from and written to the settings list
     * kept in Config.
     */
    private boolean isSelectSetting = false;
    /**
     * When set, apply returns the flattened form of every shown action under "app_in_folder".
     */
    private boolean isHideAppInFolder = false;
    /**
     * True while a mixed folder shows a candidate list opened from an add_* menu item. In that
     * state clicks toggle selection and apply merges the selection into the folder.
     */
    private boolean mIsAddMixItem = false;

    private MenuItem mSearchMenuItem;
    private SearchView mSearchView;
    private Config mConf;

    /**
     * Fills mAllActions for the given category. Most branches end in setMode, which rebuilds the
     * shown list, so mAdapter must already exist.
     */
    protected void loadData(int type) {
        if (isSelectSetting) {
            mAllActions = ActionFactory.getListSetting(context);
            mShownActions.clear();
            ArrayList<Action> tempList = Util.convertToAction(mConf.getListSetting());

            // Every available setting starts excluded, with an order of size+count that puts it
            // after any stored position.
            int count = 0;
            int size = mAllActions.size();
            for (count = 0; count < size; count++) {
                Action action = (Action) mAllActions.get(count);
                action.setState(1);
                action.setOrder(size + count);
            }
            count = 0;

            // Stored settings get orders 0, 1, … in saved sequence, and each match is swapped for
            // the stored object and moved to index 0. So stored [S1, S2] yields [S2, S1, rest…].
            for (Action action : tempList) {
                action.setOrder(count);
                count++;
                if (mAllActions.contains(action)) {
                    action.setState(0);
                    mAllActions.remove(action);
                    mAllActions.add(0, action);
                }
            }
            setMode(isNew ? 1 : 0);
        } else
            switch (type) {
                case 0:
                    mAllActions = mDB.getPrimaryApps(mFolderId);
                    refineActionsInFolder(true);
                    break;
                case 1:
                    mAllActions = ActionFactory.getListSetting(context);
                    refineActionsInFolder(true);
                    break;
                case 2:
                    mAllActions = getListContact(context);
                    refineActionsInFolder(true);
                    break;
                case 3:
                    mAllActions = Util.getBookMark(context);
                    refineActionsInFolder(true);
                    break;
                // Shows the folder's children directly with an empty candidate list. setMode is
                // not called here, so mMode keeps its current value.
                case 9: {
                    mShownActions.addAll(mFolderAction.getActions());
                    mAllActions = new ArrayList();
                    mAdapter.notifyDataSetChanged();
                    mAdapter.setMode(0);

                    if (mFolderAction != null) setTitle(mFolderAction.getLabel(this));
                    break;
                }
                // Taskbar editing: the candidates are all primary actions, with states and orders
                // as read from the database.
                default: {//start taskbar mode
                    mAllActions = mDB.getPrimaryActions();
                    setMode(isNew ? 1 : 0);
                    break;
                }
            }
    }

    /**
     * Marks every candidate excluded, then marks the folder's own members included with orders
     * counting up from -1000 in folder order. For example, folder [A, B] with candidates [X, A, Y]
     * gives [X, Y, A], with A included; B is skipped because it is not a candidate.
     */
    private void refineActionsInFolder(boolean setMode) {
        for (Action action : (ArrayList<Action>) mAllActions) {
            action.setState(1);
        }
        if (mFolderAction != null) {
            int order = -1000;
            for (Action action : (ArrayList<Action>) mFolderAction.getActions()) {
                // remove returns true only when an equal candidate existed. The folder's own
                // object, not the candidate, gets state 0.
                if (mAllActions.remove(action)) {
                    action.setState(0);
                    action.setOrder(order);
                    mAllActions.remove(action);
                    // With setMode false, as when adding to a mixed folder, existing members stay
                    // out of the candidate list so they cannot be offered twice.
                    if (setMode) mAllActions.add(action);
                    order++;
                }
            }
        }
        // Runs whatever the flag is, so the shown list is always rebuilt.
        setMode(isNew ? 1 : 0);
    }

    /**
     * Runs on a background thread from saveDataAsync, with type always equal to mCategory.
     */
    protected void saveData(int type) {
        if (isSelectSetting) {
            mConf.setListSetting(Util.actionConvertToString(mShownActions));
        } else
            switch (type) {
                // Case 0 falls through: the hidden state of the apps is written first, then the
                // folder's children like the other folder categories.
                case 0:
                    mDB.updateStateAppHide(mShownActions);
                case 1:
                case 2:
                case 3:
                case 9:
                    // The folder's children become the current shown list, so its order and its
                    // content match the screen.
                    if (mFolderAction != null) {
                        mFolderAction.setActions(mShownActions);
                        mDB.updateActionChildFolder(mFolderAction);
                    }
                    break;
                // Taskbar: writes order and state for every candidate, hidden ones included, using
                // the orders set by reassignOrder.
                case 100:
                    mDB.updateOrderAndState(mAllActions);
                    break;
                default:
                    break;
            }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_action_editor);
        TaskbarApp.setupAd(this);
        mDB = TaskbarDb.getInstance(context);
        mConf = Config.get(context);
        // Reads all intent extras before loadData, because loadData and setMode branch on them.
        isSelectSetting = getIntent().getBooleanExtra("select_setting", false);
        mCategory = getIntent().getIntExtra("cat", 100);
        mFolderId = getIntent().getLongExtra("id", -1);
        isNew = getIntent().getBooleanExtra("cat_new", false);
        isHideAppInFolder = getIntent().getBooleanExtra("hide_app_in_folder", false);
        // In folder categories mFolderAction must be set before loadData, which reads its
        // children.
        if (mFolderId != -1) {
            mFolderAction = mDB.getFolderAction(mFolderId);
            if (mFolderAction != null) {
                getSupportActionBar().setLogo(Util.getFolderIcon(this, mFolderAction.getIcon_folder()));
            }
        }

        mListView = (TouchListView) findViewById(R.id.list_action);
        mListView.setEmptyView(findViewById(R.id.empty));
        mListView.setDragListener(this);
        mListView.setDropListener(this);
        // The adapter gets mShownActions itself, so later in-place edits need only a notify call.
        mAdapter = new ActionListConfigAdapter(this, mShownActions);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // Comes last because setMode and case 9 use mAdapter and the list view set up above.
        loadData(mCategory);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_editor, menu);
        // The SearchView is built only on Ice Cream Sandwich or newer. Any failure is swallowed
        // and leaves the item without an action view; older versions hide the item.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                mSearchMenuItem = menu.findItem(R.id.action_search);
                mSearchView = new SearchView(getSupportActionBar().getThemedContext());
                mSearchView.setQueryHint(getString(R.string.search));
                mSearchView.setOnQueryTextListener(this);
                mSearchMenuItem.setActionView(mSearchView);
                mSearchMenuItem
                        .setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                            // Collapsing the search clears the filter so the full list returns.
                            public boolean onMenuItemActionCollapse(MenuItem item) {
                                filter("");
                                return true;
                            }

                            @Override
                            public boolean onMenuItemActionExpand(MenuItem item) {
                                return true;
                            }
                        });
            } catch (Throwable t) {
                //ignore
            }
        } else {
            menu.findItem(R.id.action_search).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The "hide" item offers the category's add title in mode 0 and "reorder" in mode 1, so
        // pressing it flips the mode.
        switch (mCategory) {
            case 0:
                menu.findItem(R.id.hide).setTitle(mMode == 0 ? R.string.add_action_apps : R.string.reorder).setVisible(true);
                break;
            case 1:
                menu.findItem(R.id.hide).setTitle(mMode == 0 ? R.string.add_action_settings : R.string.reorder).setVisible(true);
                break;
            case 2:
                menu.findItem(R.id.hide).setTitle(mMode == 0 ? R.string.add_action_contact : R.string.reorder).setVisible(true);
                break;
            case 3:
                menu.findItem(R.id.hide).setTitle(mMode == 0 ? R.string.add_action_bookmark : R.string.reorder).setVisible(true);
                break;
            case 9:
                menu.findItem(R.id.hide).setVisible(false);
                // While a candidate list is open, the add submenu is hidden, so only one add can
                // run until apply merges it.
                boolean isShowSubMenu = !mIsAddMixItem;
                menu.findItem(R.id.add_shortcut).setVisible(isShowSubMenu);
                menu.findItem(R.id.add_settings).setVisible(isShowSubMenu);
                menu.findItem(R.id.add_contacts).setVisible(isShowSubMenu);
                menu.findItem(R.id.add_bookmarks).setVisible(isShowSubMenu);
                menu.findItem(R.id.add_apps).setVisible(isShowSubMenu);
                break;
            case 100:
                menu.findItem(R.id.hide).setTitle(mMode == 0 ? R.string.hide : R.string.reorder).setVisible(true);
                menu.findItem(R.id.add_shortcut).setVisible(true);
                break;
            default:
                break;
        }

        // Search is offered only in mode 1, when every candidate is listed.
        menu.findItem(R.id.action_search).setVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && mMode == 1);
        menu.findItem(R.id.add_new).setVisible(mCategory == 100);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.apply:
                apply();
                break;
            case R.id.add_new:
                if (mCategory == 100) {
                    Intent intent = new Intent(this, FolderActivity.class);
                    intent.putExtra("ie", false);
                    startActivityForResult(intent, 100);
                }
                break;
            // Flips between mode 0 and mode 1; setMode rebuilds the list and menu.
            case R.id.hide:
                if (mMode == 0) {
                    setMode(1);
                } else if (mMode == 1) {
                    setMode(0);
                }
                break;
            case R.id.add_shortcut:
                // Needs TaskbarApp.proOnly to return true, or PremiumActivity opens instead.
                // Request 102 adds to the taskbar and 103 adds to the folder; other categories do
                // nothing.
                if (!TaskbarApp.proOnly(this))
                    startActivity(new Intent(this, PremiumActivity.class));
                else if (mCategory == 100)
                    startActivityForResult(new Intent(this, ShortcutCreatorActivity.class), 102);
                else if (mCategory == 9)
                    startActivityForResult(new Intent(this, ShortcutCreatorActivity.class), 103);

                break;
            case R.id.add_bookmarks:
                // Each add_* item replaces the candidates with one source and switches the mixed
                // folder to candidate view.
                mAllActions = Util.getBookMark(context);
                refreshMixDataView();
                break;
            case R.id.add_contacts:
                mAllActions = getListContact(context);
                refreshMixDataView();
                break;
            case R.id.add_settings:
                mAllActions = ActionFactory.getListSetting(context);
                refreshMixDataView();
                break;
            case R.id.add_apps:
                mAllActions = mDB.getPrimaryApps(mFolderId);
                refreshMixDataView();
                break;
        }
        // Counted for every item id, including ones the switch does not handle.
        AdUtil.increasePoint(this, "com.rootuninstall.taskbarw8.KEY_AD");
        return true;
    }

    /**
     * Enters add mode for a mixed folder: it drops current members from the candidates, then shows
     * every remaining candidate in selection mode.
     */
    private void refreshMixDataView() {
        mIsAddMixItem = true;
        refineActionsInFolder(false);
        // Called after refineActionsInFolder, whose own setMode may pick mode 0, so the candidate
        // view is forced either way.
        filterActions(1);
        if (mAdapter != null) {
            mAdapter.setMode(1);
            notifyDataSetInvalidated();
        }
        invalidateOptionsMenu();
    }

    /**
     * Prepends each selected candidate that is not yet in the folder, walking from the end so the
     * selected ones keep their relative order. Shown [P(0), Q(1), R(0)] adds R, then P, giving [P,
     * R, existing…].
     */
    private void mergeMixResult() {
        mIsAddMixItem = false;
        if (mFolderAction != null) {
            ArrayList<Action> actions = mFolderAction.getActions();
            for (int i = mShownActions.size() - 1; i >= 0; i--) {
                Action a = (Action) mShownActions.get(i);
                if (a.getState() == 0 && !actions.contains(a)) {
                    actions.add(0, a);
                }
            }
            // The shown list becomes the folder's children, and a fresh adapter in mode 0 shows
            // the folder's contents again.
            synchronized (mShownActions) {
                mShownActions.clear();
                mShownActions.addAll(actions);
                mFolderAction.setActions(mShownActions);
                mAdapter = new ActionListConfigAdapter(ActionEditorActivity.this, mShownActions);
                mAdapter.setMode(mMode = 0);
                mListView.setAdapter(mAdapter);
            }
            // Written on the calling thread, unlike the background save used by apply.
            mDB.updateActionChildFolder(mFolderAction);
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to SearchView; filtering already happens as the
        // text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        filter(newText);
        return true;
    }

    /**
     * Filters through the adapter's filter, over the objects last given to setOriginalObjects.
     */
    protected void filter(String filter) {
        mAdapter.getFilter().filter(filter);
    }

    /**
     * Builds one ContactAction per contact, sorted by display name. A contact is kept only if its
     * id appears in the phone list or the email list from CallUtil.
     */
    public ArrayList getListContact(Context context) {
        ArrayList<Action> actions = new ArrayList<Action>();
        ArrayList<Long> listIdPhone = CallUtil.getAllPhones(context);
        ArrayList<Long> listIdEmail = CallUtil.getAllEmails(context);
        Cursor cur = null;
        boolean enter;
        try {
            String[] PROJECTION = new String[]{
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME};

            // Only contacts that have a phone number are queried at all.
            String SELECTION = ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1";

            String SORT_ORDER = ContactsContract.Contacts.DISPLAY_NAME + " asc";

            cur = context.getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI, PROJECTION, SELECTION, null,
                    SORT_ORDER);
            if (cur != null && cur.moveToFirst()) {
                do {
                    enter = false;
                    long id = cur.getLong(0);
                    String name = cur.getString(1);
                    if (listIdPhone.contains(id)) {
                        enter = true;
                    } else if (listIdEmail.contains(id)) {
                        enter = true;
                    }

                    if (enter) {
                        // Created as an anonymous subclass, then filled with the contact's name
                        // and id.
                        Action a = new ContactAction() {
                        };
                        ((ContactAction) a).setContact(name);
                        ((ContactAction) a).setIdContact(id);
                        actions.add(a);
                    }
                } while (cur.moveToNext());
            }
        } catch (Exception ex) {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return actions;
    }

    /**
     * In mode 0 a click opens a folder or shortcut dialog, or toggles a candidate while a mixed
     * folder is adding. In mode 1 it toggles inclusion.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (position != -1) {
            Action action = mAdapter.getItem(position);
            if (action != null) {
                if (mMode == 0) {// config mode --> start activity
                    // Id 99999 marks a folder. mFolderAction is replaced by the clicked folder, so
                    // dialog 3 and editFolder act on it.
                    if (action.getId() == 99999) {
                        mFolderAction = (FolderAction) action;
                        showDialog(3);
                    } else if (action.getId() == 100) {
                        mItemClickAction = action;
                        showDialog(4);
                    } else if (mCategory == 9) {
                        if (mIsAddMixItem)
                            selectAction(action);
                        else {
                            mItemClickAction = action;
                            showDialog(4);
                        }
                    }
                } else if (mMode == 1) // select mode
                {
                    // A PowerOffAction in the settings list is toggled only when a_2.b() returns
                    // true; otherwise a toast is shown.
                    if (!isSelectSetting || !(action instanceof PowerOffAction))
                        selectAction(action);
                    else if (a_2.b())
                        selectAction(action);
                    else
                        Toast.makeText(context, R.string.sure_root, Toast.LENGTH_LONG).show();
                }
                AdUtil.increasePoint(this, "com.rootuninstall.taskbarw8.KEY_AD");
            }
        }
    }

    /**
     * Flips state between 0 and 1. The first equal element in mAllActions gets the same state in
     * case it is a different object, so the next rebuild keeps the choice.
     */
    private void selectAction(Action action) {
        int state = action.getState() == 1 ? 0 : 1;
        for (Action a : (ArrayList<Action>) mAllActions) {
            if (a.equals(action)) {
                a.setState(state);
                break;
            }
        }
        action.setState(state);
        notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if (resultCode == RESULT_OK && data != null) {
                newFolder(data);
                AdUtil.increasePoint(this, "com.rootuninstall.taskbarw8.KEY_AD");
            }
        } else if (requestCode == 101) {//edit
            if (resultCode == RESULT_OK && data != null) {
                editFolder(data);
                AdUtil.increasePoint(this, "com.rootuninstall.taskbarw8.KEY_AD");
            }
        } else if (requestCode == 1000) {
            if (resultCode == RESULT_OK && data != null) {
                // Result from a nested app-folder editor. Apps now placed in that folder get state
                // 1, matched by their flattened strings, and setMode refilters with the mode
                // unchanged.
                if (data.getIntExtra("cat", -1) == 0) {
                    ArrayList<String> apps = data.getStringArrayListExtra("app_in_folder");
                    for (Action action : (ArrayList<Action>) mAllActions) {
                        if (apps.contains(action.flatten())) {
                            action.setState(1);
                        }
                    }
                    setMode(mMode);
                }
                AdUtil.increasePoint(this, "com.rootuninstall.taskbarw8.KEY_AD");
            }
        }else if (requestCode == 102){
            if (resultCode == RESULT_OK && data != null) {
                onNewShortcut(data);
                AdUtil.increasePoint(this, "com.rootuninstall.taskbarw8.KEY_AD");
            }
        }else if (requestCode == 103){
            if (resultCode == RESULT_OK && data != null) {
                onNewShortcutToFolder(data);
                AdUtil.increasePoint(this, "com.rootuninstall.taskbarw8.KEY_AD");
            }
        }
    }

    /**
     * Folder being edited when opened with an "id" extra; in taskbar mode it is the folder clicked
     * last.
     */
    FolderAction mFolderAction;
    /**
     * Target of the shortcut dialog (id 4), set just before showDialog.
     */
    Action mItemClickAction;

    /**
     * Inserts a folder built from FolderActivity's extras at the front of both lists. insertAction
     * must fill the database id, because the folder id is copied from it.
     */
    private void newFolder(Intent data) {
        FolderAction action = new FolderAction();
        action.setName(data.getStringExtra("name"));
        action.setStyle(data.getIntExtra("style", 0));
        action.setIcon_folder(data.getIntExtra("icon", 0));
        action.setOrder(-1);
        mDB.insertAction(action);
        action.setFolderId(action.getIdDb());
        mAllActions.add(0, action);
        mShownActions.add(0, action);
        notifyDataSetChanged();

        // Non-special styles (0 to 3 and 9) open a nested editor straight away in selection mode.
        // Its 1000 result then hides the chosen apps here.
        if (!isFolderSpecial(action.getStyle())) {
            Intent app = new Intent(context, ActionEditorActivity.class);
            app.putExtra("cat", action.getStyle());
            app.putExtra("id", action.getFolderId());
            app.putExtra("cat_new", true);
            app.putExtra("hide_app_in_folder", true);
            startActivityForResult(app, 1000);
        }
    }

    /**
     * Null-safe, so callers need not check that the adapter exists.
     */
    final void notifyDataSetChanged() {
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    private void notifyDataSetInvalidated() {
        if (mAdapter != null) mAdapter.notifyDataSetInvalidated();
    }

    /**
     * Stores the shortcut's name, icon and intent first, then inserts an action row pointing at
     * that shortcut id, placed first with order -1.
     */
    private void onNewShortcut(Intent data) {
        ShortcutAction action = new ShortcutAction();
        action.setOrder(-1);
        String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        Bitmap icon = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        action.setShortcutId(mDB.insertShortcut(name, icon, intent));
        mDB.insertAction(action);
        mAllActions.add(0, action);
        mShownActions.add(0, action);
        notifyDataSetChanged();
    }

    /**
     * The folder variant inserts no action row. The shortcut joins the folder as an included
     * child, and the background save (category 9) writes the shown list as the folder's children.
     */
    private void onNewShortcutToFolder(Intent data) {
        ShortcutAction action = new ShortcutAction();
        action.setOrder(-1);
        String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        Bitmap icon = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        action.setShortcutId(mDB.insertShortcut(name, icon, intent));
        action.setState(0);
        mAllActions.add(0, action);
        mShownActions.add(0, action);
        notifyDataSetChanged();
        saveDataAsync(mCategory);
    }

    /**
     * Copies the new name, style and icon from FolderActivity into the clicked folder and stores
     * them with updateExtraFolder.
     */
    private void editFolder(Intent data) {
        if (mFolderAction != null) {
            mFolderAction.setName(data.getStringExtra("name"));
            mFolderAction.setStyle(data.getIntExtra("style", 0));
            mFolderAction.setStyle(data.getIntExtra("style", 0));
            mFolderAction.setIcon_folder(data.getIntExtra("icon", 0));
            mDB.updateExtraFolder(mFolderAction);
            notifyDataSetChanged();
        }
    }

    /**
     * True for any style outside 0, 1, 2, 3 and 9; style 5 gives true and style 9 gives false.
     * Special folders get no nested editor.
     */
    public static boolean isFolderSpecial(int style) {
        return style != 3 && style != 2 && style != 0 && style != 1 && style != 9;
    }

    /**
     * In mode 0 this merges a pending mixed-folder selection, or saves and finishes. In mode 1 it
     * saves a mixed folder, sends a new entry through mode 0, or just returns to mode 0.
     */
    private void apply() {
        if (mMode == 0) {
            if (mCategory == 9 && mIsAddMixItem)
                mergeMixResult();
            else {
                // Orders must match the displayed positions before the save reads them.
                reassignOrder(mCategory);
                // The save runs in the background while onOKFinish finishes the activity at once.
                saveDataAsync(mCategory);
                if (isSelectSetting)
                    TaskbarService.restart(this);
                // Nested app-folder editors return their chosen apps, so the caller can hide them
                // from its own list.
                if (isHideAppInFolder) {
                    Intent intent = getIntent();
                    ArrayList<String> apps = new ArrayList<String>();
                    for (Action a : (ArrayList<Action>) mShownActions) {
                        apps.add(a.flatten());
                    }
                    intent.putStringArrayListExtra("app_in_folder", apps);
                    onOKFinish(intent);
                } else onOKFinish(null);
            }
        } else {
            if (mCategory == 9) {
                if (mIsAddMixItem) mergeMixResult();
                else {
                    saveDataAsync(mCategory);
                    onOKFinish(null);
                }
            } else if (isNew) {
                // Saved through mode 0, which also returns the folder's apps to the caller.
                setMode(0);
                // The second call sees mode 0 and takes the save-and-finish path.
                apply();
            } else setMode(0);
        }
    }

    /**
     * Shows the non-cancelable saving dialog (id 201) before saving off the UI thread. Dismissal
     * errors are swallowed because the activity may already be finished.
     */
    private void saveDataAsync(final int category) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... arg0) {
                saveData(category);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                try {
                    dismissDialog(201);
                } catch (Throwable t) {

                }
            }

            @Override
            protected void onPreExecute() {
                showDialog(201);
            }
        }.execute();
    }

    /**
     * Sets RESULT_OK, with the extras when given, then finishes and restarts the taskbar through
     * Util.
     */
    private void onOKFinish(Intent data) {
        if (data == null) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_OK, data);
        }
        finish();
        Util.rebootTaskbar(this);
    }

    /**
     * Numbers shown actions by position, then gives the following numbers to excluded candidates
     * in list order. Shown [A, B] with candidates [A, X, B, Y], where X and Y are excluded, gives
     * A=0, B=1, X=2, Y=3.
     */
    private void reassignOrder(int type) { // generate order for list actions
        int cursor = 0;
        for (Action action : (ArrayList<Action>) mShownActions)
            action.setOrder(cursor++);

        for (Action a : (ArrayList<Action>) mAllActions)
            if (a.getState() == 1) {//save order for hidden action
                a.setOrder(cursor++);
            }
        // Sort failures are printed and ignored, leaving the list in its current order.
        try {
            Collections.sort(mAllActions, new Action.AppSorter());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void drag(int from, int to) {
    }

    /**
     * Moves one shown item; out-of-range indexes are ignored. After removal the list is one
     * shorter, so a drop on the last index appends: size 5, from 1 to 4 puts the item at index 4.
     */
    @Override
    public void drop(int from, int to) {
        int size = mShownActions.size();
        if (from < 0 || to < 0 || to >= size || from >= size) return;
        if (from != to) {
            Action o = (Action) mShownActions.remove(from);
            if (from > to) {
                mShownActions.add(to, o);
            } else {
                if (to >= mShownActions.size())
                    mShownActions.add(o);
                else
                    mShownActions.add(to, o);
            }
            // Keeps the scroll position while the adapter refreshes. mAllActions picks up the new
            // order at the next reassignOrder.
            int firstVisiblePosition = mListView.getFirstVisiblePosition();
            mAdapter.setMode(mMode);
            mListView.setSelection(firstVisiblePosition);
            notifyDataSetChanged();
            AdUtil.increasePoint(this, "com.rootuninstall.taskbarw8.KEY_AD");
        }
    }

    @Override
    public void remove(int which) {
    }

    /**
     * Stores the mode, sets the title for the category or settings list, rebuilds the shown list,
     * and refreshes the adapter and menu.
     */
    public void setMode(int mode) {
        mMode = mode;
        if (isSelectSetting) {
            setTitle(R.string.edit_setting_items);
        } else {
            synchronized (mShownActions) {
                switch (mCategory) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 9:
                        if (mFolderAction != null)
                            setTitle(mFolderAction.getLabel(this));
                        break;
                    case 100:
                        setTitle(R.string.taskbar_actions);
                        break;
                    default:
                        break;
                }
            }
        }
        filterActions(mode);
        if (mAdapter != null) {
            mAdapter.setMode(mMode);
            notifyDataSetInvalidated();
        }
        invalidateOptionsMenu();
    }

    /**
     * reassignOrder must run before the clear, or the positions currently on screen would be lost.
     */
    private void filterActions(int mode) {
        reassignOrder(mCategory);
        synchronized (mShownActions) {
            // re-filter actions
            mShownActions.clear();
            notifyDataSetChanged();
            // Mode 1 lists every candidate; mode 0 lists only included ones, in mAllActions order
            // after the sort.
            if (mode == 1)
                mShownActions.addAll(mAllActions);
            else
                for (Action a : (ArrayList<Action>) mAllActions)
                    if (a.getState() == 0)
                        mShownActions.add(a);
            // Resets the adapter's filter base, so search works against the rebuilt list.
            mAdapter.setOriginalObjects(mShownActions);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3: {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        this);
                alertDialogBuilder
                        .setSingleChoiceItems(
                                getResources().getStringArray(
                                        R.array.edit_folder_entries), -1,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        switch (which) {
                                            // Edit contents: opens a nested editor for the
                                            // folder's style, or shows a warning for special
                                            // folders.
                                            case 0: {
                                                if (mFolderAction != null)
                                                    if (!isFolderSpecial(mFolderAction
                                                            .getStyle())) {
                                                        Intent i = new Intent(
                                                                context,
                                                                ActionEditorActivity.class);
                                                        i.putExtra("cat",
                                                                mFolderAction.getStyle());
                                                        i.putExtra("id",
                                                                mFolderAction.getFolderId());
                                                        i.putExtra("hide_app_in_folder", true);
                                                        startActivityForResult(
                                                                i, 1000);
                                                    } else
                                                        Toast.makeText(
                                                                context,
                                                                R.string.warning_edit_folder,
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                            }
                                            break;
                                            // Edit properties: FolderActivity starts with the
                                            // current icon, name and style, and request 101
                                            // applies its result.
                                            case 1: {
                                                if (mFolderAction != null) {
                                                    Intent editFolder = new Intent(
                                                            getApplicationContext(),
                                                            FolderActivity.class);
                                                    editFolder.putExtra("ie",
                                                            true);
                                                    editFolder
                                                            .putExtra(
                                                                    "icon",
                                                                    mFolderAction
                                                                            .getIcon_folder());
                                                    editFolder.putExtra(
                                                            "name",
                                                            mFolderAction
                                                                    .getName());
                                                    editFolder.putExtra(
                                                            "style",
                                                            mFolderAction
                                                                    .getStyle());
                                                    startActivityForResult(
                                                            editFolder, 101);
                                                }
                                            }
                                            break;
                                            // Deletes the folder from the database and from both
                                            // lists.
                                            case 2: {
                                                if (mFolderAction != null) {
                                                    // remove folder from DB
                                                    mDB.deleteFolder(mFolderAction);
                                                    mAllActions
                                                            .remove(mFolderAction);
                                                    mShownActions
                                                            .remove(mFolderAction);
                                                    notifyDataSetChanged();
                                                }
                                            }
                                            break;
                                            default:
                                                break;
                                        }
                                        dialog.dismiss();
                                    }
                                });
                return alertDialogBuilder.create();
            }
            case 4: {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        this);
                alertDialogBuilder
                        .setSingleChoiceItems(
                                getResources().getStringArray(
                                        R.array.edit_shortcut_entries), -1,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        switch (which) {
                                            case 0: {
                                                // In a mixed folder only the folder link is deleted
                                                // and the children list is refreshed; elsewhere the
                                                // action row itself is deleted.
                                                if (mCategory == 9) {
                                                    mDB.deleteActionChildFolder(mItemClickAction, mFolderAction.getFolderId());
                                                    mAllActions
                                                            .remove(mItemClickAction);
                                                    mShownActions
                                                            .remove(mItemClickAction);
                                                    mFolderAction.setActions(mShownActions);
                                                    notifyDataSetChanged();
                                                } else if (mItemClickAction != null) {
                                                    mDB.deleteAction(mItemClickAction);
                                                    mAllActions
                                                            .remove(mItemClickAction);
                                                    mShownActions
                                                            .remove(mItemClickAction);
                                                    notifyDataSetChanged();
                                                }
                                            }
                                            break;
                                        }
                                        dialog.dismiss();
                                    }
                                });
                return alertDialogBuilder.create();
            }
            // Non-cancelable progress dialogs: 200 for loading and 201 for saving.
            case 200: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setCancelable(false);
                dialog.setMessage(getString(R.string.loading));
                return dialog;
            }
            case 201: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setCancelable(false);
                dialog.setMessage(getString(R.string.saving));
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Forwards lifecycle events to the ad helper.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdUtil.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdUtil.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdUtil.resume();
    }
}
