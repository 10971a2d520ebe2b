/*
 * Holds one chat entry as a serializable mutable bean. It covers the chat type, image, IDs, group
 * name, city and member count, the last comment and its time, a comment count, and public, mute,
 * spot-active and removable flags. Callers fill it with setters and read it with getters; nothing
 * is computed.
 */
package com.ixtevo.weride.obj;

import java.io.Serializable;
import java.util.Date;

/**
 * BaseObject is not Serializable, but it declares no fields and has an implicit no-arg
 * constructor, so deserialization can rebuild its part without losing data.
 */
public class Chat extends BaseObject implements Serializable {	
	/**
	 * Fixed version stamp for Java serialization. Changing it makes previously serialized Chat
	 * objects fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 3848072169195417913L;
	
	private int chatType = 0;
	private String imageURL = "";
	private String chatID = "";
	private String groupName = "";
	private String groupCity = "";
	private int numMembers = 0;
	private String userName = "";
	/**
	 * Starts null, unlike the String fields which start empty, so getTimeLastComment() returns
	 * null until setTimeLastComment is called.
	 */
	private Date timeLastComment = null;
	private String lastComment = "";
	private int numComments = 0;
	/**
	 * An int here, whereas Activity keeps its group ID as a String, so IDs must be converted when
	 * passed between the two.
	 */
	private int groupID = 0;
	private boolean isPublic = false;
	private boolean isMute = false;
	private boolean isWeSpotActive = false;
	private boolean canBeRemoved = false;
	
	public int getChatType() {
		return chatType;
	}
	public void setChatType(int chatType) {
		this.chatType = chatType;
	}
	public String getImageURL() {
		return imageURL;
	}
	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}
	public String getChatID() {
		return chatID;
	}
	public void setChatID(String chatID) {
		this.chatID = chatID;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public String getGroupCity() {
		return groupCity;
	}
	public void setGroupCity(String groupCity) {
		this.groupCity = groupCity;
	}
	public int getNumMembers() {
		return numMembers;
	}
	public void setNumMembers(int numMembers) {
		this.numMembers = numMembers;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public Date getTimeLastComment() {
		return timeLastComment;
	}
	public void setTimeLastComment(Date timeLastComment) {
		this.timeLastComment = timeLastComment;
	}
	public String getLastComment() {
		return lastComment;
	}
	public void setLastComment(String lastComment) {
		this.lastComment = lastComment;
	}
	public int getNumComments() {
		return numComments;
	}
	public void setNumComments(int numComments) {
		this.numComments = numComments;
	}
	public int getGroupID() {
		return groupID;
	}
	public void setGroupID(int groupID) {
		this.groupID = groupID;
	}
	public boolean getIsPublic() {
		return isPublic;
	}
	public void setIsPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}
	public boolean getIsMute() {
		return isMute;
	}
	public void setIsMute(boolean isMute) {
		this.isMute = isMute;
	}
	public boolean getWeSpotActive() {
		return isWeSpotActive;
	}
	public void setWeSpotActive(boolean isWeSpotActive) {
		this.isWeSpotActive = isWeSpotActive;
	}
	public boolean getCanBeRemoved() {
		return canBeRemoved;
	}
	public void setCanBeRemoved(boolean canBeRemoved) {
		this.canBeRemoved = canBeRemoved;
	}
}
