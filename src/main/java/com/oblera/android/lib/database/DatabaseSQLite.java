/*
 * SQLite implementation of Database in which every instance shares one static connection and
 * helper, counted by open and close under one static lock. The first open creates the helper and
 * asks it for a writable database, which runs onCreate (scripts 1 to the version in turn) or
 * onUpgrade (scripts past the stored version). Data methods use the shared connection directly, so
 * they need a successful open first, and each open needs one matching close.
 */
package com.oblera.android.lib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DatabaseSQLite extends Database {
	/**
	 * Static, so the helper is built from the name and version of whichever instance first opens
	 * while it is null.
	 */
	private static SQLiteDatabase _db = null;
	private static DatabaseHelper DBHelper = null;
	/**
	 * Number of open calls not yet matched by close; the connection is released when it falls back
	 * to zero.
	 */
	private static int opened = 0;
	private static Object lockObj = new Object();

	private int databaseVersion = 0;
	private String databaseName = "";

	public DatabaseSQLite(Context ctx, String sDatabaseName, int nDatabaseVersion) {
		super(ctx);
		this.databaseVersion = nDatabaseVersion;
		this.databaseName = sDatabaseName;
	}
	
	@Override
	protected boolean createAllTables() throws SQLException {
		// With databaseVersion 3, scripts 1, 2 and 3 run in that order, stopping at the first that
		// returns false.
		for (int nVersion = 1; nVersion <= databaseVersion; nVersion++) {
			if (processScript(nVersion) == false)
				return false;
		}
		return true;
	}

	private class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context, String sDatabaseName, int nDatabaseVersion) {
			super(context, sDatabaseName, null, nDatabaseVersion);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Set here because the scripts run through execSQL, which uses _db before
			// getWritableDatabase has returned.
			if (_db == null)
				_db = db;

			if (!db.isReadOnly()) {
				if (!createAllTables())
					throw new SQLException("Database creation failed");
			} else
				throw new SQLException("Database is READ ONLY!");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (_db == null)
				_db = db;

			// With oldVersion 2 and newVersion 4, scripts 3 and 4 run.
			for (int iScript = oldVersion + 1; iScript <= newVersion; iScript++)
				if (!processScript(iScript))
					throw new SQLException("Database upgrade failed at script " + iScript);
		}

		public boolean isOpen() {
			return _db != null && _db.isOpen();
		}
	}

	@Override
	public synchronized Database open() throws SQLException {
		// The static lock serializes open and close across all instances, not just this one.
		synchronized (lockObj) {
			opened++;
			if (DBHelper == null)
				DBHelper = new DatabaseHelper(context, databaseName, databaseVersion);
			if (_db == null) {
				try {
					_db = DBHelper.getWritableDatabase();
				} catch (SQLException e) {
					// The helper closed the connection that onCreate or onUpgrade had set.
					_db = null;
					// Undo the count so a failed open needs no close.
					opened--;
					throw e;
				}
			}
		}
		return this;
	}

	@Override
	public void close() {
		synchronized (lockObj) {
			opened--;
			if (opened == 0) {
				DBHelper.close();
				_db.close();
				DBHelper = null;
				_db = null;
			}
		}
	}

	@Override
	public boolean isOpen() {
		synchronized (lockObj) {
			return (DBHelper != null && DBHelper.isOpen());
		}
	}

	@Override
	public long insert(String sTableName, ContentValues oValues) {
		return _db.insertOrThrow(sTableName, null, oValues);
	}

	@Override
	public boolean update(String sTableName, ContentValues oValues, String sWhere) {
		return _db.update(sTableName, oValues, sWhere, null) > 0;
	}

	@Override
	public boolean delete(String sTableName, String sWhere) {
		return _db.delete(sTableName, sWhere, null) > 0;
	}

	@Override
	public long insertOrReplace(String sTableName, ContentValues oValues) {
		return _db.replace(sTableName, null, oValues);
	}

	@Override
	public Cursor query(String sTableName, String sFields, String sWhere, String sOrder) {
		Cursor cr = _db.query(sTableName, sFields.split(","), sWhere, null, null,
				null, sOrder);
		// Cursors come back already on their first row, if any.
		cr.moveToFirst();
		return cr;
	}

	@Override
	public Cursor rawQuery(String sql) {
		Cursor cr = _db.rawQuery(sql, null);
		cr.moveToFirst();
		return cr;
	}

	@Override
	public void execSQL(String sql) {
		_db.execSQL(sql);
	}

	@Override
	public boolean recordExists(String sTableName, String sFields, String sWhere) {
		Cursor cr = query(sTableName, sFields, sWhere);
		try {
			// Any row matching sWhere makes this true.
			return cr.getCount() > 0;
		} finally {
			cr.close();
		}
	}

	@Override
	public void beginTransaction() {
		_db.beginTransaction();
	}

	@Override
	public void commitTransaction() {
		// Marking success before ending commits; rollbackTransaction ends without it, discarding
		// the changes.
		_db.setTransactionSuccessful();
		_db.endTransaction();
	}

	@Override
	public void rollbackTransaction() {
		_db.endTransaction();
	}

}
