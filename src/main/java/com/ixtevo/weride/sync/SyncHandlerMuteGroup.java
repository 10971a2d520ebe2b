/*
 * Sets the mute setting of one group. The group ID and mute value go out as GroupID and Mute, and
 * no response is parsed.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerMuteGroup extends SyncHandlerAuth {
	private String groupID = "";
	/**
	 * Passed through as a string without checks; an unset value is sent as the empty string.
	 */
	private String muteType = "";
	
	public SyncHandlerMuteGroup(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
		
	}

	public String getGroupID() {
		return groupID;
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}
	
	public String getMuteType() {
		return muteType;
	}

	public void setMuteType(String muteType) {
		this.muteType = muteType;
	}

	@Override
	protected String getMethod() {
		return "/set_group_mute";
	}
	
	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		
		data.put("GroupID", groupID);
		data.put("Mute", muteType);
	}
}
