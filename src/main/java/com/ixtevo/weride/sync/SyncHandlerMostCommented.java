/*
 * Fetches the most commented chats of a group. Besides GroupID, the request sends fixed Forum and
 * Limit values, and processJSON rebuilds the forums list from each element's Title and ID.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.Forum;

import java.util.ArrayList;

public class SyncHandlerMostCommented extends SyncHandlerAuth {
	private String groupID = "";
	private ArrayList<Forum> forums = new ArrayList<Forum>();
	
	public SyncHandlerMostCommented(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
		
	}
	
	public String getGroupID() {
		return groupID;
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}
	
	public ArrayList<Forum> getForums() {
		return forums;
	}

	@Override
	protected String getMethod() {
		return "/get_most_commented_chats";
	}
	
	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		
		data.put("GroupID", groupID);
		// Forum and Limit are sent as the strings "1" and "2", not numbers, and cannot be changed
		// from outside.
		data.put("Forum", "1");
		data.put("Limit", "2");
	}
	
	@Override
	protected boolean processJSON(JsonNode data) {
		// Cleared before each parse, so an earlier result does not linger.
		forums.clear();
		
		for (JsonNode obj : data) {
			Forum f = new Forum();
			f.setTitle(stringFromJSON("Title", obj));
			// The element's ID becomes the forum ID.
			f.setForumID(stringFromJSON("ID", obj));
			
			forums.add(f);
        }

		return true;
	}
}
