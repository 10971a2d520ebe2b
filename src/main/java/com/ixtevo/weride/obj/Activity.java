/*
 * Holds one activity record as a plain mutable bean. It carries user and friend, group, route,
 * motorcycle, chat, message and shop-ad details, plus a date and a public flag. It has no logic of
 * its own: callers fill it through the setters and read it back through the getters, and each
 * getter returns exactly what the last setter stored.
 */
package com.ixtevo.weride.obj;

import java.util.Date;

/**
 * Extends BaseObject, which declares no members, so this subclass adds only the fields below and
 * their accessors.
 */
public class Activity extends BaseObject {
	
	/**
	 * Every String field starts as an empty string rather than null, so a fresh instance returns
	 * "" from its getters until a setter is called. Passing null to a setter replaces that default
	 * with null.
	 */
	private String requestID = "";
	private String userID = "";
	private String userName = "";
	private String groupID = "";
	private String groupName = "";
	/**
	 * Stored as a String, not a number, so no parsing or range check happens here. A caller that
	 * needs arithmetic must parse it and handle a non-numeric or empty value.
	 */
	private String groupNumMembers = "";
	private String groupCity = "";
	private String groupCategory = "";
	private String groupPicture = "";
	/**
	 * The only object field that starts as null, so readers must check getDate() before formatting
	 * or comparing it.
	 */
	private Date date = null;
	private String typeRequest = "";
	private String pictureUserURL = "";
	private String linkID = "";
	private String routeID = "";
	private String routeName = "";
	/**
	 * Distance and time are kept as text like the other route fields, and the class attaches no
	 * unit or format to them.
	 */
	private String routeDistance = "";
	private String routeTime = "";
	private String routeCategory = "";
	private String photoURL = "";
	private String refID = "";
	/**
	 * Named isPublic, so the accessor pair is isPublic() and setPublic(boolean) rather than the
	 * getIsPublic form Chat uses.
	 */
	private boolean isPublic = false;
	private String chatName = "";
	private String motoID = "";
	private String motoBrand = "";
	private String motoModel = "";
	/**
	 * Kept as text, so a year such as 2015 is stored as the string "2015" and is never validated.
	 */
	private String motoYear = "";
	private String message = "";
	private String friendID = "";
	private String friendName = "";
	private String friendPicture = "";
	//WSA: WeShop Ad
	private String weShopAdProductImage = "";
	private String weShopAdProductName = "";
	/**
	 * Both prices are plain strings; nothing here compares them or checks that the previous price
	 * is higher than the current one.
	 */
	private String weShopAdProductPreviousPrice = "";
	private String weShopAdProductCurrentPrice = "";
	
	public String getRequestID() {
		return requestID;
	}
	public void setRequestID(String requestID) {
		this.requestID = requestID;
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
	/**
	 * Returns the stored Date reference itself, so mutating the result alters this object's date.
	 */
	public Date getDate() {
		return date;
	}
	/**
	 * Stores the caller's Date reference as given, with no copy, so later changes to that Date
	 * object also change this activity's date.
	 */
	public void setDate(Date date) {
		this.date = date;
	}
	public String getTypeRequest() {
		return typeRequest;
	}
	public void setTypeRequest(String typeRequest) {
		this.typeRequest = typeRequest;
	}
	public String getPictureUserURL() {
		return pictureUserURL;
	}
	public void setPictureUserURL(String pictureUserURL) {
		this.pictureUserURL = pictureUserURL;
	}
	public String getLinkID() {
		return linkID;
	}
	public void setLinkID(String linkID) {
		this.linkID = linkID;
	}
	public String getRouteID() {
		return routeID;
	}
	public void setRouteID(String routeID) {
		this.routeID = routeID;
	}
	public String getRouteName() {
		return routeName;
	}
	public void setRouteName(String routeName) {
		this.routeName = routeName;
	}	
	public String getPhotoURL() {
		return photoURL;
	}
	public void setPhotoURL(String photoURL) {
		this.photoURL = photoURL;
	}
	public String getRefID() {
		return refID;
	}
	public void setRefID(String refID) {
		this.refID = refID;
	}
	public boolean isPublic() {
		return isPublic;
	}
	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}
	public String getGroupNumMembers() {
		return groupNumMembers;
	}
	public void setGroupNumMembers(String groupNumMembers) {
		this.groupNumMembers = groupNumMembers;
	}
	public String getGroupCity() {
		return groupCity;
	}
	public void setGroupCity(String groupCity) {
		this.groupCity = groupCity;
	}
	public String getGroupCategory() {
		return groupCategory;
	}
	public void setGroupCategory(String groupCategory) {
		this.groupCategory = groupCategory;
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
	public String getGroupPicture() {
		return groupPicture;
	}
	public void setGroupPicture(String groupPicture) {
		this.groupPicture = groupPicture;
	}	
	public String getChatName() {
		return chatName;
	}
	public void setChatName(String chatName) {
		this.chatName = chatName;
	}
	public String getMotoID() {
		return motoID;
	}
	public void setMotoID(String motoID) {
		this.motoID = motoID;
	}
	public String getMotoBrand() {
		return motoBrand;
	}
	public void setMotoBrand(String motoBrand) {
		this.motoBrand = motoBrand;
	}
	public String getMotoModel() {
		return motoModel;
	}
	public void setMotoModel(String motoModel) {
		this.motoModel = motoModel;
	}
	public String getMotoYear() {
		return motoYear;
	}
	public void setMotoYear(String motoYear) {
		this.motoYear = motoYear;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getFriendID() {
		return friendID;
	}
	public void setFriendID(String friendID) {
		this.friendID = friendID;
	}
	public String getFriendName() {
		return friendName;
	}
	public void setFriendName(String friendName) {
		this.friendName = friendName;
	}
	public String getFriendPicture() {
		return friendPicture;
	}
	public void setFriendPicture(String friendPicture) {
		this.friendPicture = friendPicture;
	}
	public String getWeShopAdProductImage() {
		return weShopAdProductImage;
	}
	public void setWeShopAdProductImage(String weShopAdProductImage) {
		this.weShopAdProductImage = weShopAdProductImage;
	}
	public String getWeShopAdProductName() {
		return weShopAdProductName;
	}
	public void setWeShopAdProductName(String weShopAdProductName) {
		this.weShopAdProductName = weShopAdProductName;
	}
	public String getWeShopAdProductPreviousPrice() {
		return weShopAdProductPreviousPrice;
	}
	public void setWeShopAdProductPreviousPrice(String weShopAdProductPreviousPrice) {
		this.weShopAdProductPreviousPrice = weShopAdProductPreviousPrice;
	}
	public String getWeShopAdProductCurrentPrice() {
		return weShopAdProductCurrentPrice;
	}
	public void setWeShopAdProductCurrentPrice(String weShopAdProductCurrentPrice) {
		this.weShopAdProductCurrentPrice = weShopAdProductCurrentPrice;
	}
}
