/*
 * Holds a file row (its ID, URL, reference ID and short type code) and copies it to or from the
 * Files table. save writes all four columns, and setAllData reads them back from a cursor
 * positioned on a row.
 */
package com.ixtevo.weride.obj;

import android.content.ContentValues;
import android.database.Cursor;

import com.oblera.android.lib.database.Database;

public class File extends BaseObject
{
	private String ID = "";
	private String fileURL = "";
	private String refID = "";
	private short type = 0;
	
	public String getID() {
		return ID;
	}
	public void setID(String iD) {
		ID = iD;
	}
	public String getFileURL() {
		return fileURL;
	}
	public void setFileURL(String fileURL) {
		this.fileURL = fileURL;
	}
	public String getRefID() {
		return refID;
	}
	public void setRefID(String refID) {
		this.refID = refID;
	}	
	public short getType() {
		return type;
	}
	public void setType(short type) {
		this.type = type;
	}
	
	public void save(Database db)
	{
		ContentValues cv = new ContentValues();
		// These column keys must match the ones read in setAllData, or a saved value will not come
		// back on load.
		db.addValue(cv, "ID", ID);
		db.addValue(cv, "FileURL", fileURL);
		db.addValue(cv, "RefID", refID);
		db.addValue(cv, "Type", type);
		
		db.insertOrReplace("Files", cv);		
	}
	
	public void setAllData(Database db, Cursor cr)
	{
		ID = db.getCursorValueString(cr, "ID");
		fileURL = db.getCursorValueString(cr, "FileURL");
		refID = db.getCursorValueString(cr, "RefID");
		type = db.getCursorValueShort(cr, "Type");
	}	
}
