/*
 * Holds one liker as two strings, each "" until set. GroupWallMessage keeps these in its likes
 * list.
 */
package com.ixtevo.weride.obj;

/**
 * User who liked a wall message.
 */
public class Like extends BaseObject {
	private String userID = "";
	private String userName = "";
	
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
}
