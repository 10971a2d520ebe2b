/*
 * Holds one forum entry as a mutable bean: title, IDs, sender name, modification date, unread
 * count, and removable and mute flags. It has no logic beyond getters and setters.
 */
package com.ixtevo.weride.obj;

import java.util.Date;

public class Forum extends BaseObject {
	private String title = "";
	private String forumID = "";
	private String fromUserID = "";
	private String fromUserName = "";
	/**
	 * Starts null, so callers must check it before sorting or formatting by modification time.
	 */
	private Date modified = null;
	/**
	 * Defaults to 0, and the setter accepts any int, including negatives, without checking.
	 */
	private int numNotReadedMessages = 0;
	private boolean canBeRemoved = false;
	private boolean mute = false;
	
	public String getFromUserID() {
		return fromUserID;
	}
	public void setFromUserID(String fromUserID) {
		this.fromUserID = fromUserID;
	}	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getForumID() {
		return forumID;
	}
	public void setForumID(String forumID) {
		this.forumID = forumID;
	}
	public String getFromUserName() {
		return fromUserName;
	}
	public void setFromUserName(String fromUserName) {
		this.fromUserName = fromUserName;
	}
	public Date getModified() {
		return modified;
	}
	public void setModified(Date modified) {
		this.modified = modified;
	}
	public int getNumNotReadedMessages() {
		return numNotReadedMessages;
	}
	public void setNumNotReadedMessages(int numNotReadedMessages) {
		this.numNotReadedMessages = numNotReadedMessages;
	}
	public boolean getCanBeRemoved() {
		return canBeRemoved;
	}
	public void setCanBeRemoved(boolean canBeRemoved) {
		this.canBeRemoved = canBeRemoved;
	}
	/**
	 * Uses the isMute() form while canBeRemoved uses getCanBeRemoved(), so the two flags differ in
	 * accessor naming.
	 */
	public boolean isMute() {
		return mute;
	}
	public void setMute(boolean mute) {
		this.mute = mute;
	}
}
