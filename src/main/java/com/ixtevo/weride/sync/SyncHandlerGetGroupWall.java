/*
 * Fetches one group's message wall and turns each reply entry into a GroupWallMessage with its
 * comments and likes. setGroupID must be called before the request is built. That ID is sent as
 * "GroupID" and also stamped onto every parsed message, rather than read from the entries. Results
 * go into a list that is emptied on each reply.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.Comment;
import com.ixtevo.weride.obj.GroupWallMessage;
import com.ixtevo.weride.obj.Like;

import java.util.ArrayList;

public class SyncHandlerGetGroupWall extends SyncHandlerAuth {
	private String groupID = "";
	private ArrayList<GroupWallMessage> messages = new ArrayList<GroupWallMessage>();
	
	public SyncHandlerGetGroupWall(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}

	public String getGroupID() {
		return groupID;
	}
	
	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}
	
	public ArrayList<GroupWallMessage> getMessages() {
		return messages;
	}
	
	@Override
	protected String getMethod() {
		return "/get_group_wall";
	}
	
	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		data.put("GroupID", groupID);
	}
	
	@Override
	protected boolean processJSON(JsonNode data) {
		messages.clear();
		
		// The reply itself is iterated as an array, with one element per wall message.
		for (JsonNode obj : data) {
			GroupWallMessage msg = new GroupWallMessage();
			msg.setMessage(stringFromJSON("Message", obj));
			msg.setPicture(stringFromJSON("Picture", obj));
			msg.setId(intFromJSON("ID", obj));
			msg.setRefID(intFromJSON("RefID", obj));
			msg.setType(intFromJSON("Type", obj));
			msg.setLike(booleanFromJSON("IsLike", obj));
			msg.setCreated(dateTimeFromJSON("Created", obj));
			msg.setGroupID(groupID);
			msg.setCommentsCount(intFromJSON("CommentsCount", obj));
			
			ArrayList<Comment> comments = new ArrayList<Comment>();
			comments.clear();
			JsonNode cmts = arrayFromJSON("Comments", obj);
			// When arrayFromJSON gives null for "Comments", setComments is skipped and the message
			// keeps the comments it was created with. An empty array still sets an empty list.
			if(cmts != null) {
				for (JsonNode m : cmts) {
					Comment comment = new Comment();
					comment.setComment(SyncHandler.stringFromJSON("Comment", m));
					comment.setUserName(SyncHandler.stringFromJSON("UserName", m));
					comment.setDate(SyncHandler.dateTimeFromJSON("Created", m));
					comment.setUserPicture(SyncHandler.stringFromJSON("UserPicture", m));
					comments.add(comment);
				}
				msg.setComments(comments);
			}
			
			ArrayList<Like> likes = new ArrayList<Like>();
			likes.clear();
			JsonNode lks = arrayFromJSON("Likes", obj);
			// Likes follow the same rule: only a present "Likes" array replaces the message's
			// likes, and each like carries a user name and a user ID.
			if(lks != null) {
				for (JsonNode m : lks) {
					Like like = new Like();
					like.setUserName(SyncHandler.stringFromJSON("UserName", m));
					like.setUserID(SyncHandler.stringFromJSON("UserID", m));
					likes.add(like);
				}
				msg.setLikes(likes);
			}			
			
			messages.add(msg);
		}
		return true;
	}
}
