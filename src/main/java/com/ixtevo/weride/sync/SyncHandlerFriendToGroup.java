/*
 * Sends an authenticated request asking for membership of one group. The only field added to the
 * parent's parameters is the group ID.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerFriendToGroup extends SyncHandlerAuth {

	private String groupID = "";
	
	public SyncHandlerFriendToGroup(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}

	public String getGroupID() { return groupID; }
	public void setGroupID(String groupID) { this.groupID = groupID; }
	
	@Override
	protected String getMethod() {
		return "/group_member_request";
	}

    @Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		
		// Defaults to an empty string when setGroupID was not called.
		data.put("GroupID", groupID);
	}
}
