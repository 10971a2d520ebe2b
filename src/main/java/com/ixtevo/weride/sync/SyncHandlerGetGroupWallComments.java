/*
 * Retrieves the comments on one group wall post. Callers set the group and wall IDs, which
 * fillRequestParams sends as "GroupID" and "WallID". processJSON treats the reply as an array and
 * turns each element into a Comment with its text, author name, author picture and creation time.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.Comment;

import java.util.ArrayList;

public class SyncHandlerGetGroupWallComments extends SyncHandlerAuth {
	private String groupID = "";
	private String wallID = "";
	private ArrayList<Comment> messages = new ArrayList<Comment>();
	
	public SyncHandlerGetGroupWallComments(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}
	
	public String getGroupID() {
		return groupID;
	}
	
	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}
	
	public String getWallID() {
		return wallID;
	}

	public void setWallID(String wallID) {
		this.wallID = wallID;
	}
	
	public ArrayList<Comment> getMessages() {
		return messages;
	}
	
	@Override
	protected String getMethod() {
		return "/get_group_wall_comments";
	}
	
	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		data.put("GroupID", groupID);
		data.put("WallID", wallID);
	}
	
	@Override
	protected boolean processJSON(JsonNode data) {
		// Emptied first so the list returned by getMessages holds only the latest reply's
		// comments. An empty reply array leaves the list empty.
		messages.clear();	
		for (JsonNode obj : data) {
			Comment msg = new Comment();
			msg.setComment(stringFromJSON("Comment", obj));
			msg.setUserName(stringFromJSON("UserName", obj));
			msg.setUserPicture(stringFromJSON("UserPicture", obj));
			msg.setDate(dateTimeFromJSON("Created", obj));
			messages.add(msg);
		}
		return true;
	}
}
