/*
 * Sends an authenticated request that removes a like from a wall entry. The body holds the entry's
 * ID and a fixed like type, after the parent's parameters.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerDislikeTheWall extends SyncHandlerAuth {

	private String theWallID = "";

	public SyncHandlerDislikeTheWall(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}

	public String getTheWallID() {
		return theWallID;
	}

	public void setTheWallID(String theWallID) {
		this.theWallID = theWallID;
	}

	@Override
	protected String getMethod() {
		return "/del_like";
	}

	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);

		// The entry is sent as RefID together with a type code, so the same endpoint can remove
		// likes of other kinds.
		data.put("RefID", theWallID);
		data.put("LikeType", "4");  // Like Wall
	}
}
