/*
 * Holds a point of interest as a title plus coordinates. SyncHandlerAddNewGroup reads its three
 * getters to build each entry of the Pois array. Unset coordinates stay 0, 0.
 */
package com.ixtevo.weride.obj;

/**
 * Point of interest of a group: a titled position.
 */
public class GroupPoint extends BaseObject {
	private String title = "";
	private double latitude = 0;
	private double longitude = 0;
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
