/*
 * Carries one pending request as plain fields set one by one. Its requestID and typeRequest are
 * the two strings that SyncHandlerAcceptRequest and SyncHandlerRejectRequest take as the request's
 * ID and type. Every String starts as "" and groupIsPublic as false.
 */
package com.ixtevo.weride.obj;

import java.util.Date;

/**
 * Pending request for the user: typeRequest "1" friend request, "2" group invitation,
 * "3" request to join a group. date stays null until set.
 */
public class Request extends BaseObject {
	private String requestID = "";
	/**
	 * Kept as a String, so types compare as text: "1", not the int 1.
	 */
	private String typeRequest = "";
	private String userID = "";
	private String userName = "";
	private String pictureUserURL = "";
	private Date date = null;
	/**
	 * The group fields matter for types "2" and "3". For a friend request they keep their defaults
	 * unless a caller sets them.
	 */
	private String groupID = "";
	private String groupName = "";
	/**
	 * False until set, so a request whose group flag was never filled reads as a private group.
	 */
	private boolean groupIsPublic = false;
	
	public String getRequestID() {
		return requestID;
	}
	public void setRequestID(String requestID) {
		this.requestID = requestID;
	}
	public String getTypeRequest() {
		return typeRequest;
	}
	public void setTypeRequest(String typeRequest) {
		this.typeRequest = typeRequest;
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
	public String getPictureUserURL() {
		return pictureUserURL;
	}
	public void setPictureUserURL(String pictureUserURL) {
		this.pictureUserURL = pictureUserURL;
	}
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public String getGroupID() {
		return groupID;
	}
	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public boolean getGroupIsPublic() {
		return groupIsPublic;
	}
	public void setGroupIsPublic(boolean groupIsPublic) {
		this.groupIsPublic = groupIsPublic;
	}
}
