package com.oblera.android.lib.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;

import com.oblera.android.lib.AndroidUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base for a database access layer. Subclasses supply the connection and raw operations, while
 * this class builds aggregate queries, reads cursor columns with NULL defaults and fills
 * ContentValues.
 */
public abstract class Database {
	private static final String TAG = "Database";

	protected final Context context;

	public Database(Context ctx) {
		this.context = ctx;
	}

	/**
	 * Method used to process a file containing SQL scripts. Lines starting
	 * with "--" are skipped; other lines are joined until a ';' is found and
	 * the collected command is executed.
	 * 
	 * @param in
	 * @return
	 * @throws SQLException
	 */
	protected boolean processScript(InputStream in) throws SQLException {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in,
					"UTF-8"));
			try {
				String line;
				String sqlcmd = "";
				// Lines are appended with nothing between them, so a statement split across lines
				// needs its own spacing at line ends. A command runs as soon as the collected text
				// holds a ';', and text after the last ';' at end of input is never executed.
				while ((line = reader.readLine()) != null) {
					// Only lines beginning with "--" at their first character are skipped; an
					// indented comment line is kept as SQL.
					if (!line.startsWith("--")) {
						sqlcmd += line;
						if (sqlcmd.indexOf(";") >= 0) {
							execSQL(sqlcmd);
							sqlcmd = "";
						}
					}
				}
			} finally {
				reader.close();
			}
			return true;
		} catch (IOException e) {
			AndroidUtils.logError(TAG, e.getMessage(), e);
			AndroidUtils.showDialogError(context, "Error",
					e.getMessage(), "OK");
			return false;
		}

	}

	/**
	 * Method to execute SQL operations to create all database tables.
	 * 
	 * @return
	 * @throws SQLException
	 */
	protected abstract boolean createAllTables() throws SQLException;

	/**
	 * Method used to execute separate database script file in order to upgrade
	 * the database to a new version.
	 * 
	 * @param iScriptVersion
	 * @return
	 * @throws SQLException
	 */
	protected abstract boolean processScript(int iScriptVersion)
			throws SQLException;

	/**
	 * Method used to process a raw resource containing SQL scripts. The
	 * resource is read from the context's resources.
	 * 
	 * @param res
	 * @param resourceId
	 * @return
	 * @throws SQLException
	 */
	protected boolean processScript(Resources res, int resourceId)
			throws SQLException {
		InputStream in = null;
		try {
			in = context.getResources().openRawResource(resourceId);
			return processScript(in);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * Method to open a new database connection if it's not opened yet.
	 * 
	 * @return
	 * @throws SQLException
	 */
	public abstract Database open() throws SQLException;

	/**
	 * Method to close the database connection.
	 */
	public abstract void close();

	/**
	 * Method to check if the database is opened.
	 * 
	 * @return
	 */
	public abstract boolean isOpen();

	/**
	 * Method to insert new record to a database table.
	 * 
	 * @param sTableName
	 * @param oValues
	 * @return
	 */
	public abstract long insert(String sTableName, ContentValues oValues);

	/**
	 * Method to update table record.
	 * 
	 * @param sTableName
	 * @param oValues
	 * @param sWhere
	 * @return
	 */
	public abstract boolean update(String sTableName, ContentValues oValues,
			String sWhere);

	/**
	 * Method to delete a table record
	 * 
	 * @param sTableName
	 * @param sWhere
	 * @return
	 */
	public abstract boolean delete(String sTableName, String sWhere);

	/**
	 * Method to insert or replace a table record.
	 * 
	 * @param sTableName
	 * @param oValues
	 * @return
	 */
	public abstract long insertOrReplace(String sTableName, ContentValues oValues);

	/**
	 * Method used to select data from a database
	 * 
	 * @param sTableName
	 * @param sFields
	 * @param sWhere
	 * @param sOrder
	 * @return
	 */
	public abstract Cursor query(String sTableName, String sFields,
			String sWhere, String sOrder);

	/**
	 * Call this method to select data from a database using a where clause.
	 * 
	 * @param sTableName
	 * @param sFields
	 * @param sWhere
	 * @return
	 */
	public Cursor query(String sTableName, String sFields, String sWhere) {
		return query(sTableName, sFields, sWhere, "");
	}

	/**
	 * Call this method to select data from a database.
	 * 
	 * @param sTableName
	 * @param sFields
	 * @return
	 */
	public Cursor query(String sTableName, String sFields) {
		return query(sTableName, sFields, "", "");
	}

	/**
	 * Call this method to select data from a database. For example use it to
	 * retrieve data from VIEW.
	 * 
	 * @param sql
	 * @return
	 */
	public abstract Cursor rawQuery(String sql);

	/**
	 * Call this method to execute a SQL operation that does not retrieve
	 * records. For example use it for creating tables.
	 * 
	 * @param sql
	 */
	public abstract void execSQL(String sql);

	/**
	 * Call this method to check if a record exists in a database table.
	 * 
	 * @return
	 */
	public abstract boolean recordExists(String sTableName, String sFields,
			String sWhere);

	/**
	 * Call this method to start a database transaction.
	 */
	public abstract void beginTransaction();

	/**
	 * Call this method to commit a database transaction.
	 */
	public abstract void commitTransaction();

	/**
	 * Call this method to rollback a database transaction.
	 */
	public abstract void rollbackTransaction();

	/**
	 * Call this method to calculate next value of auto-incremented record
	 * identifier.
	 * 
	 * @param sTableName
	 * @param sFieldName
	 */
	public long getNextPrimaryKeyValue(String sTableName, String sFieldName) {
		// Derived from the current maximum, e.g. a maximum of 41 gives 42.
		long nVal = getMaxFieldValue(sTableName, sFieldName);
		return nVal + 1;
	}

	/**
	 * Get maximum from numeric field using optional where clause.
	 * 
	 * @param sTableName
	 * @param sFieldName
	 * @param sWhere
	 * @return
	 */
	public long getMaxFieldValue(String sTableName, String sFieldName,
			String sWhere) {
		// Table, field and where text are pasted into the SQL as they are, so they must already be
		// valid SQL; string literals in sWhere need quoting through parseStringToSql.
		String sql = "select max(" + sFieldName + ") from " + sTableName;
		if (sWhere != null && sWhere.compareTo("") != 0)
			sql += " where " + sWhere;
		Cursor cr = rawQuery(sql);
		try {
			// An aggregate without GROUP BY always returns one row, so an empty or fully filtered
			// table yields a NULL in that row rather than reaching the else branch.
			if (cr.moveToFirst()) {
				return cr.getLong(0);
			} else {
				return 0;
			}
		} finally {
			cr.close();
		}
	}

	/**
	 * Get maximum from numeric field.
	 * 
	 * @param sTableName
	 * @param sFieldName
	 * @return
	 */
	public long getMaxFieldValue(String sTableName, String sFieldName) {
		return getMaxFieldValue(sTableName, sFieldName, "");
	}

	/**
	 * Get minimum from numeric field.
	 * 
	 * @param sTableName
	 * @param sFieldName
	 * @return
	 */
	public long getMinFieldValue(String sTableName, String sFieldName) {
		return getMinFieldValue(sTableName, sFieldName, "");
	}

	/**
	 * Get minimum from numeric field using optional where clause.
	 * 
	 * @param sTableName
	 * @param sFieldName
	 * @param sWhere
	 * @return
	 */
	public long getMinFieldValue(String sTableName, String sFieldName,
			String sWhere) {
		String sql = "select min(" + sFieldName + ") from " + sTableName;
		if (sWhere != null && sWhere.compareTo("") != 0)
			sql += " where " + sWhere;
		Cursor cr = rawQuery(sql);
		try {
			// Same one-row rule as getMaxFieldValue: no matching rows gives a NULL read through
			// getLong.
			if (cr.moveToFirst()) {
				return cr.getLong(0);
			} else {
				return 0;
			}
		} finally {
			cr.close();
		}
	}

	/**
	 * Get maximum from date field using optional where clause.
	 * 
	 * @param sTableName
	 * @param sFieldName
	 * @param sWhere
	 * @return
	 */
	public Date getMaxFieldValueDate(String sTableName, String sFieldName,
			String sWhere) {
		String sql = "select max(" + sFieldName + ") from " + sTableName;
		if (sWhere != null && sWhere.compareTo("") != 0)
			sql += " where " + sWhere;
		Cursor cr = rawQuery(sql);
		try {
			if (cr.moveToFirst()) {
				// The column text must match "yyyy-MM-dd HH:mm:ss"; a NULL maximum or any other
				// text gives null through parseStringToDateTime.
				return parseStringToDateTime(cr.getString(0));
			} else {
				return null;
			}
		} finally {
			cr.close();
		}
	}

	/**
	 * Get maximum from date field.
	 * 
	 * @param sTableName
	 * @param sFieldName
	 * @return
	 */
	public Date getMaxFieldValueDate(String sTableName, String sFieldName) {
		return getMaxFieldValueDate(sTableName, sFieldName, "");
	}

	/**
	 * Get record count of a table using where clause.
	 * 
	 * @param sTableName
	 * @param sFieldName
	 * @param sWhere
	 * @return
	 */
	public Integer getTableCount(String sTableName, String sFieldName,
			String sWhere) {
		// count(field) skips rows where that field is NULL; the one-argument overload passes "*"
		// to count every row.
		String sql = "select count(" + sFieldName + ") from " + sTableName;
		if (sWhere != null && sWhere.compareTo("") != 0)
			sql += " where " + sWhere;
		Cursor cr = rawQuery(sql);
		try {
			if (cr.moveToFirst()) {
				return cr.getInt(0);
			} else {
				return 0;
			}
		} finally {
			cr.close();
		}
	}

	/**
	 * Get record count of a table counting the given field.
	 * 
	 * @param sTableName
	 * @param sFieldName
	 * @return
	 */
	public Integer getTableCount(String sTableName, String sFieldName) {
		return getTableCount(sTableName, sFieldName, "");
	}

	/**
	 * Get record count of a table.
	 * 
	 * @param sTableName
	 * @return
	 */
	public Integer getTableCount(String sTableName) {
		return getTableCount(sTableName, "*", "");
	}

	/**
	 * Used to parse a string to date format.
	 * 
	 * @param sValue
	 * @return
	 */
	public Date parseStringToDateTime(String sValue) {
		Date dt = null;
		// A null argument and any text not matching the pattern end in the empty catch, so the
		// result is null instead of an exception.
		try {
			// Same pattern as parseDateTimeToSql, so values written by addValue(Date) read back. A
			// new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.getDefault());
			dt = sdf.parse(sValue);
		} catch (Exception ex) {
		}
		return dt;
	}

	/**
	 * Returns text value from the cursor
	 * 
	 * @param cr
	 * @param sIndex
	 * @return
	 */
	public String getCursorValueString(Cursor cr, String sIndex) {
		// The column must be in the cursor's result. NULL comes back as "" here and as 0 in the
		// numeric getters, so callers cannot tell NULL from an empty or zero value.
		int n = cr.getColumnIndex(sIndex);
		return cr.isNull(n) ? "" : cr.getString(n);
	}

	/**
	 * Returns short value from the cursor
	 * 
	 * @param cr
	 * @param sIndex
	 * @return
	 */
	public short getCursorValueShort(Cursor cr, String sIndex) {
		int n = cr.getColumnIndex(sIndex);
		return cr.isNull(n) ? 0 : cr.getShort(n);
	}

	/**
	 * Returns integer value from the cursor
	 * 
	 * @param cr
	 * @param sIndex
	 * @return
	 */
	public int getCursorValueInt(Cursor cr, String sIndex) {
		int n = cr.getColumnIndex(sIndex);
		return cr.isNull(n) ? 0 : cr.getInt(n);
	}

	/**
	 * Returns long value from the cursor
	 * 
	 * @param cr
	 * @param sIndex
	 * @return
	 */
	public long getCursorValueLong(Cursor cr, String sIndex) {
		int n = cr.getColumnIndex(sIndex);
		return cr.isNull(n) ? 0 : cr.getLong(n);
	}

	/**
	 * Returns double value from the cursor
	 * 
	 * @param cr
	 * @param sIndex
	 * @return
	 */
	public double getCursorValueDouble(Cursor cr, String sIndex) {
		int n = cr.getColumnIndex(sIndex);
		return cr.isNull(n) ? 0 : cr.getDouble(n);
	}

	/**
	 * Returns date and time value from the cursor
	 * 
	 * @param cr
	 * @param sIndex
	 * @return
	 */
	public Date getCursorValueDateTime(Cursor cr, String sIndex) {
		int n = cr.getColumnIndex(sIndex);
		// Unlike the numeric getters, NULL maps to null here, and unparsable text also gives null.
		return cr.isNull(n) ? null : parseStringToDateTime(cr.getString(n));
	}

	/**
	 * Add String value with NULL support
	 * 
	 * @param oValues
	 * @param sKey
	 * @param sValue
	 */
	public void addValue(ContentValues oValues, String sKey, String sValue) {
		if (sValue == null)
			oValues.putNull(sKey);
		else
			oValues.put(sKey, sValue);
	}

	/**
	 * Add short value
	 * 
	 * @param oValues
	 * @param sKey
	 * @param nValue
	 */
	public void addValue(ContentValues oValues, String sKey, short nValue) {
		oValues.put(sKey, nValue);
	}

	/**
	 * Add integer value
	 * 
	 * @param oValues
	 * @param sKey
	 * @param nValue
	 */
	public void addValue(ContentValues oValues, String sKey, int nValue) {
		// Never stores NULL; zero and negatives are kept as they are.
		addValue(oValues, sKey, nValue, false);
	}

	/**
	 * Add integer value with NULL support; values not greater than zero are
	 * stored as NULL when allowed.
	 * 
	 * @param oValues
	 * @param sKey
	 * @param nValue
	 * @param bCanBeNull
	 */
	public void addValue(ContentValues oValues, String sKey, int nValue,
			boolean bCanBeNull) {
		// With bCanBeNull, zero and negatives become NULL, e.g. 0 or -1 for an unset reference.
		// getCursorValueInt later reads that NULL back as 0.
		if (nValue <= 0 && bCanBeNull) {
			oValues.putNull(sKey);
		} else {
			oValues.put(sKey, nValue);
		}
	}

	/**
	 * Add long value
	 * 
	 * @param oValues
	 * @param sKey
	 * @param lValue
	 */
	public void addValue(ContentValues oValues, String sKey, long lValue) {
		addValue(oValues, sKey, lValue, false);
	}

	/**
	 * Add long value with NULL support; values not greater than zero are
	 * stored as NULL when allowed.
	 * 
	 * @param oValues
	 * @param sKey
	 * @param lValue
	 * @param bCanBeNull
	 */
	public void addValue(ContentValues oValues, String sKey, long lValue,
			boolean bCanBeNull) {
		if (lValue <= 0 && bCanBeNull) {
			oValues.putNull(sKey);
		} else {
			oValues.put(sKey, lValue);
		}
	}

	/**
	 * Add double value
	 * 
	 * @param oValues
	 * @param sKey
	 * @param dValue
	 */
	public void addValue(ContentValues oValues, String sKey, double dValue) {
		addValue(oValues, sKey, dValue, false);
	}

	/**
	 * Add double value with NULL support; values not greater than zero are
	 * stored as NULL when allowed.
	 * 
	 * @param oValues
	 * @param sKey
	 * @param dValue
	 * @param bCanBeNull
	 */
	public void addValue(ContentValues oValues, String sKey, double dValue,
			boolean bCanBeNull) {
		// The same rule applies to doubles, so 0.0 and -0.5 become NULL when allowed.
		if (dValue <= 0 && bCanBeNull) {
			oValues.putNull(sKey);
		} else {
			oValues.put(sKey, dValue);
		}
	}

	/**
	 * Add date and time value with NULL support
	 * 
	 * @param oValues
	 * @param sKey
	 * @param oValue
	 */
	public void addValue(ContentValues oValues, String sKey, Date oValue) {
		if (oValue == null)
			oValues.putNull(sKey);
		else
			oValues.put(sKey, parseDateTimeToSql(oValue));
	}

	/**
	 * Add boolean value stored as 1 or 0
	 * 
	 * @param oValues
	 * @param sKey
	 * @param bValue
	 */
	public void addValue(ContentValues oValues, String sKey, boolean bValue) {
		// Stored as the integers 1 and 0, so getCursorValueInt gives back 1 or 0.
		if (bValue)
			oValues.put(sKey, 1);
		else
			oValues.put(sKey, 0);
	}

	/**
	 * Parse date value to SQL string
	 * 
	 * @param oDate
	 * @return
	 */
	public String parseDateToSql(Date oDate) {
		// Date only, without time, so the result does not parse back through
		// parseStringToDateTime.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd",
				Locale.US);
		return format.format(oDate);
	}

	/**
	 * Parse date and time value to SQL string
	 * 
	 * @param oDate
	 * @return
	 */
	public String parseDateTimeToSql(Date oDate) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.US);
		return format.format(oDate);
	}

	/**
	 * Parse String value to SQL string
	 * 
	 * @param sVal
	 * @return
	 */
	public String parseStringToSql(String sVal) {
		// Doubles each single quote so the text can sit inside a quoted literal, e.g. it's becomes
		// it''s. The caller adds the enclosing quotes, and a null argument throws.
		return sVal.replace("'", "''");
	}

	/**
	 * Converts a double value to SQL string
	 * 
	 * @param val
	 * @return
	 */
	public String parseDoubleToSql(double val) {
		// The result always uses '.' as the decimal separator, as SQL numeric literals need, e.g.
		// 2.5 gives "2.5" whatever the device locale.
		String s = Double.toString(val);
		char sep = (new DecimalFormatSymbols()).getDecimalSeparator();
		if (sep != '.') {
			s = s.replace(sep, '.');
		}
		return s;
	}

}
