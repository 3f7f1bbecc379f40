/*
 * Opens a separate SQLite backup database by name and reads taskbar actions, folders and
 * preference values from it. The factory builds the wrapper, which opens the database writable at
 * once, and then stores the caller's context for the pro check and the preference writes. Primary
 * actions and folder rows come from PrimaryTbl, folder children from folderTbl keyed by the
 * folder's row id, and preferences from a PREFERENCE table whose rows are written back through
 * PrefUtils by type code. Each query closes its own cursor; close releases the database.
 */
package com.belrolia.taskbarw8.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivavan.util.PrefUtils;
import com.belrolia.taskbarw8.TaskbarApp;
import com.belrolia.taskbarw8.model.Action;
import com.belrolia.taskbarw8.model.ActionFactory;
import com.belrolia.taskbarw8.model.FolderAction;

import java.util.ArrayList;

public class TaskbarBackupDb extends ContextWrapper {
	private DatabaseHelperBackup mHelperBackUp;
	private SQLiteDatabase mDb;
	/**
	 * Null while the constructor opens the database; the factory assigns it just afterwards.
	 */
	public Context context;

	public static class DatabaseHelperBackup extends SQLiteOpenHelper {
		public DatabaseHelperBackup(Context context, String nameDb) {
			// Schema version 4. A file with a lower version goes through onUpgrade; a new file
			// goes through the empty onCreate and gets no tables.
			super(context, nameDb, null, 4);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Creates only the PREFERENCE table; the queries below read PrimaryTbl and folderTbl
			// without creating them.
			String TABLE_PREFERENCE = "CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY AUTOINCREMENT"
					+ ", %s TEXT, %s INTEGER, %s TEXT )";
			db.execSQL(String.format(TABLE_PREFERENCE, "PREFERENCE", "_id",
					"KEY", "TYPE", "VALUE"));
		}

	}

	private TaskbarBackupDb(Context context, String nameBackup) {
		super(context);
		openBackup(nameBackup);
	}

	public static TaskbarBackupDb getTaskbarBackupDb(Context context, String nameBackup) {
		TaskbarBackupDb b = new TaskbarBackupDb(context, nameBackup);
		b.context = context;
		return b;
	}

	private void openBackup(String nameDb) {
		mHelperBackUp = new DatabaseHelperBackup(this, nameDb);
		// Opening writable runs onCreate or onUpgrade as needed, and it throws if the file cannot
		// be opened.
		mDb = mHelperBackUp.getWritableDatabase();
	}

	public void close() {
		if (mDb != null) {
			mDb.close();
		}
	}

	public ArrayList getPrimaryActions() {
		ArrayList availableAction = new ArrayList();

		// Rows come back in ascending action_order. A row the factory cannot build adds a null
		// entry.
		Cursor cursor = mDb.query("PrimaryTbl", Persistent.ACTIONS.COLUMNS, null, null, null, null, "action_order asc ");

		if (cursor != null && cursor.moveToFirst()) {
			do {
				availableAction.add(populateAction(cursor));
			} while (cursor.moveToNext());
		}
		tryClose(cursor);
		return availableAction;
	}

	public ArrayList getListFolderAction() {
        String table = "PrimaryTbl";
        String whereClause = "action_id =?";
        // Only rows whose action_id is 99999 are read, and of those only the ones the factory
        // returns as FolderAction are kept.
        String[] actionIdArgs = { String.valueOf(99999) };
        String[] columnsArray = { Persistent.ACTIONS.COLUMNS[0], Persistent.ACTIONS.COLUMNS[1], Persistent.ACTIONS.COLUMNS[2], Persistent.ACTIONS.COLUMNS[3],
				Persistent.ACTIONS.COLUMNS[4] };
        Cursor cursor = mDb.query(table, columnsArray, whereClause, actionIdArgs, null, null, null);

        ArrayList l = new ArrayList();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int primaryid = cursor.getInt(0);
                int action_id = cursor.getInt(1);
                String extra = cursor.getString(2);
                int order = cursor.getInt(3);
                int state = cursor.getInt(4);
                Action created = ActionFactory.create(action_id, extra);
                if (created instanceof FolderAction) {
                    FolderAction act = (FolderAction) created;
                    // The folder id is the PrimaryTbl row id, the same value that links its
                    // children in folderTbl.
                    act.setFolderId(primaryid);
                    act.setOrder(order);
                    act.setState(state);

                    act.setActions(getActionChildFolder(primaryid));
                    // without pro, only the first folder is restored
                    if (!TaskbarApp.proOnly(context)) {
                        // With no ORDER BY in the query, the kept folder is the first matching row
                        // in the database's return order.
                        if (l.size() < 1) {
                            l.add(act);
                        }
                    } else {
                        l.add(act);
                    }
                }

            } while (cursor.moveToNext());
        }

        tryClose(cursor);
        return l;
    }

	/**
	 * Matches folderTbl rows whose PRIMARY_ID equals the given PrimaryTbl row id. No ordering is
	 * applied, so children keep their stored order values but arrive unsorted.
	 */
	public ArrayList getActionChildFolder(long primaryId) {

		String table = "folderTbl";
		String whereClause = Persistent.FOLDER.COLUMNS[1] + "=?";
		String[] idArgs = { String.valueOf(primaryId) };

		Cursor cursor = mDb.query(table, Persistent.FOLDER.COLUMNS, whereClause, idArgs, null, null, null);
		ArrayList l = new ArrayList();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				l.add(populateActionChildFolder(cursor));
			} while (cursor.moveToNext());
		}

		tryClose(cursor);
		return l;
	}

    private Action populateActionChildFolder(Cursor c) {
        int action_id = c.getInt(2); // action id
        String extra = c.getString(3); // extra
        int order = c.getInt(4); // order
        int state = c.getInt(5); // state
        Action act = ActionFactory.create(action_id, extra);
        if (act != null) {
            // The id set here is the action_id column value, not the row _id.
            act.setId(action_id);
            act.setOrder(order);
            act.setState(state);
        }
        return act;
    }

	private Action populateAction(Cursor c) {
		int primaryid = c.getInt(0); // sql id
		int action_id = c.getInt(1); // action id
		String extra = c.getString(2); // extra
		int order = c.getInt(3); // order
		int state = c.getInt(4); // state
		Action act = ActionFactory.create(action_id, extra);
		if (act != null) {
			act.setId(action_id);
			act.setExtra(extra);
			act.setOrder(order);
			act.setState(state);
		}
		return act;
	}

	/**
	 * The type codes 0 string, 1 int, 2 boolean and 3 float must match the switch in
	 * reStoreDataConfig. The value is always stored as text.
	 */
	public void insertDataPreference(String key, int type, String value){
		ContentValues values = new ContentValues();
		values.put("KEY", key);
		values.put("TYPE", type);
		values.put("VALUE", value);
		mDb.insert("PREFERENCE", null, values);
	}
	
	/**
	 * Rows with unknown type codes are skipped. If an int or float value fails to parse, the
	 * exception stops the loop before tryClose, so later rows are not restored. For a boolean, any
	 * text other than "true" (case ignored) becomes false.
	 */
	public void reStoreDataConfig(){
		String[] columns = {"KEY","TYPE","VALUE"};
		Cursor cursor = mDb.query("PREFERENCE", columns, null, null, null, null, null);
		if(cursor!=null && cursor.moveToFirst()){
			do{
				String key = cursor.getString(0);
				int type = cursor.getInt(1);
				String value = cursor.getString(2);
				switch (type) {
				case 0: // string
					PrefUtils.setString(context, key, value);
					break;
				case 1: // int
					PrefUtils.setInt(context, key, Integer.parseInt(value));
					break;
				case 2: // boolean
					PrefUtils.setBoolean(context, key, Boolean.parseBoolean(value));
					break;
				case 3: // float
					PrefUtils.setFloat(context, key, Float.parseFloat(value));
					break;
				default:
					break;
				}
			}while(cursor.moveToNext());
		}
		tryClose(cursor);
	}

	/**
	 * Tolerates a null cursor and an already closed one. It synchronizes on the cursor so that two
	 * callers do not both close it.
	 */
	private static void tryClose(Cursor cursor) {
		if (cursor != null) {
			synchronized (cursor) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		}
	}
}
