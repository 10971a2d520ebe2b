/*
 * Asks the server to remove the current user from the group named by setGroupID. The ID goes out
 * as GroupID, and no response fields are parsed.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerLeavingGroup extends SyncHandlerAuth {
	private String groupID = "";
	
	public SyncHandlerLeavingGroup(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
		
	}

	public String getGroupID() {
		return groupID;
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	@Override
	protected String getMethod() {
		return "/leave_group";
	}
	
	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		
		// An unset ID goes out as the empty string it is initialised to.
		data.put("GroupID", groupID);
	}
}
