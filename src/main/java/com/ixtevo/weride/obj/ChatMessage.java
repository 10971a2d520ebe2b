/*
 * Holds one forum message with its author, optional picture and route fields, and two dates,
 * through plain getters and setters. No values are checked or converted: each setter stores
 * exactly what it is given, and each getter returns it unchanged.
 */
package com.ixtevo.weride.obj;

import java.util.Date;

/**
 * Message of a forum thread. messageType 1 carries a route, 2 a picture and 4 both; the
 * route distance and time are kept as the server sends them, as text.
 */
public class ChatMessage extends BaseObject {
	/**
	 * Every String field starts as an empty string, so an unset field reads as "" unless a setter
	 * was given null.
	 */
	private String ID = "";
	private String chatID = "";
	private String message = "";
	/**
	 * Returned as stored, with no check against the listed types, so any int set here comes back
	 * unchanged.
	 */
	private int messageType = 0;
	private String picture = "";
	private String refID = "";
	private String fromUserID = "";
	private String userID = "";
	private String userName = "";
	private String userPicture = "";
	/**
	 * Both dates start as null and stay null until a setter is called; callers must expect null.
	 */
	private Date created = null;
	private Date modified = null;
	private String routeName = "";
	private String routeDistance = "";
	private String routeTime = "";
	private String routeCategory = "";
	/**
	 * Starts false, so a message counts as not removable until the flag is set.
	 */
	private boolean canBeRemoved = false;
	
	public String getID() {
		return ID;
	}
	public void setID(String iD) {
		this.ID = iD;
	}
	public void setChatID(String chatID) {
		this.chatID = chatID;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public int getMessageType() {
		return messageType;
	}
	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}
	public String getPicture() {
		return picture;
	}
	public void setPicture(String picture) {
		this.picture = picture;
	}
	public String getRefID() {
		return refID;
	}
	public void setRefID(String refID) {
		this.refID = refID;
	}
	public void setFromUserID(String fromUserID) {
		this.fromUserID = fromUserID;
	}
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
	public String getUserPicture() {
		return userPicture;
	}
	public void setUserPicture(String userPicture) {
		this.userPicture = userPicture;
	}
	public void setCreated(Date created) {
		this.created = created;
	}
	public Date getModified() {
		return modified;
	}
	public void setModified(Date modified) {
		this.modified = modified;
	}
	public String getRouteName() {
		return routeName;
	}
	public void setRouteName(String routeName) {
		this.routeName = routeName;
	}
	public String getRouteDistance() {
		return routeDistance;
	}
	public void setRouteDistance(String routeDistance) {
		this.routeDistance = routeDistance;
	}
	public String getRouteTime() {
		return routeTime;
	}
	public void setRouteTime(String routeTime) {
		this.routeTime = routeTime;
	}
	public String getRouteCategory() {
		return routeCategory;
	}
	public void setRouteCategory(String routeCategory) {
		this.routeCategory = routeCategory;
	}
	public boolean getCanBeRemoved() {
		return canBeRemoved;
	}
	public void setCanBeRemoved(boolean canBeRemoved) {
		this.canBeRemoved = canBeRemoved;
	}
}
