/*
 * Holds one motorcycle entry of a user and maps it to and from the "UserMotos" table. save packs
 * twelve fields into ContentValues for insertOrReplace, setAllData reads the same column names
 * back from a Cursor, and delete removes rows whose ID column equals this object's ID. The make,
 * model and year fields and the two URL fields are stored under the columns MotoBrand, MotoModel,
 * MotoYear, BrandUrl and ModelUrl. userName is neither saved nor loaded.
 */
package com.ixtevo.weride.obj;

import android.content.ContentValues;
import android.database.Cursor;

import com.oblera.android.lib.database.Database;

public class Moto extends BaseObject
{	
	/**
	 * ID is the row key that delete matches on. motoID is a separate value, stored in its own
	 * "MotoID" column.
	 */
	private String ID = "";
	private String motoID = "";
	private String make = "";
	private String model = "";
	private String year = "";
	private String marcaUrl = "";
	private String modelUrl = "";
	private String pictureURL = "";
	private String userID = "";
	private String userName = "";
	private boolean isDefault = false;
	private boolean isVerified = false;
	private boolean isMine = false;

	
	
	public String getID() 
	{
		return ID;
	}

	public void setID(String iD) 
	{
		ID = iD;
	}

	public String getMotoID() 
	{
		return motoID;
	}

	public void setMotoID(String motoID) 
	{
		this.motoID = motoID;
	}

	public String getMake() 
	{
		return make;
	}

	public void setMake(String make) 
	{
		this.make = make;
	}

	public String getModel() 
	{
		return model;
	}

	public void setModel(String model) 
	{
		this.model = model;
	}
	

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getMarcaUrl() {
		return marcaUrl;
	}

	public void setMarcaUrl(String marcaUrl) {
		this.marcaUrl = marcaUrl;
	}

	public String getModelUrl() {
		return modelUrl;
	}

	public void setModelUrl(String modelUrl) {
		this.modelUrl = modelUrl;
	}

	public String getPictureURL() 
	{
		return pictureURL;
	}

	public void setPictureURL(String pictureURL) 
	{
		this.pictureURL = pictureURL;
	}

	public boolean getIsDefault() 
	{
		return isDefault;
	}

	public void setIsDefault(boolean isDefault) 
	{
		this.isDefault = isDefault;
	}

	public String getUserID() 
	{
		return userID;
	}

	public void setUserID(String user) 
	{
		this.userID = user;
	}
	
	

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isVerified() {
		return isVerified;
	}
	
	public void setVerified(boolean isVerified) {
		this.isVerified = isVerified;
	}
	
	public boolean isMine() {
		return isMine;
	}
	
	public void setMine(boolean isMine) {
		this.isMine = isMine;
	}
	
	
	public Moto()
	{
		super();
	}

	/**
	 * Booleans go in as booleans. setAllData treats only an int of 1 as true, so the helper must
	 * store true as 1.
	 */
	public void save(Database db)
	{
		ContentValues cv = new ContentValues();
		
		db.addValue(cv, "ID",ID);
		db.addValue(cv, "MotoID",motoID);
		db.addValue(cv, "IsDefault",isDefault);
		db.addValue(cv, "UserID",userID);
		db.addValue(cv, "Picture",pictureURL);	
		db.addValue(cv, "MotoBrand",make);
		db.addValue(cv, "MotoModel",model);
		db.addValue(cv, "MotoYear",year);
		db.addValue(cv, "BrandUrl",marcaUrl);
		db.addValue(cv, "ModelUrl",modelUrl);		
		db.addValue(cv, "Verified",isVerified);
		db.addValue(cv, "IsMine",isMine);
		
		
		
		
		db.insertOrReplace("UserMotos", cv);
	}

	
	public void setAllData(Database db, Cursor c)
	{
		ID = db.getCursorValueString(c, "ID");
		motoID = db.getCursorValueString(c, "MotoID");
		// A value of 1 gives true, and any other value gives false. Verified and IsMine below
		// follow the same rule.
		isDefault = db.getCursorValueInt(c, "IsDefault") == 1 ? true : false;
		userID = db.getCursorValueString(c, "UserID");
		pictureURL = db.getCursorValueString(c, "Picture");
		make = db.getCursorValueString(c, "MotoBrand");
		model = db.getCursorValueString(c, "MotoModel");
		year = db.getCursorValueString(c, "MotoYear");
		marcaUrl = db.getCursorValueString(c, "BrandUrl");
		modelUrl = db.getCursorValueString(c, "ModelUrl");
		isVerified = db.getCursorValueInt(c, "Verified") == 1 ? true : false;		
		isMine = db.getCursorValueInt(c, "IsMine") == 1 ? true : false;
	}
	

	/**
	 * Builds the WHERE clause as text. For example, an ID of ab'c becomes ID='ab''c', which
	 * matches only the row whose ID is ab'c.
	 */
	public void delete(Database db)
	{
		// Single quotes are doubled so the ID cannot break out of the SQL literal
		db.delete("UserMotos", "ID='"+(ID == null ? null : ID.replace("'", "''"))+"'");		
	}

	
}
