/*
 * Carries one user's profile, counters, privacy flags, motorbikes, contacts and subscriptions,
 * filled either through setters or from a database row by setAllData. getLocation builds a display
 * string from city, province and country, showing each part only to a related user or when its
 * privacy bit allows it. setUserPrivacyActive and checkUserPrivacy edit and test those bits in
 * privacity. The contact, motorbike and subscription lists are created lazily by their getters,
 * while the count methods report 0 without allocating. loadMotos and loadMotosFromArray refill the
 * same motorbike list in place.
 */
package com.ixtevo.weride.obj;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.oblera.android.lib.database.Database;
import com.ixtevo.weride.Globals;

import java.util.ArrayList;
import java.util.Date;

public class User extends BaseObject
{
	/**
	 * String fields start empty rather than null, which the length() calls in getLocation rely on
	 * for a user that has only been constructed.
	 */
	private String userID = "";
	private String ID = "";
	private String userName = "";
	private String fullName = "";	
	private int pending = 0;
	private String pictureURL = "";
	private String country = "";
	private String countryID = "";
	private boolean hasMoto = false;
	private String bio = "";
	private String numFriends = "";
	private String numGroups = "";
	private String numRoutes = "";
	private int relationType = 0;
	private boolean checked = false;
	private String mail = "";
	private boolean mailValidated = false;
	private long timeElapsedSinceRegister = 0;
	private String phone = "";
	private String visibility = "";
	private String cityName = "";
	private String provinceName = "";
	private String provinceID = "";
	private String postalCode = "";
	private int numChatsNotReaded = 0;
	private int notificationsPerms = 0;
	private String password = "";
	private String motoDesc = "";
	/**
	 * Bit set of privacy flags. getLocation tests 8, 16 and 32, and setUserPrivacyActive can set
	 * or clear any mask.
	 */
	private int privacity = 0;
	private boolean pilot = false;
	private int gender = 0;
	private Date birthday = null;
	/**
	 * Null until first requested through a getter. The count methods treat null as an empty list.
	 */
	private ArrayList<Contact> userContacts = null;
	private ArrayList<Moto> userMotos = null;
	private boolean dataDownloaded = false;
	private boolean favorited = false;
	private boolean isIxtevoUser = false;
	private int userUnits = 0;
	private boolean hasBio = false;
	private short distanceUnits = 0;
	/**
	 * Replaced as a whole by setNewSubscription and scanned in order by getUserActiveSubscription.
	 */
	private ArrayList<Subscription> subscriptions;
	
	
	public String getUserID()
	{
		return userID;
	}
	public void setUserID(String userID)
	{
		this.userID = userID;
	}
	public boolean isFavorited() {
		return favorited;
	}
	public void setFavorited(boolean favorited) {
		this.favorited = favorited;
	}
	public String getID()
	{
		return ID;
	}
	public void setID(String iD)
	{
		ID = iD;
	}
	public String getUserName()
	{
		return userName;
	}
	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	public String getFullName()
	{
		return fullName;
	}
	public void setFullName(String fullName)
	{
		this.fullName = fullName;
	}
	public int getPending()
	{
		return pending;
	}
	public void setPending(int pending)
	{
		this.pending = pending;
	}
	public String getPictureURL()
	{
		return pictureURL;
	}
	public void setPictureURL(String pictureURL)
	{
		this.pictureURL = pictureURL;
	}
	public String getCountry()
	{
		return country;
	}
	public void setCountry(String country)
	{
		this.country = country;
	}
	public String getCountryID()
	{
		return countryID;
	}
	public void setCountryID(String countryID)
	{
		this.countryID = countryID;
	}
	public String getBio()
	{
		return bio;
	}
	public void setBio(String bio)
	{
		this.bio = bio;
	}
	public String getNumFriends()
	{
		return numFriends;
	}
	public void setNumFriends(String numFriends)
	{
		this.numFriends = numFriends;
	}
	public String getNumGroups()
	{
		return numGroups;
	}
	public void setNumGroups(String numGroups)
	{
		this.numGroups = numGroups;
	}
	public String getNumRoutes()
	{
		return numRoutes;
	}
	public void setNumRoutes(String numRoutes)
	{
		this.numRoutes = numRoutes;
	}
	public int getRelationType()
	{
		return relationType;
	}
	public void setRelationType(int relationType)
	{
		this.relationType = relationType;
	}
	public boolean getChecked()
	{
		return checked;
	}
	public void setChecked(boolean checked)
	{
		this.checked = checked;
	}
	public String getMail()
	{
		return this.mail;
	}
	public void setMail(String mail)
	{
		this.mail = mail;
	}
	public String getPhone()
	{
		return this.phone;
	}
	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	public String getMotoDesc()
	{
		return this.motoDesc;
	}
	public void setMotoDesc(String motoBrand)
	{
		this.motoDesc = motoBrand;
	}
	public boolean getHasMoto()
	{
		return this.hasMoto;
	}
	public void setHasMoto(boolean hasMoto)
	{
		this.hasMoto = hasMoto;
	}
	public int getPrivacity()
	{
		return this.privacity;
	}
	public void setPrivacity(int privacity)
	{
		this.privacity = privacity;
	}
	public boolean getPilot()
	{
		return this.pilot;
	}
	public void setPilot(boolean pilot)
	{
		this.pilot = pilot;
	}
	public int getGender()
	{
		return this.gender;
	}
	public void setGender(int gender)
	{
		this.gender = gender;
	}
	public Date getBirthday()
	{
		return this.birthday;
	}
	public void setBirthday(Date birthday)
	{
		this.birthday = birthday;
	}
	public String getVisibility(){
		return this.visibility;
	}
	public void setVisibility(String visible){
		this.visibility = visible;
	}
	public String getCityName() {
		return cityName;
	}
	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
	public String getProvinceName() {
		return provinceName;
	}
	public void setProvinceName(String provinceName) {
		this.provinceName = provinceName;
	}
	public String getProvinceID() {
		return provinceID;
	}
	public void setProvinceID(String provinceID) {
		this.provinceID = provinceID;
	}
	public String getPostalCode() {
		return postalCode;
	}
	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}
	
	/**
	 * relationType 1 counts as related and sees every non-empty part whatever privacity holds. " /
	 * " is added only between parts that are shown. For example, a visible city and country with
	 * an empty province give "city / country", and nothing visible gives an empty string.
	 */
	public String getLocation()
	{
		boolean bRelatedUser = (relationType == 1);

		// Privacy masks: 8 = city, 16 = province, 32 = country
		String res = "";
		if (cityName.length() > 0)
		{
			if (bRelatedUser || checkUserPrivacy(8))
				res += cityName;
		}
		if (provinceName.length() > 0)
		{
			if (bRelatedUser || checkUserPrivacy(16))
			{
				if (res.length() > 0) res += " / ";
				res += provinceName;
			}
		}
		if (country.length() > 0)
		{
			if (bRelatedUser || checkUserPrivacy(32))
			{
				if (res.length() > 0) res += " / ";
				res += country;
			}
		}
		
		return res;
	}
	
	public int getNumChatsNotReaded() {
		return numChatsNotReaded;
	}
	
	public void setNumChatsNotReaded(int numChatsNotReaded) {
		this.numChatsNotReaded = numChatsNotReaded;
	}
	
	public int getNotificationsPerms() {
		return notificationsPerms;
	}
	public void setNotificationsPerms(int notificationsPerms) {
		this.notificationsPerms = notificationsPerms;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	/**
	 * Creates and keeps the list on first call, so anything a caller adds to the returned list
	 * stays on this user.
	 */
	public ArrayList<Contact> getUserContacts() {
		if (userContacts == null) userContacts = new ArrayList<Contact>();
		return userContacts;
	}
	
	public int getUserContactsCount() {
		if (userContacts == null)
		{
			return 0;
		}
		else
		{
			return userContacts.size();
		}
	}
	
	public void setUserMotos(ArrayList<Moto> newArray) {
		userMotos = newArray;
	}
	public ArrayList<Moto> getUserMotos() {
		if (userMotos == null) userMotos = new ArrayList<Moto>();
		return userMotos;
	}
	public int getUserMotosCount() {
		if (userMotos == null)
		{
			return 0;
		}
		else
		{
			return userMotos.size();
		}
	}
	public boolean getDataDownloaded()
	{
		return dataDownloaded;
	}
	public void setDataDownloaded(boolean downloaded)
	{
		dataDownloaded = downloaded;
	}	
	
	/**
	 * Delegates the test to Globals with this user's privacity value.
	 */
	public boolean checkUserPrivacy(int mask)
	{
		return Globals.checkUserPrivacy(privacity, mask);
	}
	
	/**
	 * Example: with privacity 8, setUserPrivacyActive(32, true) gives 40, and then (8, false)
	 * gives 32. Bits outside the mask are left as they were.
	 */
	public void setUserPrivacyActive(int mask, boolean active)
	{
		if (active)
		{
			privacity |= mask;
		} else{
			privacity &= ~mask;
		}
	}
	
	public short getDistanceUnits() {
		return distanceUnits;
	}
	public void setDistanceUnits(short distanceUnits) {
		this.distanceUnits = distanceUnits;
	}
	
	/**
	 * Discards any earlier subscriptions and leaves a list holding just this one. A list returned
	 * earlier by getUserSubscriptions is no longer the one this user holds.
	 */
	public void setNewSubscription(Subscription subscription) {
		subscriptions = new ArrayList<Subscription>();
		subscriptions.add(subscription);
	}

	public ArrayList<Subscription>  getUserSubscriptions() {
		if (this.subscriptions == null) this.subscriptions = new ArrayList<Subscription>();
		return this.subscriptions;
	}
	
	/**
	 * Returns the first subscription in list order whose state is kSubscriptionStateActive,
	 * skipping pending and inactive ones. Null means none is active or the list was never created.
	 */
	public Subscription getUserActiveSubscription() {
		if (subscriptions != null) {
			for (Subscription subscription : subscriptions) {
				if (subscription.getmSubscriptionState() == Subscription.kSubscriptionStateActive){
					return subscription;
				}
			}
		}
		return null;
	}
	
	/**
	 * Null either when no subscription is active or when the active one has no expiration date.
	 */
	public Date getUserSubscriptionExpirationDate() {
		Subscription activeSubscription = getUserActiveSubscription();
		return activeSubscription != null ? activeSubscription.getmExpirationDate() : null;
	}
	
	public boolean isMailValidated() {
		return mailValidated;
	}
	public void setMailValidated(boolean mailValidated) {
		this.mailValidated = mailValidated;
	}
	public long getTimeElapsedSinceRegister() {
		return timeElapsedSinceRegister;
	}
	public void setTimeElapsedSinceRegister(long timeElapsedSinceRegister) {
		this.timeElapsedSinceRegister = timeElapsedSinceRegister;
	}
	
	public boolean isIxtevoUser() {
		return isIxtevoUser;
	}
	public void setIsIxtevoUser(boolean isIxtevoUser) {
		this.isIxtevoUser = isIxtevoUser;
	}
	
	public int getUserUnits() {
		return this.userUnits;
	}
	
	public void setUserUnits(int nUnits) {
		this.userUnits = nUnits;
	}
	
	public void setHasBio (boolean hasBio) {
		this.hasBio = hasBio;
	}
	public boolean getHasBio() { return this.hasBio; }
	
	/**
	 * Reads the cursor's current row without moving it. Flag columns become true only for the
	 * value 1, so any other number reads as false. Subscriptions, contacts, motorbikes, mail
	 * validation and the download flag are not touched here.
	 */
	public void setAllData(Database database, Cursor cr) {
			this.ID = database.getCursorValueString(cr, "ID");
			this.userID = database.getCursorValueString(cr, "UserID");
			this.userName = database.getCursorValueString(cr, "UserName");
			this.fullName = database.getCursorValueString(cr, "FullName");
			this.pictureURL = database.getCursorValueString(cr, "Picture");
			this.mail = database.getCursorValueString(cr, "Mail");
			this.phone = database.getCursorValueString(cr, "Telephone");
			this.countryID = database.getCursorValueString(cr, "CountryID");
			this.country = database.getCursorValueString(cr, "CountryName");
			this.hasMoto = database.getCursorValueInt(cr, "HasMoto") == 1;
			this.motoDesc = database.getCursorValueString(cr, "Moto");
			this.favorited = database.getCursorValueInt(cr, "Favorite") == 1;
			this.numFriends = database.getCursorValueString(cr, "NumFriends");
			this.numGroups = database.getCursorValueString(cr, "NumGroups");
			this.numRoutes = database.getCursorValueString(cr, "NumRoutes");
			this.bio = database.getCursorValueString(cr, "Bio");
			this.pilot = database.getCursorValueInt(cr, "Pilot") == 1;
	        this.relationType = database.getCursorValueInt(cr, "RelationType");
			this.cityName = database.getCursorValueString(cr, "CityName");
			this.provinceName = database.getCursorValueString(cr, "ProvinceName");
			this.privacity = database.getCursorValueInt(cr, "Privacity");
			this.notificationsPerms = database.getCursorValueInt(cr, "Notifications");
			this.birthday = database.getCursorValueDateTime(cr, "Birthday");
			this.gender = database.getCursorValueShort(cr, "Gender");
			this.distanceUnits = database.getCursorValueShort(cr, "DistanceUnits");
			this.postalCode = database.getCursorValueString(cr, "PostalCode");
	        this.provinceID = database.getCursorValueString(cr, "ProvinceID");
	}
	
	/**
	 * Clears the existing list instead of replacing it, so lists handed out earlier by
	 * getUserMotos see the new contents. Only the first run of entries matching this.ID is kept;
	 * for example, user IDs "2","5","5","3","5" with ID "5" keep the second and third entries.
	 */
	public void loadMotosFromArray(ArrayList<Moto> motos) {
		
		if (userMotos == null)
			userMotos = new ArrayList<Moto>();
		else
			userMotos.clear();
		
		// Stops at the first other user's moto once this user's motos were found
		for (Moto moto : motos) {
			if (moto.getUserID().equals(this.ID)) {
				userMotos.add(moto);
			} else if (userMotos.size() > 0) {
				break;
			}
		}
	}
	
	/**
	 * Uses a database the caller has already opened and does not take Globals.DatabaseLock. Rows
	 * are ordered by IsDefault descending, so default motorbikes come first in the list.
	 */
	public void loadMotos(Database database)
	{
		if (userMotos == null)
			userMotos = new ArrayList<Moto>();
		else
			userMotos.clear();
			
		// sqlEscapeString quotes the ID, so it is compared as an SQL string literal.
		Cursor cr = database.query("UserMotos", "*", "UserID=" + DatabaseUtils.sqlEscapeString(String.valueOf(this.ID)), "IsDefault desc,UserID");
		try
		{
			if (cr.moveToFirst())
			{
				while (!cr.isAfterLast()) {
					Moto moto = new Moto();
					moto.setAllData(database, cr);
					userMotos.add(moto);
					cr.moveToNext();
				}
			}
		}
		finally
		{
			cr.close();
		}
	}


}
