package com.ixtevo.weride.obj;

/**
 * Address book contact. identifier is the local number sent as ContactID; isWeRide is set
 * when the server matched the contact to a user, and isChecked is the selection on screen.
 */
public class Contact extends BaseObject {
	private String ID = "";
	private String identifier = "";
	private String userID = "";
	private String userName = "";
	private String email = "";
	private String phoneName = "";
	private String imageURL = "";
	private boolean isWeRide = false;
	private boolean isChecked = false;
	
	public String getID() {
		return ID;
	}
	public void setID(String iD) {
		this.ID = iD;
	}
	public String getIdentifier() {
		return identifier;
	}
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPhoneName() {
		return phoneName;
	}
	public void setPhoneName(String phoneName) {
		this.phoneName = phoneName;
	}
	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}
	public boolean getIsWeRide() {
		return isWeRide;
	}
	public void setIsWeRide(boolean isWeRide) {
		this.isWeRide = isWeRide;
	}
	public boolean getIsChecked() {
		return isChecked;
	}
	public void setIsChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
}
