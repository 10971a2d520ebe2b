/*
 * Holds one member's identity and map position as plain fields. Strings start as "" and
 * coordinates as 0, 0 until set.
 */
package com.ixtevo.weride.obj;

/**
 * Last known position of a group member in WeSpot.
 */
public class WeSpotUser extends BaseObject {
	private String userID = "";
	private String userName = "";
	private String pictureURL = "";
	private double latitude = 0;
	private double longitude = 0;
	private boolean active = false;
	
	public String getUserID() {
		return userID;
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
	public String getPictureURL() {
		return pictureURL;
	}
	public void setPictureURL(String pictureURL) {
		this.pictureURL = pictureURL;
	}
	public double getLatitude() {
		return latitude;
	}
	/**
	 * Latitude and longitude have separate setters. A caller moving a member must set both, or the
	 * position mixes old and new values.
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
}
