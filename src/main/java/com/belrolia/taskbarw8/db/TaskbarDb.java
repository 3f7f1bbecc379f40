/*
 * Stores taskbar entries in a SQLite database with three tables: a primary table of top-level
 * actions, a folder table of child actions keyed by their folder's primary row id in PRIMARY_ID,
 * and a shortcut table of parcelled intents with a name and an icon. Each action is written as its
 * action id plus its flattened extra string, and is rebuilt on read through ActionFactory.create,
 * after which order, state and database ids are set on the new object. One instance is created
 * lazily by getInstance, and its constructor opens the writable database through DatabaseHelper,
 * so every method shares that one handle. Folder rows carry action id 99999 and app launch rows
 * 88888, and many lookups match rows by these ids or by the extra string rather than by _id.
 */
package com.belrolia.taskbarw8.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Parcel;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.model.Action;
import com.belrolia.taskbarw8.model.ActionFactory;
import com.belrolia.taskbarw8.model.FolderAction;
import com.belrolia.taskbarw8.model.action.AppLaunchAction;
import com.belrolia.taskbarw8.service.ControlService;
import com.belrolia.taskbarw8.ui.MissingAction;
import com.belrolia.taskbarw8.util.BitmapUtil;
import com.belrolia.taskbarw8.util.Config;

import java.util.ArrayList;

/**
 * Wraps the context first passed to getInstance, so getString, startService and the helper all
 * resolve through it.
 */
public class TaskbarDb extends ContextWrapper implements Persistent {

    /**
     * Creates and upgrades the schema; the tables themselves are built by the setup calls on
     * ACTIONS, FOLDER and SHORTCUT.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        public Context mContext;

        DatabaseHelper(Context context) {
            // Database file "taskbar.db" at schema version 3; raising this number makes
            // SQLiteOpenHelper call onUpgrade with the stored version as oldVersion.
            super(context, "taskbar.db", null, 3);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh install gets all three tables here, so none of the onUpgrade steps run for
            // it.
            ACTIONS.setup(db);
            FOLDER.setup(db);
            SHORTCUT.setup(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The Config flag is set only when upgrading from version 1; a version 2 database
            // leaves it unchanged.
            if (oldVersion == 1)
                Config.get(mContext).setBeforeVer2(true);
            // the shortcut table was added in version 3
            if (oldVersion <= 2) {
                // Because the test is <= 2, a version 1 database both sets the flag above and gets
                // the shortcut table here.
                SHORTCUT.setup(db);
            }
        }
    }

    /**
     * Shared instance; once set, it keeps the context from the first getInstance call.
     */
    private static TaskbarDb INSTANCE;
    private DatabaseHelper mHelper;
    private SQLiteDatabase mDb;
    /**
     * Assigned by getInstance after construction; used for resources and for the MissingAction
     * intent.
     */
    public Context context;

    private TaskbarDb(Context context) {
        super(context);
        // The database is opened during construction, so every method can use mDb without a null
        // check.
        open();
    }

    public static TaskbarDb getInstance(Context context) {
        // Only the first call builds the instance; later calls ignore their context argument and
        // return the existing object.
        if (INSTANCE == null) {
            synchronized (TaskbarDb.class) {
                INSTANCE = new TaskbarDb(context);
                INSTANCE.context = context;
            }
        }
        return INSTANCE;
    }

    // Drops the oldest entry once the folder holds more items than the configured limit.
    private void checkNumberAndDeleteActionInFolder(long folderID, int special) {
        // The limit comes from an integer resource; the count below must exceed it before a row is
        // removed.
        int maxClone = context.getResources().getInteger(R.integer.default_item_recent);
        String whereClause = "PRIMARY_ID= " + folderID;
        Cursor c = mDb.query("folderTbl", null, whereClause, null, null, null, null);
        // Exceeding means strictly more: with a limit of 10, a folder holding 11 rows loses one
        // row. Only one row goes per call, so each insert that passes the limit trims the folder
        // back by one.
        if (c != null && c.getCount() > maxClone) {
            deleteActionOldInFolder(folderID);
        }
        tryClose(c);
    }

    private void deleteActionOldInFolder(long idFolder) {
        // getIdActionOLd returns -1 when the folder has no rows, and in that case nothing is
        // deleted.
        long idActionOld = getIdActionOLd(idFolder);
        if (idActionOld != -1) {
            String whereClause = "_id= " + idActionOld;
            mDb.delete("folderTbl", whereClause, null);
        }
    }

    /**
     * Fills each FolderAction in the list with its children, looked up by folder id; this relies
     * on populateAction having set folderId to the row's _id. Other actions are left as they are.
     */
    private void fetchFolderActionChild(ArrayList actions) {
        ArrayList<Action> list = (ArrayList<Action>) actions;
        for (Action action : list) {
            if (action instanceof FolderAction) {
                FolderAction folder = (FolderAction) action;
                folder.setActions(fetchFolderActionChild(folder
                        .getFolderId()));
            }
        }
    }

    private long getIdActionOLd(long idFolder) {
        String[] columns = {"_id"};
        String whereClause = "PRIMARY_ID= " + idFolder;
        // Ascending _id puts the smallest row id first, and that row is treated as the oldest
        // entry.
        String orderBy = "_id asc ";
        Cursor c = mDb.query("folderTbl", columns, whereClause, null,
                null, null, orderBy);
        long idAction = -1;

        if (c != null && c.moveToFirst()) {
            idAction = c.getLong(0);
        }

        tryClose(c);
        return idAction;
    }

    /**
     * Returns the primary row ids of folders whose style equals special; each folder's extra must
     * be parsed to read its style.
     */
    private ArrayList getIdFolder(int special) {
        ArrayList<Long> listID = new ArrayList<>();
        String[] columns = {"_id", "extra"};

        // 99999 is the action id of folders
        String whereArgs = "action_id= 99999";
        Cursor cursor = mDb.query("PrimaryTbl", columns,
                whereArgs, null, null, null, null);

        while (cursor != null && cursor.moveToNext()) {
            long id = cursor.getLong(0);
            Action action = ActionFactory.create(99999,
                    cursor.getString(1));
            if (action instanceof FolderAction) {
                FolderAction folderAction = (FolderAction) action;
                if (folderAction.getStyle() == special) {
                    listID.add(id);
                }
            }
        }

        tryClose(cursor);
        return listID;
    }

    private void insertActionChildFolder(FolderAction folderAction) {

        // One ContentValues is reused for every child: PRIMARY_ID stays set while each put
        // overwrites the previous child's values, so each insert writes one row for the current
        // child. action_state is not written here.
        ContentValues values = new ContentValues();
        values.put("PRIMARY_ID", folderAction.getFolderId());
        ArrayList<Action> actions = (ArrayList<Action>) folderAction.getActions();

        for (Action action : actions) {
            values.put("action_id", action.getId());
            values.put("extra", action.flatten());
            values.put("action_order", action.getOrder());
            mDb.insert("folderTbl", null, values);
        }
    }

    private void open() {
        // The helper is built with this wrapper as its context.
        mHelper = new DatabaseHelper(this);
        mDb = mHelper.getWritableDatabase();
    }

    /**
     * Reads by column index, so the cursor must follow ACTIONS.COLUMNS as _id, action_id, extra,
     * order, state; reordering those columns would misread every row.
     */
    private Action populateAction(Cursor c) {
        int id = c.getInt(0);
        int actionId = c.getInt(1);
        String extra = c.getString(2);
        int order = c.getInt(3);
        int state = c.getInt(4);

        Action action = ActionFactory.create(actionId, extra);
        if (action != null) {
            action.setId(actionId);
            action.setOrder(order);
            action.setState(state);
            // The row _id becomes idDb, which updateOrderAndStateAction and deleteAction use as
            // their key.
            action.setIdDb(id);
            if (action instanceof FolderAction) {
                FolderAction folderAction = (FolderAction) action;
                // For folders the same _id also serves as folderId, the value that folderTbl rows
                // store in PRIMARY_ID.
                folderAction.setFolderId(id);
                action = folderAction;
            }
        }
        return action;
    }

    /**
     * Reads indexes 2 to 5 of FOLDER.COLUMNS; the first two columns are skipped and idDb is not
     * set, so children loaded here carry no row id.
     */
    private Action populateActionChildFolder(Cursor c) {
        int actionId = c.getInt(2);
        String extra = c.getString(3);
        int order = c.getInt(4);
        int state = c.getInt(5);

        Action action = ActionFactory.create(actionId, extra);
        if (action != null) {
            action.setId(actionId);
            action.setOrder(order);
            action.setState(state);
        }
        return action;
    }

    /**
     * Sets state 1 only when listRemove contains the action under Action's equals; all other apps
     * keep the state chosen by the factory.
     */
    private Action populateApps(Cursor c, ArrayList listRemove) {
        int actionId = c.getInt(1);
        String extra = c.getString(2);
        int order = c.getInt(3);

        Action action = ActionFactory.create(actionId, extra);
        if (action != null) {
            action.setId(actionId);
            action.setOrder(order);
            if (listRemove != null && listRemove.contains(action)) {
                action.setState(1);
            }
        }
        return action;
    }

    /**
     * Accepts null and skips cursors that are already closed, so callers can call it
     * unconditionally in finally blocks.
     */
    private static void tryClose(Cursor c) {
        if (c != null) {
            synchronized (c) {
                if (!c.isClosed()) {
                    c.close();
                }
            }
        }
    }

    /**
     * Matches on idDb, so the action must come from populateAction or insertAction, which are the
     * places that set it.
     */
    private void updateOrderAndStateAction(Action a) {
        ContentValues values = new ContentValues();
        String idAction = String.valueOf(a.getIdDb());
        String whereArgs = "_id=?";
        String[] whereValues = {idAction};

        values.put("action_order", a.getOrder());
        values.put("action_state", a.getState());
        mDb.update("PrimaryTbl", values, whereArgs,
                whereValues);
    }

    /**
     * Matches on getExtra rather than flatten, and every primary row with that extra is updated.
     */
    private void updateOrderAndStateActionByExtra(Action a) {
        ContentValues values = new ContentValues();
        String extra = String.valueOf(a.getExtra());
        String whereArgs = "extra =? ";
        String[] whereValues = {extra};

        values.put("action_order", a.getOrder());
        values.put("action_state", a.getState());
        mDb.update("PrimaryTbl", values, whereArgs,
                whereValues);
    }

    /**
     * The flattened action is passed as a LIKE pattern, so the match follows LIKE rules, where %
     * and _ in the string act as wildcards.
     */
    public boolean actionExistInFolder(Action action, long idFolder) {
        String whereClause = "PRIMARY_ID= " + idFolder + " AND "
                + "extra like ?";
        String[] whereValues = {action.flatten()};
        Cursor c = mDb.query("folderTbl", null, whereClause, whereValues, null,
                null, null);
        boolean result = false;
        if (c != null)
            result = c.getCount() > 0;

        tryClose(c);
        return result;
    }

    /**
     * Removes only the primary row; a folder's children stay in folderTbl unless
     * deleteActionChildFolder also runs, as it does in deleteFolder.
     */
    public void deleteAction(Action action) {
        String whereArgs = "_id=?";
        String[] whereValues = {String.valueOf(action.getIdDb())};
        mDb.delete("PrimaryTbl", whereArgs, whereValues);
    }

    public void deleteActionChildFolder(long idFolder) {
        String whereArgs = "PRIMARY_ID=?";
        String[] whereValues = {String.valueOf(idFolder)};
        mDb.delete("folderTbl", whereArgs, whereValues);
    }

    /**
     * Removes only the children of this folder whose extra equals the flattened action exactly.
     */
    public void deleteActionChildFolder(Action action, long idFolder) {
        String whereArgs = "PRIMARY_ID=? AND extra=?";
        String[] whereValues = {String.valueOf(idFolder), String.valueOf(action.flatten())};
        mDb.delete("folderTbl", whereArgs, whereValues);
    }

    /**
     * Folder rows must be parsed to get a FolderAction; each parsed folder is then removed
     * together with its children through deleteFolder.
     */
    public void deleteAllFolderAction() {
        String[] columns = {"_id", "action_id", "extra"};

        String whereArgs = "action_id =?";
        String[] whereValues = {String.valueOf(99999)};
        Cursor c = mDb.query("PrimaryTbl", columns, whereArgs,
                whereValues, null, null, null);
        ArrayList<Long> listID = new ArrayList<>();

        if (c != null && c.moveToFirst()) {
            do {
                int id = c.getInt(0);
                int actionID = c.getInt(1);
                String extra = c.getString(2);
                Action action = ActionFactory.create(actionID, extra);
                if (action instanceof FolderAction) {
                    FolderAction folderAction = (FolderAction) action;
                    folderAction.setFolderId(id);
                    folderAction.setIdDb(id);
                    deleteFolder(folderAction);
                }

            } while (c.moveToNext());

        }

        tryClose(c);

    }

    /**
     * Clears every primary row but leaves folderTbl and ShortcutTbl untouched.
     */
    public void deleteAllPrimaryAction() {
        mDb.delete("PrimaryTbl", null, null);
    }

    public void deleteFolder(FolderAction folder) {
        deleteAction(folder);
        deleteActionChildFolder(folder.getFolderId());
    }

    // Extras of package actions start with "<package>@"
    public boolean deletePackageActions(String packageName) {
        // For the package "org.demo.app" the pattern is "org.demo.app@%". The boolean return
        // counts only primary-table deletions, not folder ones.
        String[] whereValues = {packageName + "@%"};
        int count = mDb.delete("PrimaryTbl", "extra like ?", whereValues);

        mDb.delete("folderTbl", "extra like ?", whereValues);
        return count > 0;
    }

    public void deleteShortcut(long id) {
        String whereArgs = "_id=?";
        String[] whereValues = {String.valueOf(id)};
        mDb.delete("ShortcutTbl", whereArgs, whereValues);
    }

    /**
     * Loads a folder's children in stored row order; each element comes from
     * populateActionChildFolder.
     */
    public ArrayList fetchFolderActionChild(long idFolder) {
        String[] columns = FOLDER.COLUMNS;
        ArrayList actions = new ArrayList();

        String whereArgs = "PRIMARY_ID=?";
        String[] whereValues = {String.valueOf(idFolder)};
        Cursor c = mDb.query("folderTbl", columns, whereArgs,
                whereValues, null, null, null);

        if (c != null && c.moveToFirst()) {
            do {
                actions.add(populateActionChildFolder(c));
            } while (c.moveToNext());
        }

        tryClose(c);
        return actions;
    }

    /**
     * Collects the package names of the folder's app launch children; rows whose extra does not
     * parse to an AppLaunchAction are skipped.
     */
    public ArrayList fetchStringChildFolder(long idFolder) {
        String[] columns = new String[]{"action_id", "extra"};
        ArrayList<String> lst = new ArrayList<>();

        // 88888 is the action id of app launch actions
        String whereArgs = "PRIMARY_ID=? AND action_id =?";
        String[] whereValues = {String.valueOf(idFolder),
                String.valueOf(88888)};

        Cursor c = mDb.query("folderTbl", columns, whereArgs,
                whereValues, null, null, null);

        if (c != null && c.moveToFirst()) {
            do {

                int actionID = c.getInt(0);
                String extra = c.getString(1);

                Action action = ActionFactory.create(actionID, extra);
                if (action instanceof AppLaunchAction) {
                    AppLaunchAction app = (AppLaunchAction) action;
                    lst.add(app.getPkg());
                }
            } while (c.moveToNext());
        }

        tryClose(c);
        return lst;
    }

    public ArrayList getActionChildFolder(long idFolder) {
        ArrayList<Action> actions = new ArrayList<>();
        String[] columns = FOLDER.COLUMNS;

        String whereArgs = "PRIMARY_ID=?";
        String[] whereValues = {String.valueOf(idFolder)};
        Cursor c = mDb.query("folderTbl", columns, whereArgs,
                whereValues, null, null, null);

        if (c != null && c.moveToFirst()) {
            do {
                Action action = populateActionChildFolder(c);
                actions.add(action);
            } while (c.moveToNext());
        }

        tryClose(c);
        return actions;
    }

    /**
     * Returns null when no row has this id or when the row is not a folder. Otherwise it sets
     * folderId, order and children, but not idDb or state.
     */
    public FolderAction getFolderAction(long id) {
        String[] columns = ACTIONS.COLUMNS;
        FolderAction folderAction = null;
        String whereArgs = "_id=?";
        String[] whereValues = {String.valueOf(id)};
        Cursor c = mDb.query("PrimaryTbl", columns, whereArgs,
                whereValues, null, null, null);

        if (c != null && c.moveToFirst()) {
            do {
                int actionId = c.getInt(1);
                String extra = c.getString(2);
                int order = c.getInt(3);

                Action action = ActionFactory.create(actionId, extra);
                if (action instanceof FolderAction) {
                    folderAction = (FolderAction) action;
                    folderAction.setFolderId(id);
                    folderAction.setOrder(order);
                    folderAction.setActions(getActionChildFolder(id));
                    break;
                }
            } while (c.moveToNext());
        }

        tryClose(c);
        return folderAction;
    }

    /**
     * Returns only visible folders (state 0) whose style equals special; their children are not
     * loaded.
     */
    public ArrayList getListFolderAction(int special) {
        String[] columns = {"_id", "action_id", "extra"};

        String whereArgs = "action_id =? AND action_state =?";

        String[] whereValues = {String.valueOf(99999),
                String.valueOf(0)};

        Cursor c = mDb.query("PrimaryTbl", columns, whereArgs,
                whereValues, null, null, null);
        ArrayList<FolderAction> actions = new ArrayList<>();

        if (c != null && c.moveToFirst()) {
            do {
                int id = c.getInt(0);
                int actionID = c.getInt(1);
                String extra = c.getString(2);
                Action action = ActionFactory.create(actionID, extra);
                if (action instanceof FolderAction) {
                    FolderAction folderAction = (FolderAction) action;
                    folderAction.setFolderId(id);
                    if (folderAction.getStyle() == special) {
                        actions.add(folderAction);
                    }
                }

            } while (c.moveToNext());

        }
        tryClose(c);
        return actions;
    }

    /**
     * Returns the order of the first row whose extra matches the flattened action. If there is no
     * match it returns 0, which looks the same as a stored order of 0.
     */
    public int getOrderActionInAll(Action a) {
        String extra = String.valueOf(a.flatten());
        String whereArgs = "extra=?";
        String[] whereValues = {extra};
        String[] columns = {"action_order"};
        Cursor c = mDb.query("PrimaryTbl", columns, whereArgs,
                whereValues, null, null, null);

        int order = 0;
        if (c != null && c.moveToFirst())
            order = c.getInt(0);

        tryClose(c);
        return order;
    }

    /**
     * Returns every primary row in ascending order and then fills in folder children.
     */
    public ArrayList getPrimaryActions() {
        String[] columns = ACTIONS.COLUMNS;
        Cursor c = mDb.query("PrimaryTbl", columns, null, null,
                null, null, "action_order asc ");
        ArrayList actions = new ArrayList();

        if (c != null && c.moveToFirst()) {
            do {
                actions.add(populateAction(c));
            } while (c.moveToNext());
        }

        tryClose(c);
        fetchFolderActionChild(actions);
        return actions;
    }

    /**
     * Returns only rows with state 0. Any Throwable during the query or child loading is
     * swallowed, so the result may be partial or empty.
     */
    public ArrayList getPrimaryActionsShow() {
        String[] columns = ACTIONS.COLUMNS;
        String whereArgs = "action_state=?";
        String[] whereValues = {String.valueOf(0)};
        ArrayList actions = new ArrayList();
        try {
            Cursor c = mDb.query("PrimaryTbl", columns, whereArgs,
                    whereValues, null, null, "action_order asc ");

            if (c != null && c.moveToFirst()) {
                do {
                    Action action = populateAction(c);
                    actions.add(action);
                } while (c.moveToNext());
            }

            tryClose(c);
            fetchFolderActionChild(actions);
        } catch (Throwable e) {
        }
        return actions;

    }

    // Apps already inside the given folder are marked with state 1.
    public ArrayList getPrimaryApps(long idFolder) {
        String[] columns = ACTIONS.COLUMNS;
        String whereArgs = "action_id=?";
        String[] whereValues = {String.valueOf(88888)};
        Cursor c = mDb.query("PrimaryTbl", columns, whereArgs,
                whereValues, null, null, null);

        ArrayList list = fetchFolderActionChild(idFolder);
        ArrayList<Action> actions = new ArrayList<>();
        if (c != null && c.moveToFirst()) {
            do {
                Action action = populateApps(c, list);
                actions.add(action);
            } while (c.moveToNext());
        }

        tryClose(c);
        return actions;

    }

    /**
     * Returns null when there is no row; otherwise the stored blob is decoded through
     * BitmapUtil.fromByte.
     */
    public Bitmap getShortcutIcon(long id) {
        String[] columns = {"icon"};

        String whereArgs = "_id=?";
        String[] whereValues = {String.valueOf(id)};
        Cursor c = null;
        try {
            c = mDb.query("ShortcutTbl", columns, whereArgs,
                    whereValues, null, null, null);
            if (c == null) {
                return null;
            }
            if (!c.moveToFirst()) {
                return null;
            }

            return BitmapUtil.fromByte(c.getBlob(0));
        } finally {
            tryClose(c);
        }
    }

    /**
     * Returns null for an unknown id, and the cursor is closed in the finally block on every path.
     */
    public Intent getShortcutIntent(long id) {
        String[] columns = {"version", "data"};

        String whereArgs = "_id=?";
        String[] whereValues = {String.valueOf(id)};
        Cursor c = null;
        try {
            c = mDb.query("ShortcutTbl", columns, whereArgs,
                    whereValues, null, null, null);
            if (c == null) {
                return null;
            }
            if (!c.moveToFirst()) {
                return null;
            }

            // parcelled intents are only readable on the SDK that wrote them
            if (c.getInt(0) != Build.VERSION.SDK_INT) {
                // Thrown inside the try, so the cursor is still closed; the message is the
                // localized error_old_version_shortcut string.
                throw new IllegalArgumentException(
                        getString(R.string.error_old_version_shortcut));
            }
            byte[] data = c.getBlob(1);
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            // If the intent cannot be read, ControlService is asked to remove this shortcut id and
            // an intent for MissingAction is returned instead.
            try {
                Intent intent = new Intent();
                intent.readFromParcel(parcel);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                return intent;
            } catch (Exception e) {
                Intent removeShortcut = new Intent(this, ControlService.class);
                removeShortcut.setAction("action.com.belrolia.taskbarw8.ACTION_REMOVE_SHORTCUT");
                removeShortcut.putExtra("id", id);
                startService(removeShortcut);

                Intent intent = new Intent(context, MissingAction.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                return intent;
            }
        } finally {
            tryClose(c);
        }
    }

    public String getShortcutName(long id) {
        String[] columns = {"name"};

        String whereArgs = "_id=?";
        String[] whereValues = {String.valueOf(id)};
        Cursor c = null;
        try {
            c = mDb.query("ShortcutTbl", columns, whereArgs,
                    whereValues, null, null, null);
            if (c == null) {
                return null;
            }
            if (!c.moveToFirst()) {
                return null;
            }

            return c.getString(0);
        } finally {
            tryClose(c);
        }
    }

    /**
     * Checks only the primary table, using the same "<package>@" prefix pattern as
     * deletePackageActions.
     */
    public boolean hasPackageAction(String packageName) {
        String whereClause = "extra like ?";
        String[] whereValues = {packageName + "@%"};

        Cursor c = mDb.query("PrimaryTbl", null, whereClause, whereValues,
                null, null, null);
        boolean result = false;
        if (c != null)
            result = c.getCount() > 0;

        tryClose(c);
        return result;
    }

    /**
     * Shifts every primary row's order up by one while keeping their relative order: orders 0, 1,
     * 2 become 1, 2, 3, leaving order 0 free.
     */
    public void increaseOrderByOne() {
        String str = "update PrimaryTbl set action_order = action_order + 1";
        mDb.execSQL(str);
    }

    /**
     * SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value becomes the
     * action's idDb.
     */
    public void insertAction(Action a) {

        ContentValues values = new ContentValues();
        values.put("action_id", a.getId());
        values.put("extra", a.flatten());
        values.put("action_order", a.getOrder());
        values.put("action_state", a.getState());

        long id = mDb.insert("PrimaryTbl", null, values);
        a.setIdDb(id);

    }

    /**
     * Children inserted here get order -1; the new folderTbl row id is written back as idDb.
     */
    public void insertActionToFolder(Action action, long idFolder) {
        ContentValues values = new ContentValues();
        values.put("PRIMARY_ID", idFolder);
        values.put("action_id", action.getId());
        values.put("extra", action.flatten());
        values.put("action_order", -1);
        values.put("action_state", action.getState());

        long id = mDb.insert("folderTbl", null, values);
        action.setIdDb(id);

    }

    /**
     * For each folder of style special, inserts the action if it is not already there and then
     * trims the folder to its limit. idDb ends as the id of the last row inserted.
     */
    public void insertActionToFolderSpecial(Action a, int special) {
        ArrayList<Long> listID = getIdFolder(special);
        for (Long idFolder : listID) {
            if (!actionExistInFolder(a, idFolder)) {
                ContentValues values = new ContentValues();
                values.put("PRIMARY_ID", idFolder);
                values.put("action_id", a.getId());
                values.put("extra", a.flatten());
                values.put("action_order", -1);
                values.put("action_state", a.getState());
                long id = mDb.insert("folderTbl", null, values);

                a.setIdDb(id);
            }
            checkNumberAndDeleteActionInFolder(idFolder, special);

        }

    }

    /**
     * Children are stored under the folder's new row id, which insertAction sets as idDb.
     */
    public void insertAllPrimaryAction(ArrayList actions) {
        // The list is assumed to hold only Action objects; any other element fails with a
        // ClassCastException in the loop.
        ArrayList<Action> arrayListActions = actions;

        for (Action ac : arrayListActions) {
            insertAction(ac);
            if (ac instanceof FolderAction) {
                FolderAction folderAcion = (FolderAction) ac;
                folderAcion.setFolderId(folderAcion.getIdDb());
                insertActionChildFolder(folderAcion);
            }
        }
    }

    /**
     * The SDK version is stored next to the marshalled intent so that getShortcutIntent can refuse
     * bytes written under a different SDK.
     */
    public long insertShortcut(String name, Bitmap icon, Intent intent) {
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("icon", BitmapUtil.toByte(icon));
        values.put("data", p.marshall());
        values.put("version", Build.VERSION.SDK_INT);
        return mDb.insert("ShortcutTbl", null, values);
    }

    /**
     * True as soon as at least one folder row exists in the primary table.
     */
    public boolean overLimitFolderFree() {
        String whereArgs = "action_id= 99999";
        Cursor c = mDb.query("PrimaryTbl", null, whereArgs,
                null, null, null, null);
        boolean result = c != null && c.getCount() >= 1;
        tryClose(c);
        return result;
    }

    /**
     * True when folderTbl holds at least one row under PRIMARY_ID -10.
     */
    public boolean overLimitPinFree() {
        String whereClause = "PRIMARY_ID= -10";
        Cursor c = mDb.query("folderTbl", null, whereClause, null, null,
                null, null);

        boolean result = c != null && c.getCount() >= 1;
        tryClose(c);
        return result;
    }

    /**
     * Replaces the folder's children: it deletes them all, then reinserts the list currently held
     * by the object.
     */
    public void updateActionChildFolder(FolderAction folderAction) {
        deleteActionChildFolder(folderAction.getFolderId());
        insertActionChildFolder(folderAction);
    }

    /**
     * Uses folderId as the primary _id, so only the folder's own row gets the new extra.
     */
    public void updateExtraFolder(FolderAction folder) {
        ContentValues values = new ContentValues();
        values.put("extra", folder.flatten());

        String whereArgs = "_id=?";
        String[] whereValues = {String.valueOf(folder.getFolderId())};
        mDb.update("PrimaryTbl", values, whereArgs,
                whereValues);

    }

    /**
     * Each action needs a valid idDb, because updates are made by row id.
     */
    public void updateOrderAndState(ArrayList actions) {
        for (Action a : (ArrayList<Action>) actions) {
            updateOrderAndStateAction(a);
        }
    }

    /**
     * Each action is matched by its extra, so it needs no row id.
     */
    public void updateOrderAndStateByExtra(ArrayList actions) {
        for (Action a : (ArrayList<Action>) actions) {
            updateOrderAndStateActionByExtra(a);
        }
    }

    /**
     * Matches on the flattened action, so every primary row with that extra gets the new state.
     */
    public void updateStateAction(Action a, int state) {
        ContentValues values = new ContentValues();
        String extra = String.valueOf(a.flatten());
        String whereArgs = "extra=?";
        String[] whereValues = {extra};

        values.put("action_state", state);
        mDb.update("PrimaryTbl", values, whereArgs,
                whereValues);
    }

    /**
     * Sets state 1 on each action in the list, matched by its flattened extra.
     */
    public void updateStateAppHide(ArrayList actions) {
        for (Action a : (ArrayList<Action>) actions) {
            updateStateAction(a, 1);
        }
    }
}
