package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Turns the caller's WeSpot on or off in one group. After success getActive() holds the state the
 * server confirmed, not the one requested.
 */
public class SyncHandlerUpdateWeSpot extends SyncHandlerAuth {
	private String groupID = "";
	private boolean active = false;

	public SyncHandlerUpdateWeSpot(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	protected String getMethod() {
		return "/update_wespot";
	}

	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		data.put("GroupID", groupID);
		setParamBool("Active", active, data);
	}

	@Override
	protected boolean processJSON(JsonNode data) {
		active = booleanFromJSON("Active", data);
		return true;
	}
}
