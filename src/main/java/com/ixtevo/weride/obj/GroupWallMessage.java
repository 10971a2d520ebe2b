package com.ixtevo.weride.obj;

import java.util.ArrayList;
import java.util.Date;

/**
 * Message on a group wall. type 1 refers to the route refID, 2 carries a picture. The comment and
 * like lists are created lazily by their getters; commentsCount is the server's total, which can
 * be larger than the comments loaded.
 */
public class GroupWallMessage extends BaseObject {
	private int ID = 0;
	private String groupID = "";
	private String message = "";
	private String picture = "";
	private int refID = 0;
	private int type = 0;
	private boolean isLike = false;
	private Date created = null;
	private int commentsCount = 0;
	private ArrayList<Comment> comments = null;
	private ArrayList<Like> likes = null;
	private boolean expanded = false;
	
	/**
	 * The setter is setId while the getter is getID, as the callers name them.
	 */
	public int getID() {
		return ID;
	}
	public void setId(int iD) {
		this.ID = iD;
	}
	public String getGroupID() {
		return groupID;
	}
	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getPicture() {
		return picture;
	}
	public void setPicture(String picture) {
		this.picture = picture;
	}
	public int getRefID() {
		return refID;
	}
	public void setRefID(int refID) {
		this.refID = refID;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	/**
	 * Whether the current user likes the message: set with setLike, read with getIsLike.
	 */
	public boolean getIsLike() {
		return isLike;
	}
	public void setLike(boolean isLike) {
		this.isLike = isLike;
	}
	public Date getCreated() {
		return created;
	}
	public void setCreated(Date created) {
		this.created = created;
	}
	public int getCommentsCount() {
		return commentsCount;
	}
	public void setCommentsCount(int commentsCount) {
		this.commentsCount = commentsCount;
	}
	public ArrayList<Comment> getComments() {
		if (comments == null)
			comments = new ArrayList<Comment>();
		return comments;
	}
	public void setComments(ArrayList<Comment> comments) {
		this.comments = comments;
	}
	public ArrayList<Like> getLikes() {
		if (likes == null)
			likes = new ArrayList<Like>();
		return likes;
	}
	public void setLikes(ArrayList<Like> likes) {
		this.likes = likes;
	}
	public boolean isExpanded() {
		return expanded;
	}
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
}
