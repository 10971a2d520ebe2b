/*
 * Sends a like for one wall entry. The wall ID goes out as RefID, together with a fixed LikeType.
 * No response data is read.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerLikeTheWall extends SyncHandlerAuth {
	private String theWallID = "";
	
	public SyncHandlerLikeTheWall(Context ctx, SyncHandlerDelegate delegate) {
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
		return "/add_like";
	}
	
	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		
		// The wall entry's ID travels under the generic RefID key.
		data.put("RefID", theWallID);
		// Sent as the string "4", not a JSON number, and the same for every request from this
		// handler.
		data.put("LikeType", "4");
	}
}
