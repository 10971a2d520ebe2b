/*
 * Holds one comment as plain fields filled one setter at a time. Each String field starts as "",
 * so a getter returns "" for a field never set, unless a caller passed null to its setter.
 */
package com.ixtevo.weride.obj;

import java.util.Date;

/**
 * Comment on a route or a wall message. date stays null until set.
 */
public class Comment extends BaseObject {
	private String ID = "";
	private String refID = "";
	private String comment = "";
	private String userName = "";
	private String userPicture = "";
	private Date date = null;
	
	public void setID(String iD) {
		this.ID = iD;
	}
	public void setRefID(String refID) {
		this.refID = refID;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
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
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
}
