/*
 * Defines the SQLite schema for three tables as nested holders of column names: a shortcut table,
 * the primary action table, and a folder table whose rows point back to a primary action row. Each
 * setup fills a format template with the table name and the column names and runs CREATE TABLE IF
 * NOT EXISTS, so calling it on a database that already has the table changes nothing. The position
 * of a name in each COLUMNS array is the cursor index that TaskbarBackupDb reads.
 */
package com.belrolia.taskbarw8.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public interface Persistent {

	public static class SHORTCUT implements BaseColumns {

		/**
		 * _ID is not in this array; setup passes it separately before these four names.
		 */
		public static final String[] COLUMNS = new String[] { "name", "data", "icon", "version" };

		public static void setup(SQLiteDatabase db) {
			StringBuilder builder = new StringBuilder();

			builder.append("CREATE TABLE IF NOT EXISTS %s (");
			builder.append("%s INTEGER PRIMARY KEY AUTOINCREMENT");
			builder.append(", %s TEXT");
			builder.append(",%s BLOB");
			builder.append(", %s BLOB");
			builder.append(", %s INTEGER");
			builder.append(")");

			String template = builder.toString();
			// Six placeholders are filled in order: the table name, _ID, then the four columns. A
			// mismatch in count would throw.
			String sql = String.format(template, "ShortcutTbl", _ID, COLUMNS[0], COLUMNS[1], COLUMNS[2], COLUMNS[3]);

			db.execSQL(sql);
		}
	}

	public static class FOLDER implements BaseColumns {

		/**
		 * Index 1 holds the owning PrimaryTbl row id, and TaskbarBackupDb filters on it. Indexes 2
		 * to 5 are read as action id, extra, order and state.
		 */
		public static final String[] COLUMNS = new String[] { _ID, "PRIMARY_ID", "action_id", "extra", "action_order",
				"action_state" };

		public static void setup(SQLiteDatabase db) {
			StringBuilder builder = new StringBuilder();

			builder.append("CREATE TABLE IF NOT EXISTS %s (");
			builder.append("%s INTEGER PRIMARY KEY AUTOINCREMENT");
			builder.append(", %s INTEGER");
			builder.append(", %s INTEGER");
			builder.append(", %s TEXT");
			builder.append(", %s INTEGER");
			builder.append(", %s INTEGER");
			builder.append(")");

			String template = builder.toString();
			// The first placeholder, folderTbl, is the table name TaskbarBackupDb queries for
			// folder children.
			String sql = String.format(template, "folderTbl", COLUMNS[0], COLUMNS[1], COLUMNS[2], COLUMNS[3],
					COLUMNS[4], COLUMNS[5]);

			db.execSQL(sql);
		}
	}

	public static class ACTIONS implements BaseColumns {

		/**
		 * TaskbarBackupDb reads indexes 0 to 4 by position as row id, action id, extra, order and
		 * state, so reordering them changes what is restored.
		 */
		public static final String[] COLUMNS = new String[] { _ID, "action_id", "extra", "action_order", "action_state" };

		public static void setup(SQLiteDatabase db) {
			StringBuilder builder = new StringBuilder();

			builder.append("CREATE TABLE IF NOT EXISTS %s (");
			builder.append("%s INTEGER PRIMARY KEY AUTOINCREMENT");
			builder.append(", %s INTEGER");
			builder.append(", %s TEXT");
			builder.append(", %s INTEGER");
			builder.append(", %s INTEGER ");
			builder.append(")");

			String template = builder.toString();
			String sql = String.format(template, "PrimaryTbl", COLUMNS[0], COLUMNS[1], COLUMNS[2], COLUMNS[3],
					COLUMNS[4]);

			db.execSQL(sql);
		}

	}
}
