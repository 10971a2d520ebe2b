/*
 * Sends an authenticated request that deletes a wall message. Callers set the message's wall ID
 * and its group ID. Both go into the body after the parent's own parameters.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerDeleteWallMessage extends SyncHandlerAuth {
	
	private String WallID = "";
	private String GroupID = "";
	
	public SyncHandlerDeleteWallMessage(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}

	public String getGroupID() { return GroupID; }
	public void setGroupID(String GroupID) { this.GroupID = GroupID; }

	public String getWallID() { return WallID; }
	public void setWallID(String WallID) { this.WallID = WallID; }
		
	@Override
	protected String getMethod() {
		return "/del_wall_message";
	}
	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		
		// The wall ID goes out under the key MessageID. Both IDs are sent as empty strings if
		// their setters were never called.
		data.put("MessageID", WallID);
		data.put("GroupID", GroupID);
	}
}
