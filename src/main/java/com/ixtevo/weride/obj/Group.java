/*
 * Holds one group's profile, location, counters and social links, and copies them to and from a
 * "Groups" row through the Database helper. save packs one ContentValues entry per column and
 * passes it to insertOrReplace, and setAllData reads the same column names back from a Cursor, so
 * a column name must change in both places together. Member contacts and photos sit in lists that
 * are created on the first get; the count methods report 0 without creating them.
 * loadFotosFromArray fills the photo list from a list of File records, keeping those whose RefID
 * equals groupID. createID, categoryName, totalNumMembers, isActive, suggested, isLastSuggested
 * and pois are neither saved nor loaded, so they live only in memory.
 */
package com.ixtevo.weride.obj;

import android.content.ContentValues;
import android.database.Cursor;

import com.oblera.android.lib.database.Database;

import java.util.ArrayList;

public class Group extends BaseObject 
{
	/**
	 * Written to the "ID" column by save. loadFotosFromArray also compares each photo's RefID
	 * against it, so set it before loading photos.
	 */
	private String groupID = "";
	private String groupName = "";
	private String createID = "";
	private String description = "";

	private boolean isPublic = false;
	private boolean isOwner = false;

	private String pictureURL = "";
	private String cityID = "";
	private String city = "";
	private String countryID = "";
	private String countryCode = "";

	/**
	 * numMembers is persisted as "NumMembers"; totalNumMembers below is not saved, so it reads 0
	 * after a Group is rebuilt by setAllData.
	 */
	private int numMembers = 0;
	private int totalNumMembers = 0;
	private int numRoutes = 0;
	
	private String categoryName = "";
	private String categoryID = "";
	private int relationType = 0;

	private double longitude = 0;
	private double latitude = 0;
	private boolean isActive = false;
	private boolean weSpotActive = false;
	private int numWeSpotActive = 0;
	private String userID = "";
	
	/**
	 * Stays null until getUserContacts is first called, which lets getUserContactsCount answer 0
	 * without allocating a list.
	 */
	private ArrayList<Contact> userContacts = null;
	private ArrayList<WRImage> photosGroup = null;
	private boolean dataDownloaded = false;

	private boolean suggested = false;
	
	/**
	 * Kept as an int, not a boolean, and saved and loaded unchanged through the "Silenced" column.
	 */
	private int silenced = 0;
	private String web = "";
	private String email = "";
	private String address = "";
	private String phone = "";
	private String fax = "";
	private String publicCategoryID = "";
	private String twitterID = "";
	private String twitterName = "";
	private String instagramID = "";
	private String facebookID = "";
	private String facebookName = ""; 
	private String facebookToken = "";
	private String backGroundImage = "";
	private String countryName = "";

	/**
	 * Unlike the contact and photo lists this one is created up front, so getPois never returns
	 * null unless setPois is given null. setPois stores the caller's list itself, so later changes
	 * made through either reference are seen by both.
	 */
	private ArrayList<GroupPoint> pois = new ArrayList<GroupPoint>();

	/**
	 * Defaults to false. It is not written by save, so it holds only for the life of this object.
	 */
	private boolean isLastSuggested;
	
	
	public Group()
	{
		super();
	}

	
	public String getGroupID() { return groupID; }
	public int getSilenced() { return silenced; }
	public void setSilenced(int silenced) { this.silenced = silenced; }
	public String getWeb() { return web; }
	public void setWeb(String web) { this.web = web; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public String getPhone() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }
	public String getFax() { return fax; }
	public void setFax(String fax) { this.fax = fax; }
	public String getPublicCategoryID() { return publicCategoryID; }
	public void setPublicCategoryID(String publicCategoryID) { this.publicCategoryID = publicCategoryID; }
	public String getTwitterID() { return twitterID; }
	public void setTwitterID(String twitterID) { this.twitterID = twitterID; }
	public String getTwitterName() { return twitterName; }
	public void setTwitterName(String twitterName) { this.twitterName = twitterName; }
	public String getInstagramID() { return instagramID; }
	public void setInstagramID(String instagramID) { this.instagramID = instagramID; }
	public String getFacebookID() { return facebookID; }
	public void setFacebookID(String facebookID) { this.facebookID = facebookID; }
	public String getFacebookName() { return facebookName; }
	public void setFacebookName(String facebookName) { this.facebookName = facebookName; }
	public String getFacebookToken() { return facebookToken; }
	public void setFacebookToken(String facebookToken) { this.facebookToken = facebookToken; }
	public String getBackGroundImage() { return backGroundImage; }
	public void setBackGroundImage(String backGroundImage) { this.backGroundImage = backGroundImage; }
	public String getCountryName() { return countryName; }
	public void setCountryName(String countryName) { this.countryName = countryName; }
	public ArrayList<GroupPoint> getPois() { return pois; }
	public void setPois(ArrayList<GroupPoint> pois) { this.pois = pois; }
	
	
	
	
	public void setGroupID(String groupID) 
	{
		this.groupID = groupID;
	}

	public String getGroupName() 
	{
		return groupName;
	}

	public void setGroupName(String groupName) 
	{
		this.groupName = groupName;
	}

	public String getCreateID() 
	{
		return createID;
	}

	public void setCreateID(String createID) 
	{
		this.createID = createID;
	}
	
	public String getDescription() 
	{
		return description;
	}

	public void setDescription(String description) 
	{
		this.description = description;
	}

	public boolean getIsPublic() 
	{
		return isPublic;
	}

	public void setIsPublic(boolean isPublic) 
	{
		this.isPublic = isPublic;
	}

	public boolean getIsOwner() 
	{
		return isOwner;
	}

	public void setIsOwner(boolean isOwner) 
	{
		this.isOwner = isOwner;
	}

	public String getPictureURL() 
	{
		return pictureURL;
	}

	public void setPictureURL(String pictureURL) 
	{
		this.pictureURL = pictureURL;
	}

	public String getCity() 
	{
		return city;
	}

	public void setCity(String city) 
	{
		this.city = city;
	}

	public String getCountryCode() 
	{
		return countryCode;
	}

	public void setCountryCode(String country) 
	{
		this.countryCode = country;
	}

	public int getNumMembers() 
	{
		return numMembers;
	}

	public void setNumMembers(int numMembers) 
	{
		this.numMembers = numMembers;
	}

	public int getTotalNumMembers() 
	{
		return totalNumMembers;
	}

	public void setTotalNumMembers(int numMembers) 
	{
		this.totalNumMembers = numMembers;
	}

	public int getNumRoutes() 
	{
		return numRoutes;
	}

	public void setNumRoutes(int numRoutes) 
	{
		this.numRoutes = numRoutes;
	}

	public String getCategoryName() 
	{
		return categoryName;
	}

	public void setCategoryName(String categoryName) 
	{
		this.categoryName = categoryName;
	}

	public String getCategoryID() 
	{
		return categoryID;
	}

	public void setCategoryID(String categoryID) 
	{
		this.categoryID = categoryID;
	}

	public int getRelationType() 
	{
		return relationType;
	}

	public void setRelationType(int relationType) 
	{
		this.relationType = relationType;
	}

	public double getLongitude() 
	{
		return longitude;
	}

	public void setLongitude(double longitude) 
	{
		this.longitude = longitude;
	}

	public double getLatitude() 
	{
		return latitude;
	}

	public void setLatitude(double latitude) 
	{
		this.latitude = latitude;
	}

	public boolean getIsActive() 
	{
		return isActive;
	}

	public boolean isSuggested() {
		return suggested;
	}
	public void setSuggested(boolean suggested) {
		this.suggested = suggested;
	}
	public void setIsActive(boolean isActive) 
	{
		this.isActive = isActive;
	}

	public boolean getWeSpotActive() 
	{
		return weSpotActive;
	}

	public void setWeSpotActive(boolean weSpotActive) 
	{
		this.weSpotActive = weSpotActive;
	}
	
	/**
	 * Returns the live list rather than a copy, so contacts a caller adds stay on this Group.
	 */
	public ArrayList<Contact> getUserContacts()
	{
		if (userContacts == null)
			userContacts = new ArrayList<Contact>();
		return userContacts;
	}
	
	/**
	 * Reads the field directly so that asking for a count never creates the list; for example, a
	 * fresh Group gives 0 and userContacts stays null.
	 */
	public int getUserContactsCount()
	{
		if (userContacts == null)
			return 0;
		else
			return userContacts.size();
	}
	
		/**
		 * Creates the list on the first call and returns the same live list afterwards.
		 * loadFotosFromArray fills this list.
		 */
		public ArrayList<WRImage> getPhotosGroup()
	{
		if (photosGroup == null)
			photosGroup = new ArrayList<WRImage>();
		return photosGroup;
	}
	
	public int getPhotosGroupCount()
	{
		if (photosGroup == null)
			return 0;
		else
			return photosGroup.size();
	}
	
	public boolean getDataDownloaded()
	{
		return dataDownloaded;
	}
	
	public void setDataDownloaded(boolean dataDownloaded)
	{
		this.dataDownloaded = dataDownloaded;
	}


	public String getCityID() {
		return cityID;
	}


	public void setCityID(String cityID) {
		this.cityID = cityID;
	}


	public String getCountryID() {
		return countryID;
	}


	public void setCountryID(String countryID) {
		this.countryID = countryID;
	}


	public String getUserID() {
		return userID;
	}


	public void setUserID(String userID) {
		this.userID = userID;
	}


	public int getNumWeSpotActive() {
		return numWeSpotActive;
	}


	public void setNumWeSpotActive(int numWeSpotActive) {
		this.numWeSpotActive = numWeSpotActive;
	}


	/**
	 * Writes the same field as setSuggested, so the two setters can be used interchangeably.
	 */
	public void setIsSuggested(boolean bool) {
			this.suggested = bool;
		
	}
	

	/**
	 * Builds one ContentValues holding 34 columns and hands it to insertOrReplace on "Groups". The
	 * boolean fields go in as booleans; setAllData reads them back as ints and treats only 1 as
	 * true, so the helper's encoding must store true as 1.
	 */
	public void save(Database db)
	{
		ContentValues cv = new ContentValues();
		
		db.addValue(cv, "ID",groupID);
		db.addValue(cv, "Name",groupName);
		db.addValue(cv, "IsPublic",isPublic);
		db.addValue(cv, "UserID",userID);
		db.addValue(cv, "CategoryID",categoryID);
		db.addValue(cv, "CountryID",countryID);
		db.addValue(cv, "CountryCode",countryCode);
		db.addValue(cv, "CityID",cityID);
		db.addValue(cv, "CityName",city);
		db.addValue(cv, "Description",description);
		db.addValue(cv, "Picture",pictureURL);
		db.addValue(cv, "IsOwner",isOwner);
		db.addValue(cv, "NumMembers",numMembers);
		db.addValue(cv, "WeSpotActive",weSpotActive);
		db.addValue(cv, "NumWeSpotActive",numWeSpotActive);
		db.addValue(cv, "NumRoutes",numRoutes);
		db.addValue(cv, "Latitude",latitude);
		db.addValue(cv, "Longitude",longitude);
		db.addValue(cv, "RelationType",relationType);
		
		db.addValue(cv, "Silenced",silenced);
		db.addValue(cv, "Web",web);				
		db.addValue(cv, "Email",email);		
		db.addValue(cv, "Address",address);		
		db.addValue(cv, "Phone",phone);				
		db.addValue(cv, "BackgroundImage",backGroundImage);				
		db.addValue(cv, "Fax",fax);						
		db.addValue(cv, "PublicCategoryID",publicCategoryID);		
		db.addValue(cv, "TwitterID",twitterID);	
		db.addValue(cv, "TwitterName",twitterName);
		db.addValue(cv, "InstagramID",instagramID);
		db.addValue(cv, "FacebookID",facebookID);
		db.addValue(cv, "FacebookName",facebookName);
		db.addValue(cv, "FacebookToken",facebookToken);
		db.addValue(cv, "CountryName",countryName);
		
		
		
		// All values go to the database in a single call after the whole ContentValues has been
		// filled, so a partly built row is never passed on.
		db.insertOrReplace("Groups", cv);
	}
	
	/**
	 * Overwrites every field that save writes, using the same column names. Fields that save
	 * leaves out keep whatever value this object already had. The cursor must already be
	 * positioned on the row to read.
	 */
	public void setAllData(Database db, Cursor c)
	{
		groupID = db.getCursorValueString(c, "ID");
		groupName = db.getCursorValueString(c, "Name");
		// Only an int of exactly 1 becomes true. For example, 1 gives true, while 0, or any other
		// value such as 2, gives false. IsOwner and WeSpotActive below follow the same rule.
		isPublic = db.getCursorValueInt(c, "IsPublic") == 1 ? true : false;
		userID = db.getCursorValueString(c, "UserID");
		categoryID = db.getCursorValueString(c, "CategoryID");		
		countryID = db.getCursorValueString(c, "CountryID");
		countryCode = db.getCursorValueString(c, "CountryCode");
		cityID = db.getCursorValueString(c, "CityID");		
		city = db.getCursorValueString(c, "CityName");
		description = db.getCursorValueString(c, "Description");
		pictureURL = db.getCursorValueString(c, "Picture");
		isOwner = db.getCursorValueInt(c, "IsOwner") == 1 ? true : false;
		numMembers = db.getCursorValueInt(c, "NumMembers");
		weSpotActive = db.getCursorValueInt(c, "WeSpotActive") == 1 ? true : false;
		numWeSpotActive = db.getCursorValueInt(c, "NumWeSpotActive");
		numRoutes = db.getCursorValueInt(c, "NumRoutes");
		latitude = db.getCursorValueDouble(c, "Latitude");
		longitude = db.getCursorValueDouble(c, "Longitude");
		relationType = db.getCursorValueInt(c, "RelationType");
		
		silenced = db.getCursorValueInt(c, "Silenced");
		web = db.getCursorValueString(c, "Web");				
		email = db.getCursorValueString(c, "Email");		
		address = db.getCursorValueString(c, "Address");		
		phone = db.getCursorValueString(c, "Phone");				
		backGroundImage = db.getCursorValueString(c, "BackgroundImage");	
		fax = db.getCursorValueString(c, "Fax");					
		publicCategoryID = db.getCursorValueString(c, "PublicCategoryID");		
		twitterID = db.getCursorValueString(c, "TwitterID");		
		twitterName = db.getCursorValueString(c, "TwitterName");
		instagramID = db.getCursorValueString(c, "InstagramID");
		facebookID = db.getCursorValueString(c, "FacebookID");
		facebookName = db.getCursorValueString(c, "FacebookName");
		facebookToken = db.getCursorValueString(c, "FacebookToken");
		countryName = db.getCursorValueString(c, "CountryName");
	}


	/**
	 * Empties any photos already held, or creates the list, before scanning, so each call replaces
	 * the previous set instead of adding to it. Each record's RefID must be non-null, because
	 * equals is called on it.
	 */
	public void loadFotosFromArray(ArrayList<File> photos) {
		if (photosGroup == null)
			photosGroup = new ArrayList<WRImage>();
		else
			photosGroup.clear();
		// Photos of one group come in a row; stop once that run has ended
		for (File tmpPhoto : photos) {
			if (tmpPhoto.getRefID().equals(groupID))
				photosGroup.add(new WRImage(tmpPhoto.getID(),tmpPhoto.getRefID(),tmpPhoto.getFileURL()));
			else {
				// The loop breaks only after at least one match, so non-matching records at the
				// start are skipped. For example, with RefIDs [A, G, G, B, G] and groupID G, the
				// method keeps the two Gs at indexes 1 and 2, stops at B, and never reaches the
				// last G. If nothing matches, the whole list is scanned and the photo list is left
				// empty.
				if (photosGroup.size() > 0)
					break;
			}
		}
	}


	/**
	 * Reads a flag that only setIsLastSuggested sets. It defaults to false and is never persisted.
	 */
	public boolean isLastSuggested() {
		return isLastSuggested;
	}


	public void setIsLastSuggested(boolean is) {
		this.isLastSuggested = is;		
	}	
	
}
