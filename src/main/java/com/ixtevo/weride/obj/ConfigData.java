/*
 * Holds one configuration record keyed by ID and moves it to and from the ConfigData table through
 * the Database helper.
 */
package com.ixtevo.weride.obj;

import android.content.ContentValues;
import android.database.Cursor;

import com.oblera.android.lib.database.Database;

public class ConfigData extends BaseObject
{
	private String ID = "";
	
	public String getID() {
		return ID;
	}
	public void setID(String iD) {
		ID = iD;
	}
	
	public void save(Database db)
	{
		ContentValues cv = new ContentValues();
		db.addValue(cv, "ID", ID);
				
		db.insertOrReplace("ConfigData", cv);		
	}
	
	public void setAllData(Database db, Cursor cr)
	{
		// Reads the same "ID" column that save writes.
		ID = db.getCursorValueString(cr, "ID");			
	}	
}
