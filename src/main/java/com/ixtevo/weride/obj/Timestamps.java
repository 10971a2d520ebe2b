/*
 * Keeps the last-update times of five cached lists (friends, groups, my routes, favourite routes,
 * config data) as one row of the Timestamps table. load reads the first row of that table into the
 * fields and remembers its ID. saves writes all five columns back and saveType writes a single
 * one, both matching the row by that ID. Every public database method holds Globals.DatabaseLock
 * and opens and closes its own database. Without a prior load, updates target ID 1.
 */
package com.ixtevo.weride.obj;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.oblera.android.lib.database.Database;
import com.ixtevo.weride.Globals;

import java.util.Date;

public class Timestamps{

    /**
     * Row key used in the WHERE clause of every update. It stays 1 unless load finds a row.
     */
    private long _id=1;
	private Date _friendsList=null;
	private Date _groupsList=null;
	private Date _myRoutesList=null;
	private Date _favRoutesList=null;
	private Date _configData=null;

	/**
	 * Selectors for saveType, one per date column. Only TYPE_GROUPS_LIST is visible to other
	 * classes.
	 */
	private static final int TYPE_FRIENDS_LIST=1;
	public static final int TYPE_GROUPS_LIST=2;
	private static final int TYPE_MYROUTES_LIST=3;
	private static final int TYPE_FAVROUTES_LIST=4;
	private static final int TYPE_CONFIGDATA_LIST=5;
	
	public Date get_friendsList() {
		return _friendsList;
	}

	public void set_friendsList(Date _friendsList) {
		this._friendsList = _friendsList;
	}

	public Date get_groupsList() {
		return _groupsList;
	}

	public void set_groupsList(Date _groupsList) {
		this._groupsList = _groupsList;
	}

	public Date get_myRoutesList() {
		return _myRoutesList;
	}

	public void set_myRoutesList(Date _myRoutesList) {
		this._myRoutesList = _myRoutesList;
	}

	public Date get_favRoutesList() {
		return _favRoutesList;
	}

	public void set_favRoutesList(Date _favRoutesList) {
		this._favRoutesList = _favRoutesList;
	}

	public Date get_configData() {
		return _configData;
	}

	public void set_configData(Date _configData) {
		this._configData = _configData;
	}

	public Timestamps()
	{
	}
	

    /**
     * With an empty table the cursor has no first row, so the ID and all dates keep their current
     * values.
     */
    public void load(Context ctx)
    {
        synchronized (Globals.DatabaseLock)
        {
            Database database = Globals.openDatabase(ctx);
            try
            {
                Cursor cr=database.query("Timestamps", "*");
                // The nested finally blocks close the cursor before the database, even when
                // reading a column throws.
                try
                {
                    if (cr.moveToFirst())
                    {
                        _id=database.getCursorValueLong(cr, "ID");
                        _friendsList=database.getCursorValueDateTime(cr, "FriendsList");
                        _groupsList=database.getCursorValueDateTime(cr, "GroupsList");
                        _myRoutesList=database.getCursorValueDateTime(cr, "MyRoutesList");
                        _favRoutesList=database.getCursorValueDateTime(cr, "FavRoutesList");
                        _configData=database.getCursorValueDateTime(cr, "ConfigData");
                    }
                }
                finally
                {
                    cr.close();
                }
            }
            finally
            {
                Globals.closeDatabase(database);
            }
        }
    }

    /**
     * Writes all five dates in one update of the row whose ID is _id and returns what
     * Database.update reports.
     */
    public boolean saves(Context ctx)
    {
		synchronized (Globals.DatabaseLock)
        {
            Database database = Globals.openDatabase(ctx);
            try
            {
                ContentValues values=new ContentValues();
                database.addValue(values,"FriendsList", _friendsList);
                database.addValue(values,"GroupsList", _groupsList);
                database.addValue(values,"MyRoutesList", _myRoutesList);
                database.addValue(values,"FavRoutesList", _favRoutesList);
                database.addValue(values,"ConfigData", _configData);
                return database.update("Timestamps", values, "ID="+_id);
            }
            finally
            {
                Globals.closeDatabase(database);
            }
        }
    }

	
	/**
	 * Package-private helper that works on a database the caller has already opened and does not
	 * take Globals.DatabaseLock itself. The public overload below supplies both. An unknown type
	 * value returns false without touching the database.
	 */
	boolean saveType(Database database, int type)
	{
        ContentValues values=new ContentValues();
        
        switch (type) 
        {
        	case TYPE_FRIENDS_LIST:
                database.addValue(values,"FriendsList", _friendsList);
        		break;
        	case TYPE_GROUPS_LIST:
                database.addValue(values,"GroupsList", _groupsList);
        		break;
        	case TYPE_MYROUTES_LIST:
                database.addValue(values,"MyRoutesList", _myRoutesList);
        		break;
        	case TYPE_FAVROUTES_LIST:
                database.addValue(values,"FavRoutesList", _favRoutesList);
        		break;
        	case TYPE_CONFIGDATA_LIST:
                database.addValue(values,"ConfigData", _configData);
        		break;
        	default:
        		return false; 
		}
        return database.update("Timestamps", values, "ID="+_id);
	}
	
    /**
     * For example, saveType(ctx, TYPE_GROUPS_LIST) updates only GroupsList for row _id and leaves
     * the other four columns as stored.
     */
    public boolean saveType(Context ctx, int type)
    {
		synchronized (Globals.DatabaseLock)
        {
            Database database = Globals.openDatabase(ctx);
            try
            {
                return saveType(database, type);
            }
            finally
            {
                Globals.closeDatabase(database);
            }
        }
    }

}
