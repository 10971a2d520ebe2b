/*
 * Opens a SQLite database named per user and answers processScript requests: number 1 runs the raw
 * resource script_1, and any other number returns false.
 */
package com.ixtevo.weride;

import android.content.Context;
import android.database.SQLException;

import com.oblera.android.lib.database.DatabaseSQLite;

public class DatabaseWeRide extends DatabaseSQLite {
	private static final String SCRIPT_NAME = "WeRide";
	public static int DATABASE_VERSION = 1;
	private Context context = null;

	public DatabaseWeRide(Context ctx)
	{
		// For user ID "42" the database name becomes "WeRide-42", so each user ID gets its own
		// database.
		super(ctx, SCRIPT_NAME + "-" + Globals.getUserID(), 1);

		context = ctx;
	}

	protected boolean processScript(final int numScript)
			throws SQLException
	{
		switch (numScript)
		{
			case 1:
				return processScript(context.getResources(), R.raw.script_1);
		}

		return false;

	}
}
